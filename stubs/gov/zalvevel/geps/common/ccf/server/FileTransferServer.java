/*
 * STAND-IN: the file-transfer servlets, the server side of 002_ccf, can't be had.
 * This is a small working replacement on Jetty 9.4, written from what SmartUploader and
 * SmartDownloader send and what they check in the answers. It keeps its files on disk
 * under the roots and the storage folder that Configuration gives (FT_HOME), and uses
 * the library's own server-side helpers: SmartProgressManager, SmartFileWriter,
 * ProtectionUtilV2 and TransferEventTrigger. Sign-on is a plain stand-in: the one token
 * given at the start passes.
 */
package gov.zalvevel.geps.common.ccf.server;

import gov.zalvevel.geps.common.ccf.TransferFileEntry;
import gov.zalvevel.geps.common.ccf.core.ConfigKey;
import gov.zalvevel.geps.common.ccf.core.Configuration;
import gov.zalvevel.geps.common.ccf.core.Constant;
import gov.zalvevel.geps.common.ccf.core.Http;
import gov.zalvevel.geps.common.ccf.core.SmartFileWriter;
import gov.zalvevel.geps.common.ccf.core.SmartProgressManager;
import gov.zalvevel.geps.common.ccf.core.TransferEventTrigger;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;
import gov.zalvevel.geps.common.ccf.utils.FileUtil;
import gov.zalvevel.geps.common.ccf.utils.ProtectionUtilV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class FileTransferServer {
    private static String LOGGER_NAME = FileTransferServer.class.getName();

    /** The app name that ServerSetting names: the servlets' context path. */
    public static final String APP_NAME = "filetransfer";

    /**
     * Starts the servlets on localhost: http on httpPort, and https on httpsPort when a
     * keystore is given. A port of 0 takes a free one.
     */
    public static Server start(String token, int httpPort, int httpsPort, String keyStore, String storePass)
            throws Exception {
        Server server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost("localhost");
        http.setPort(httpPort);
        server.addConnector(http);
        if (keyStore != null) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keyStore);
            ssl.setKeyStorePassword(storePass);
            ServerConnector https = new ServerConnector(server, ssl);
            https.setHost("localhost");
            https.setPort(httpsPort);
            server.addConnector(https);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/" + APP_NAME);
        context.addServlet(new ServletHolder(new UploadRequestServlet(token)), "/UploadRequestServlet");
        context.addServlet(new ServletHolder(new UploadFileHandlerServlet(token)), "/UploadFileHandlerServlet");
        context.addServlet(new ServletHolder(new UploadStateServlet(token)), "/UploadStateServlet");
        context.addServlet(new ServletHolder(new FileListServlet(token)), "/FileListServlet");
        context.addServlet(new ServletHolder(new GetFileServlet(token)), "/GetFileServlet");
        context.addServlet(new ServletHolder(new GetFileHandler(token)), "/GetFileHandler");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Usage: FileTransferServer token httpPort [httpsPort keyStore storePass] */
    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 5) {
            System.err.println("usage: FileTransferServer token httpPort [httpsPort keyStore storePass]");
            System.exit(2);
        }
        boolean ssl = args.length == 5;
        Server server = start(args[0], Integer.parseInt(args[1]), ssl ? Integer.parseInt(args[2]) : 0,
                ssl ? args[3] : null, ssl ? args[4] : null);
        System.out.println("File-transfer stand-in on http://localhost:" + args[1] + "/" + APP_NAME
                + (ssl ? " and https://localhost:" + args[2] + "/" + APP_NAME : "")
                + ", FT_HOME=" + Configuration.getFileTransferPath());
        server.join();
    }

    /** The roots of the offered files; a relative root lies under FT_HOME. */
    static File[] roots() {
        String[] names = Configuration.getPropValue(ConfigKey.ServerPathKey).split(",");
        File[] roots = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            File root = new File(names[i].trim());
            roots[i] = root.isAbsolute() ? root : new File(Configuration.getFileTransferPath(), names[i].trim());
        }
        return roots;
    }

    /** The file at a relative path under a base folder, refusing one that lies outside it. */
    static File resolve(File base, String relative) throws IOException {
        File file = new File(base, relative).getCanonicalFile();
        String basePath = base.getCanonicalPath();
        if (!file.getPath().equals(basePath) && !file.getPath().startsWith(basePath + File.separator)) {
            throw new IOException("Path outside the root: " + relative);
        }
        return file;
    }

    /** A file's ID: its path under its root, Base64 (URL-safe). */
    static String fileId(File root, File file) throws IOException {
        String relative = file.getCanonicalPath().substring(root.getCanonicalPath().length() + 1);
        return Base64.encodeBase64URLSafeString(relative.getBytes("UTF-8"));
    }

    /** The file that an ID names, or null. */
    static File locate(String fileId) throws IOException {
        String relative = new String(Base64.decodeBase64(fileId), "UTF-8");
        for (File root : roots()) {
            File file = resolve(root, relative);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** Where an upload lands: root / dir / Path / Name. */
    static File target(Element entry) throws IOException {
        return resolve(roots()[0], entry.valueOf("@dir") + "/" + entry.valueOf("Path") + "/" + entry.valueOf("Name"));
    }

    static File sessionDir(String uid) throws IOException {
        return resolve(new File(Configuration.getServerStoragePath()), uid);
    }

    /** The prefix of an upload session's files: .meta, .tmp and the progress of each fragment. */
    static String sessionBase(String uid) throws IOException {
        return new File(sessionDir(uid), "upload").getPath();
    }

    /** The UploadEntry (with its Range) kept for an upload session, or null. */
    static Element loadSession(String uid) throws Exception {
        File meta = new File(sessionBase(uid) + Constant.TRANSFER_META_EXT_NAME);
        return meta.isFile() ? new SAXReader().read(meta).getRootElement() : null;
    }

    /** Whether every fragment is whole; the progress files are read and written under the class lock. */
    static synchronized boolean isComplete(Element session, String base) throws IOException {
        int split = session.numberValueOf("Split").intValue();
        for (int seq = 1; seq <= split; seq++) {
            SmartProgressManager progress = new SmartProgressManager(session, base, seq);
            if (progress.readCurrentPos() < progress.getEndPosition()) {
                return false;
            }
        }
        return true;
    }

    static String handler(String name) {
        return (name == null || name.length() == 0) ? Constant.DEFAULT_EVENT_HANDLER_CLASS : name;
    }

    static TransferFileEntry uploadEntry(Element session) {
        return new TransferFileEntry(session.valueOf("UID"), session.valueOf("Path"), session.valueOf("Name"),
                session.numberValueOf("SizeInByte").longValue(), session.valueOf("Hash"), 0,
                session.numberValueOf("Split").intValue(), session.valueOf("LocalUrl"),
                handler(session.valueOf("Handler")), false);
    }

    static TransferFileEntry downloadEntry(HttpServletRequest request, File file) {
        return new TransferFileEntry(request.getParameter(Http.FILE_ID), request.getHeader(Http.HEADER_REQ_PATH),
                file.getName(), file.length(), null, 0, 1, null, handler(request.getParameter(Http.HANDLER_CLASS)), false);
    }

    static void answer(HttpServletResponse response, String status) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write("Status:" + status);
    }

    /** Checks the sign-on token, then serves the request. */
    abstract static class TransferServlet extends HttpServlet {
        private final String m_strToken;

        TransferServlet(String argToken) {
            m_strToken = argToken;
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (!m_strToken.equals(request.getHeader(Http.SIGNON_TOKEN))) {
                answer(response, Constant.ERROR_SIGNON_VERIFICATION_FAILED);
                return;
            }
            try {
                serve(request, response);
            } catch (Exception e) {
                FileTransferLogger.error(getClass().getSimpleName() + " failed", e, LOGGER_NAME);
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
                }
            }
        }

        abstract void serve(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    /** Opens an upload session for each UploadEntry (or reports how far it got), deletes each RemoveEntry. */
    static class UploadRequestServlet extends TransferServlet {
        UploadRequestServlet(String token) {
            super(token);
        }

        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
            String xml = new String(Base64.decodeBase64(request.getParameter(Http.UPLOAD_REQ)), "UTF-8");
            Document uploadRequest = DocumentHelper.parseText(xml);
            Document answer = DocumentHelper.createDocument();
            answer.setXMLEncoding("UTF-8");
            Element root = answer.addElement("UploadResponse");

            for (Node node : uploadRequest.selectNodes("//RemoveEntry")) {
                File file = locate(node.valueOf("FileID"));
                if (file != null) {
                    FileUtils.forceDelete(file);
                    FileTransferLogger.info("Removed " + file, LOGGER_NAME);
                }
            }
            for (Node node : uploadRequest.selectNodes("//UploadEntry")) {
                Element entry = ((Element) node).createCopy();
                root.add(entry);
                if (target(entry).exists()) {
                    entry.addElement("Error").setText(Constant.ERROR_UPLOAD_ALREADY_EXIST);
                    continue;
                }
                Element session = entry.valueOf("UID").length() == 0 ? null : loadSession(entry.valueOf("UID"));
                if (session == null) {
                    openSession(entry);
                } else {
                    // resumed: answer what the server already holds of each fragment
                    String base = sessionBase(entry.valueOf("UID"));
                    for (Node range : entry.selectNodes("Range|Split")) {
                        entry.remove(range);
                    }
                    entry.addElement("Split").setText(session.valueOf("Split"));
                    Element range = ((Element) session.selectSingleNode("Range")).createCopy();
                    for (Node sessionNode : range.selectNodes("Session")) {
                        Element fragment = (Element) sessionNode;
                        int seq = Integer.parseInt(fragment.attributeValue("seq"));
                        long current = new SmartProgressManager(session, base, seq).readCurrentPos();
                        fragment.addAttribute("current", "" + current);
                    }
                    entry.add(range);
                }
            }
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().write(Base64.encodeBase64String(answer.asXML().getBytes("UTF-8")));
        }

        private void openSession(Element entry) throws IOException {
            String uid = UUID.randomUUID().toString();
            Node oldUid = entry.selectSingleNode("UID");
            if (oldUid != null) {
                entry.remove(oldUid);
            }
            entry.addElement("UID").setText(uid);
            long size = entry.numberValueOf("SizeInByte").longValue();
            int split = entry.numberValueOf("Split").intValue();
            Element range = entry.addElement("Range");
            for (int seq = 1; seq <= split; seq++) {
                long start = (seq - 1) * (size / split);
                long end = (seq == split) ? size : seq * (size / split);
                range.addElement("Session").addAttribute("seq", "" + seq).addAttribute("start", "" + start)
                        .addAttribute("end", "" + end).addAttribute("current", "" + start);
            }
            FileUtils.forceMkdir(sessionDir(uid));
            String base = sessionBase(uid);
            for (int seq = 1; seq <= split; seq++) {
                SmartProgressManager progress = new SmartProgressManager(entry, base, seq);
                progress.writeCurrentPos(progress.getStartPosition());
            }
            TransferEventTrigger.triggerPreparing(uploadEntry(entry), handler(entry.valueOf("Handler")));
        }
    }

    /** Writes a fragment at its offset, keeping its progress; answers UploadCompleted once the file is whole. */
    static class UploadFileHandlerServlet extends TransferServlet {
        UploadFileHandlerServlet(String token) {
            super(token);
        }

        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
            String uid = request.getHeader("UID");
            Element session = loadSession(uid);
            if (session == null) {
                answer(response, Constant.ERROR_UPLOAD_WRITE_FAILED);
                return;
            }
            String base = sessionBase(uid);
            int seq = Integer.parseInt(request.getHeader("Seq"));
            SmartProgressManager progress = new SmartProgressManager(session, base, seq);
            long current = progress.readCurrentPos();
            long end = progress.getEndPosition();
            if (seq == 1 && current == progress.getStartPosition()) {
                TransferEventTrigger.triggerStarting(uploadEntry(session), handler(session.valueOf("Handler")));
            }
            byte[] buffer = new byte[Integer.parseInt(Configuration.getPropValue(ConfigKey.WriteUploadBlockSizeKey))];
            InputStream in = request.getInputStream();
            SmartFileWriter writer = new SmartFileWriter(base + Constant.TRANSFER_EXT_NAME, current);
            try {
                int read;
                while (current < end && (read = in.read(buffer, 0, (int) Math.min(buffer.length, end - current))) > 0) {
                    if (writer.write(buffer, 0, read) < 0) {
                        answer(response, Constant.ERROR_UPLOAD_WRITE_FAILED);
                        return;
                    }
                    current += read;
                    synchronized (FileTransferServer.class) {
                        progress.writeCurrentPos(current);
                    }
                }
            } finally {
                writer.close();
            }
            answer(response, isComplete(session, base) ? Constant.SUCCESS_UPLOAD_COMPLETED : "FragmentReceived");
        }
    }

    /** Checks the MD5 when asked, then puts the uploaded file in place. */
    static class UploadStateServlet extends TransferServlet {
        UploadStateServlet(String token) {
            super(token);
        }

        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
            String uid = request.getHeader("UID");
            Element session = loadSession(uid);
            if (session == null || !isComplete(session, sessionBase(uid))) {
                answer(response, Constant.ERROR_UPLOAD_READ_FAILED);
                return;
            }
            File data = new File(sessionBase(uid) + Constant.TRANSFER_EXT_NAME);
            if ("true".equals(request.getHeader(Http.HEADER_MD5_VERIFY))
                    && !FileUtil.getMD5Hash(data).equalsIgnoreCase(session.valueOf("Hash"))) {
                FileUtils.deleteDirectory(sessionDir(uid));
                response.sendError(HttpServletResponse.SC_CONFLICT, Constant.ERROR_UPLOAD_CRC_CHECK_FAILED);
                return;
            }
            File target = target(session);
            FileUtils.moveFile(data, target);
            FileUtils.deleteDirectory(sessionDir(uid));
            FileTransferLogger.info("Uploaded " + target, LOGGER_NAME);
            TransferEventTrigger.triggerCompleted(uploadEntry(session), handler(session.valueOf("Handler")));
            answer(response, Constant.SUCCESS_UPLOAD_COMPLETED);
        }
    }

    /** The FileList / File / Directory XML of the folder asked. */
    static class FileListServlet extends TransferServlet {
        FileListServlet(String token) {
            super(token);
        }

        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
            String dir = new String(Base64.decodeBase64(request.getParameter(Http.QUERY_DIR)), "UTF-8");
            String reqPath = request.getHeader(Http.HEADER_REQ_PATH);
            Document list = DocumentHelper.createDocument();
            list.setXMLEncoding("UTF-8");
            Element fileList = list.addElement("FileList");
            for (File root : roots()) {
                File folder = resolve(root, dir);
                if (folder.isDirectory()) {
                    addFolder(root, folder, fileList, (reqPath == null || reqPath.length() == 0) ? "" : reqPath + "/");
                    break;
                }
            }
            response.setContentType("text/xml; charset=UTF-8");
            response.getWriter().write(list.asXML());
        }

        private void addFolder(File root, File folder, Element parent, String path) throws IOException {
            File[] files = folder.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    Element directory = parent.addElement("Directory").addAttribute("name", file.getName())
                            .addAttribute("path", path + file.getName());
                    addFolder(root, file, directory, path + file.getName() + "/");
                } else {
                    Element entry = parent.addElement("File");
                    entry.addElement("FileID").setText(fileId(root, file));
                    entry.addElement("Name").setText(file.getName());
                    entry.addElement("Hash").setText(FileUtil.getMD5Hash(file));
                    entry.addElement("CheckSum").setText("" + FileUtils.checksumCRC32(file));
                    entry.addElement("SizeInByte").setText("" + file.length());
                }
            }
        }
    }

    /** A file's bytes from the RANGE offset, behind ProtectionUtilV2's flood guard. */
    static class GetFileServlet extends TransferServlet {
        GetFileServlet(String token) {
            super(token);
        }

        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
            String fileId = request.getParameter(Http.FILE_ID);
            try {
                ProtectionUtilV2.check(request, response, fileId);
            } catch (Exception e) {
                FileTransferLogger.warn("Refused " + fileId + ": " + e.getMessage(), LOGGER_NAME);
                return;
            }
            File file = locate(fileId);
            if (file == null) {
                answer(response, Constant.ERROR_UPLOAD_READ_FAILED);
                return;
            }
            String range = request.getHeader("RANGE");
            long offset = (range == null) ? 0 : Long.parseLong(range.replaceAll("[^0-9-]", "").split("-")[0]);
            if (offset == 0) {
                TransferEventTrigger.triggerStarting(downloadEntry(request, file), handler(request.getParameter(Http.HANDLER_CLASS)));
            }
            response.setContentType("application/octet-stream");
            response.setContentLengthLong(file.length() - offset);
            InputStream in = new FileInputStream(file);
            try {
                IOUtils.copyLarge(in, response.getOutputStream(), offset, file.length() - offset);
            } finally {
                in.close();
            }
        }
    }

    /** The client's word that a download completed: fires the handler's completed hook. */
    static class GetFileHandler extends TransferServlet {
        GetFileHandler(String token) {
            super(token);
        }

        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
            File file = locate(request.getParameter(Http.FILE_ID));
            if (file == null) {
                answer(response, Constant.ERROR_UPLOAD_READ_FAILED);
                return;
            }
            TransferEventTrigger.triggerCompleted(downloadEntry(request, file), handler(request.getParameter(Http.HANDLER_CLASS)));
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().write(Base64.encodeBase64String("Status:DownloadCompleted".getBytes("UTF-8")));
        }
    }
}
