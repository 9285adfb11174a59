/*
 * End-to-end tests that drive SmartUploader and SmartDownloader against the library's own
 * FileTransferServer, a local Jetty proxy, an HTTPS instance and a scripted fake server. The
 * FileTransferServer is started once for the class on a free port. Files are written to temporary
 * folders and compared byte for byte; uploads land under FT_HOME/files/tests, which is cleared
 * before the server starts. Some tests stop the server from a progress observer to cut a transfer
 * short, then restart it on the same port and resume from the progress folder. The static server
 * and port are shared by every test, so a test that stops the server must restart it.
 */
package gov.zalvevel.geps.common.ccf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gov.zalvevel.geps.common.ccf.exception.SignOnFailedException;
import gov.zalvevel.geps.common.ccf.exception.TransferErrorException;
import gov.zalvevel.geps.common.ccf.server.FileTransferServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library's jobs, as an application calls it, against the server stand-in. */
public class SmartTransferTest {
    /**
     * The token the server is started with; the client sends it to sign on, and any other value
     * makes the sign-on fail.
     */
    static final String TOKEN = "test-token";
    static final String SRV_PATH = "tests";
    /**
     * Where the server keeps files uploaded under SRV_PATH, found through the FT_HOME system
     * property; tests read uploads from here directly.
     */
    static final File FILES = new File(System.getProperty("FT_HOME"), "files/" + SRV_PATH);
    static Server server;
    static int port;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Clears files left by an earlier run, since existingFileIsNotOverwritten depends on the
        // server folder starting empty.
        FileUtils.deleteQuietly(FILES);
        // Port 0 lets the system pick a free port, which is read back from the first connector.
        server = FileTransferServer.start(TOKEN, 0, 0, null, null);
        port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    ServerSetting http() throws Exception {
        // Plain HTTP (false), no proxy (null) and a 30000 ms timeout.
        return new ServerSetting("localhost", port, FileTransferServer.APP_NAME, false, null, 30000);
    }

    File randomFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable, so two files of equal size get
        // identical bytes.
        new Random(size).nextBytes(data);
        // Each file goes into a fresh folder, so the same name can be used twice without a clash.
        File file = new File(temp.newFolder(), name);
        FileUtils.writeByteArrayToFile(file, data);
        return file;
    }

    SmartUploader uploader(ServerSetting setting, File progress, String token) throws Exception {
        // The progress folder holds the state that lets a later uploader built on the same folder
        // resume.
        return new SmartUploader(setting, progress.getPath(), SRV_PATH, 2, "key", token);
    }

    void upload(ServerSetting setting, String path, File... files) throws Exception {
        SmartUploader uploader = uploader(setting, temp.newFolder(), TOKEN);
        for (File file : files) {
            uploader.addUploadEntry(path, file.getPath());
        }
        uploader.startUpload(true);
    }

    SmartDownloader downloader(ServerSetting setting, String path, File progress, File storage, int split)
            throws Exception {
        return new SmartDownloader(setting, progress.getPath(), SRV_PATH, path, storage.getPath(), split, "key", TOKEN);
    }

    /** An observer that stops the server when the first progress comes in. */
    Observer stopServerOnProgress() {
        // Runs on the client's progress notification. The isRunning check keeps later
        // notifications from stopping the server again, and checked exceptions are rethrown
        // unchecked because Observer.update cannot throw them.
        return (source, progress) -> {
            if (server.isRunning()) {
                try {
                    server.stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    void restartServer() throws Exception {
        // Restarts on the same port, so settings built earlier and the progress records still
        // point at a live server.
        server = FileTransferServer.start(TOKEN, port, 0, null, null);
    }

    static void assertSameContent(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** Uploads the file to path, downloads it in 2 fragments and compares. */
    void assertComesBackUnchanged(ServerSetting setting, String path, File file) throws Exception {
        upload(setting, path, file);
        File storage = temp.newFolder();
        SmartDownloader downloader = downloader(setting, path, temp.newFolder(), storage, 2);
        // queryAllFilesByPath(null) lists the downloader's own path and only the first entry is
        // taken, so each caller passes a path that holds just this file.
        downloader.addDownloadEntry(downloader.queryAllFilesByPath(null).getFileEntry().get(0));
        downloader.startDownload();
        // The downloader rebuilds the server path under storage, e.g. storage/tiny/one.txt.
        assertSameContent(file, new File(storage, path + "/" + file.getName()));
    }

    @Test
    public void uploadThenDownloadGivesTheSameFiles() throws Exception {
        File one = randomFile("one.bin", 300000);
        File two = randomFile("two.bin", 5000);
        List<TransferProgress> seen = new ArrayList<>();
        SmartUploader uploader = uploader(http(), temp.newFolder(), TOKEN);
        // Progress arrives as TransferProgress objects; the last one must read 100 once
        // startUpload returns.
        uploader.addProgressObserver((source, progress) -> seen.add((TransferProgress) progress));
        uploader.addUploadEntry("roundtrip", one.getPath());
        uploader.addUploadEntry("roundtrip", two.getPath());
        uploader.startUpload(true);
        assertEquals(100, seen.get(seen.size() - 1).getProgress());

        File storage = temp.newFolder();
        SmartDownloader downloader = downloader(http(), "roundtrip", temp.newFolder(), storage, 2);
        // Both listed files are queued before a single startDownload call fetches them.
        for (FileEntry entry : downloader.queryAllFilesByPath(null).getFileEntry()) {
            downloader.addDownloadEntry(entry);
        }
        downloader.startDownload();
        assertSameContent(one, new File(storage, "roundtrip/one.bin"));
        assertSameContent(two, new File(storage, "roundtrip/two.bin"));
    }

    /** A handler that the client names; the server fires its hooks. */
    public static class RecordingHandler extends TransferEventHandler {
        /**
         * Static because the handler is named by class, not passed as an instance; it is never
         * cleared, so the expected list below holds only if no other test uses this handler.
         */
        static final List<String> EVENTS = new ArrayList<>();

        public void preparing(TransferFileEntry entry) {
            EVENTS.add("preparing " + entry.getFileName());
        }

        public void starting(TransferFileEntry entry) {
            EVENTS.add("starting " + entry.getFileName());
        }

        public void completed(TransferFileEntry entry) {
            EVENTS.add("completed " + entry.getFileName());
        }
    }

    @Test
    public void namedHandlerHearsEachTransfer() throws Exception {
        String handler = RecordingHandler.class.getName();
        SmartUploader uploader = uploader(http(), temp.newFolder(), TOKEN);
        // Passing the handler's class name with the entry is what makes the hooks fire for this
        // file.
        uploader.addUploadEntryEx("handler", randomFile("heard.txt", 1000).getPath(), handler);
        uploader.startUpload(true);
        SmartDownloader downloader = downloader(http(), "handler", temp.newFolder(), temp.newFolder(), 1);
        downloader.addDownloadEntryEx(downloader.queryAllFilesByPath(null).getFileEntry().get(0), handler);
        downloader.startDownload();
        // The upload fires preparing, starting and completed; the download fires only starting and
        // completed.
        assertEquals(Arrays.asList("preparing heard.txt", "starting heard.txt", "completed heard.txt",
                "starting heard.txt", "completed heard.txt"), RecordingHandler.EVENTS);
    }

    @Test
    public void listingShowsFilesAndSubFolders() throws Exception {
        upload(http(), "listing", randomFile("top.txt", 100));
        upload(http(), "listing/sub", randomFile("inner.txt", 200));
        // One listing holds top.txt and the sub folder as a directory entry with its own files
        // nested inside; the file is listed before the folder.
        FileEntry root = downloader(http(), "listing", temp.newFolder(), temp.newFolder(), 1).queryAllFilesByPath(null);
        List<FileEntry> entries = root.getFileEntry();
        assertEquals(2, entries.size());
        assertEquals("top.txt", entries.get(0).getFileName());
        assertEquals(100, entries.get(0).getSize());
        FileEntry sub = entries.get(1);
        assertTrue(sub.isDirectory());
        // A nested entry's directory path is relative to the listed path: sub, not listing/sub.
        assertEquals("sub", sub.getDirectoryPath());
        assertEquals("inner.txt", sub.getFileEntry().get(0).getFileName());
        assertEquals("sub", sub.getFileEntry().get(0).getDirectoryPath());
    }

    @Test
    public void removeDeletesTheFileOnTheServer() throws Exception {
        upload(http(), "remove", randomFile("gone.txt", 100), randomFile("kept.txt", 100));
        SmartDownloader downloader = downloader(http(), "remove", temp.newFolder(), temp.newFolder(), 1);
        FileEntry gone = downloader.queryAllFilesByPath(null).getFileEntry().get(0);
        assertEquals("gone.txt", gone.getFileName());
        SmartUploader remover = uploader(http(), temp.newFolder(), TOKEN);
        remover.addRemoveEntry(gone);
        // A remove-only job also runs through startUpload, here with false.
        remover.startUpload(false);
        List<FileEntry> left = downloader.queryAllFilesByPath(null).getFileEntry();
        assertEquals(1, left.size());
        assertEquals("kept.txt", left.get(0).getFileName());
    }

    @Test
    public void interruptedUploadResumes() throws Exception {
        // A 16 MiB file, so the upload is still running when the first progress notice stops the
        // server.
        File file = randomFile("resumed.bin", 16 * 1024 * 1024);
        File progress = temp.newFolder();
        SmartUploader uploader = uploader(http(), progress, TOKEN);
        uploader.addUploadEntry("resume-up", file.getPath());
        uploader.addProgressObserver(stopServerOnProgress());
        // The lost connection surfaces as TransferErrorException, and the unfinished entry stays
        // in the progress folder.
        assertThrows(TransferErrorException.class, () -> uploader.startUpload(true));
        restartServer();

        // A new uploader on the same progress folder reloads the one pending entry without any
        // addUploadEntry call; finishing it must leave the whole file on the server.
        SmartUploader resumed = uploader(http(), progress, TOKEN);
        assertEquals(1, resumed.getUploadEntry().size());
        resumed.startUpload(true);
        assertSameContent(file, new File(FILES, "resume-up/resumed.bin"));
    }

    @Test
    public void interruptedDownloadResumes() throws Exception {
        File file = randomFile("big.bin", 16 * 1024 * 1024);
        upload(http(), "resume-down", file);
        File progress = temp.newFolder();
        File storage = temp.newFolder();
        SmartDownloader downloader = downloader(http(), "resume-down", progress, storage, 2);
        downloader.addDownloadEntry(downloader.queryAllFilesByPath(null).getFileEntry().get(0));
        downloader.addProgressObserver(stopServerOnProgress());
        // Same interruption as the upload case: the first progress notice stops the server partway
        // through the two fragments.
        assertThrows(TransferErrorException.class, downloader::startDownload);
        restartServer();

        // Built with the same progress and storage folders, the new downloader finds the pending
        // entry and completes the file.
        SmartDownloader resumed = downloader(http(), "resume-down", progress, storage, 2);
        assertEquals(1, resumed.getDownloadEntry().size());
        resumed.startDownload();
        assertSameContent(file, new File(storage, "resume-down/big.bin"));
    }

    @Test(timeout = 60000)
    public void fileWithFewerBytesThanFragmentsDownloads() throws Exception {
        // One byte split into two fragments leaves one fragment with no bytes; the timeout fails
        // the test if that case stalls.
        assertComesBackUnchanged(http(), "tiny", randomFile("one.txt", 1));
    }

    @Test(timeout = 60000)
    public void truncatedProgressRecordStartsTheDownloadAgain() throws Exception {
        File file = randomFile("again.bin", 3000);
        upload(http(), "again", file);
        File progress = temp.newFolder();
        File storage = temp.newFolder();
        // A three-byte progress record is written where the downloader keeps the record for
        // again/again.bin; the download must still complete and give the whole file.
        FileUtils.writeByteArrayToFile(new File(progress, "again/again.bin.meta"), new byte[] {0, 3, 'f'});
        SmartDownloader downloader = downloader(http(), "again", progress, storage, 2);
        downloader.addDownloadEntry(downloader.queryAllFilesByPath(null).getFileEntry().get(0));
        downloader.startDownload();
        assertSameContent(file, new File(storage, "again/again.bin"));
    }

    @Test
    public void downloadThatCannotTakeItsPlaceFails() throws Exception {
        upload(http(), "taken", randomFile("taken.txt", 100));
        File storage = temp.newFolder();
        SmartDownloader downloader = downloader(http(), "taken", temp.newFolder(), storage, 1);
        downloader.addDownloadEntry(downloader.queryAllFilesByPath(null).getFileEntry().get(0));
        // A file written at the target after the entry is queued keeps the download from moving
        // its result into place, and that must end in TransferErrorException.
        FileUtils.writeStringToFile(new File(storage, "taken/taken.txt"), "written meanwhile", "UTF-8");
        assertThrows(TransferErrorException.class, downloader::startDownload);
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        File first = randomFile("same.txt", 100);
        upload(http(), "exists", first);
        File progress = temp.newFolder();
        SmartUploader again = uploader(http(), progress, TOKEN);
        // Same name but different size and bytes: the server keeps the first file, and the
        // uploader leaves nothing in its progress folder.
        again.addUploadEntry("exists", randomFile("same.txt", 200).getPath());
        again.startUpload(true);
        assertSameContent(first, new File(FILES, "exists/same.txt"));
        assertEquals(0, progress.list().length);
    }

    @Test
    public void wrongTokenGivesSignOnFailed() throws Exception {
        SmartUploader uploader = uploader(http(), temp.newFolder(), "wrong-token");
        uploader.addUploadEntry("signon", randomFile("x.txt", 10).getPath());
        // A wrong token is reported as SignOnFailedException rather than as a general transfer
        // error.
        assertThrows(SignOnFailedException.class, () -> uploader.startUpload(true));
    }

    @Test
    public void floodGuardStopsTheDownload() throws Exception {
        upload(http(), "flood", randomFile("often.bin", 22));
        // 22 bytes in 11 fragments makes 11 requests of 2 bytes each, which must end the download
        // with TransferErrorException.
        SmartDownloader downloader = downloader(http(), "flood", temp.newFolder(), temp.newFolder(), 11);
        downloader.addDownloadEntry(downloader.queryAllFilesByPath(null).getFileEntry().get(0));
        assertThrows(TransferErrorException.class, downloader::startDownload);
    }

    /** A forward proxy that asks for user "user", password "secret" (Basic). */
    public static class PasswordProxy extends ProxyServlet {
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            // The expected Proxy-Authorization value is "Basic " followed by Base64 of
            // user:secret; anything else gets 407 with a Basic challenge.
            String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
            if (("Basic " + credentials).equals(request.getHeader("Proxy-Authorization"))) {
                super.service(request, response);
            } else {
                response.setHeader("Proxy-Authenticate", "Basic realm=\"proxy\"");
                response.sendError(HttpServletResponse.SC_PROXY_AUTHENTICATION_REQUIRED);
            }
        }
    }

    ServerSetting viaProxy(int proxyPort, String password) throws Exception {
        return new ServerSetting("localhost", port, FileTransferServer.APP_NAME, false,
                new ProxySetting("localhost", proxyPort, true, "user", password), 30000);
    }

    @Test
    public void transferThroughProxyThatAsksForAPassword() throws Exception {
        Server proxy = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // Async support is turned on because Jetty's ProxyServlet relays requests asynchronously.
        context.addServlet(PasswordProxy.class, "/*").setAsyncSupported(true);
        proxy.setHandler(context);
        proxy.start();
        try {
            int proxyPort = ((NetworkConnector) proxy.getConnectors()[0]).getLocalPort();
            // The right password carries a full round trip through the proxy; the wrong one makes
            // the upload fail.
            assertComesBackUnchanged(viaProxy(proxyPort, "secret"), "proxy", randomFile("proxied.bin", 300000));
            File refused = randomFile("refused.txt", 100);
            assertThrows(TransferErrorException.class, () -> upload(viaProxy(proxyPort, "wrong"), "proxy", refused));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void transferOverHttps() throws Exception {
        File keyStore = new File(temp.getRoot(), "server.p12");
        // keytool makes a two-day RSA key pair for CN=localhost in a PKCS12 store, which serves as
        // the server's key store and the client's trust store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // System-wide trust settings, which the default SSL context picks up when it is built.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Server secure = FileTransferServer.start(TOKEN, 0, 0, keyStore.getPath(), "changeit");
        try {
            // With a key store the server has a second connector, the HTTPS one, at index 1.
            int httpsPort = ((NetworkConnector) secure.getConnectors()[1]).getLocalPort();
            ServerSetting https = new ServerSetting("localhost", httpsPort, FileTransferServer.APP_NAME, true, null, 30000);
            assertComesBackUnchanged(https, "https", randomFile("secure.bin", 50000));
            ServerSetting byAddress = new ServerSetting("127.0.0.1", httpsPort, FileTransferServer.APP_NAME, true, null, 30000);
            assertThrows(TransferErrorException.class, () -> upload(byAddress, "https", randomFile("misnamed.bin", 100)));
        } finally {
            secure.stop();
        }
    }

    /**
     * ANSWERS maps a servlet name to its reply and is filled by each test before it calls
     * answeringServer; ASKED records each request's servlet name and is synchronized because Jetty
     * threads add to it.
     */
    static final Map<String, String> ANSWERS = new HashMap<>();
    static final List<String> ASKED = Collections.synchronizedList(new ArrayList<>());

    /** A slow server whose servlets give the answers in ANSWERS, by servlet name: a body, or an HTTP status. */
    static Server answeringServer() throws Exception {
        Server fake = new Server(new InetSocketAddress("localhost", 0));
        fake.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                base.setHandled(true);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The servlet name is the last path segment of the target, e.g.
                // /app/GetFileServlet gives GetFileServlet.
                ASKED.add(target.substring(target.lastIndexOf('/') + 1));
                String answer = ANSWERS.get(target.substring(target.lastIndexOf('/') + 1));
                // A three-digit answer such as "500" is sent as that HTTP status; any other text
                // is written as the body.
                if (answer.matches("[0-9]{3}")) {
                    response.sendError(Integer.parseInt(answer));
                } else {
                    response.getWriter().write(answer);
                }
            }
        });
        fake.start();
        return fake;
    }

    static ServerSetting settingOf(Server fake) throws Exception {
        int fakePort = ((NetworkConnector) fake.getConnectors()[0]).getLocalPort();
        return new ServerSetting("localhost", fakePort, FileTransferServer.APP_NAME, false, null, 30000);
    }

    /** The server's answer to an upload request for the file in one fragment, with what else the entry holds. */
    static String uploadResponse(File file, String more) {
        // Describes one fragment running from 0 to the file length with nothing sent yet, then
        // Base64-encodes the XML, which is the form the fake returns it in.
        String xml = "<UploadResponse><UploadEntry dir=\"" + SRV_PATH + "\"><LocalUrl>" + file.getPath()
                + "</LocalUrl><UID>u1</UID><Name>" + file.getName() + "</Name><Hash>h</Hash><CheckSum>0</CheckSum>"
                + "<SizeInByte>" + file.length() + "</SizeInByte><Split>1</Split><Range><Session seq=\"1\" start=\"0\" end=\""
                + file.length() + "\" current=\"0\"/></Range>" + more + "</UploadEntry></UploadResponse>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test(timeout = 60000)
    public void uploadHeedsEachAnswerOfTheServer() throws Exception {
        File file = randomFile("answered.txt", 100);
        // Each row gives the answers of the request, file-handler and state servlets, and in each
        // row one step fails: a sign-on failure from the state servlet, a Status: sign-on failure
        // from the file handler, or a write error inside the request answer. Every row must end in
        // TransferErrorException.
        String[][] answers = {
            {uploadResponse(file, ""), "UploadCompleted", "SignOnVerificationFailed"},
            {uploadResponse(file, ""), "Status:SignOnVerificationFailed", "UploadCompleted"},
            {uploadResponse(file, "<Error>PCC_UPLOAD_WRITE_FAILED</Error>"), "UploadCompleted", "UploadCompleted"}};
        Server fake = answeringServer();
        try {
            for (String[] answer : answers) {
                ANSWERS.put("UploadRequestServlet", answer[0]);
                ANSWERS.put("UploadFileHandlerServlet", answer[1]);
                ANSWERS.put("UploadStateServlet", answer[2]);
                SmartUploader uploader = uploader(settingOf(fake), temp.newFolder(), TOKEN);
                uploader.addUploadEntry("answered", file.getPath());
                // answer[1] doubles as the assertion message, naming the row that failed.
                assertThrows(answer[1], TransferErrorException.class, () -> uploader.startUpload(false));
            }
        } finally {
            fake.stop();
        }
    }

    @Test(timeout = 60000)
    public void downloadHeedsEachAnswerOfTheServer() throws Exception {
        ANSWERS.put("FileListServlet", "<FileList><File><FileID>f</FileID><Name>d.bin</Name><Hash>h</Hash>"
                + "<CheckSum>0</CheckSum><SizeInByte>100</SizeInByte></File></FileList>");
        // The file handler answers as though the download had finished.
        ANSWERS.put("GetFileHandler", "Status:DownloadCompleted");
        Server fake = answeringServer();
        try {
            // The fake sends only the three bytes abc for a file listed as 100 bytes.
            ANSWERS.put("GetFileServlet", "abc");
            File storage = temp.newFolder();
            SmartDownloader inPieces = downloader(settingOf(fake), "answered", temp.newFolder(), storage, 1);
            inPieces.addDownloadEntry(inPieces.queryAllFilesByPath(null).getFileEntry().get(0));
            inPieces.startDownload();
            // The expected content is abc repeated 34 times (102 characters) cut to 100, so the
            // downloader keeps asking until it has the full size and joins the pieces.
            assertEquals(new String(new char[34]).replace("\0", "abc").substring(0, 100),
                    FileUtils.readFileToString(new File(storage, "answered/d.bin"), "UTF-8"));

            // A sign-on failure in the body and an HTTP 500 must each fail the download after
            // exactly one GetFileServlet request, with no retry.
            for (String answer : new String[] {"SignOnVerificationFailed", "500"}) {
                ANSWERS.put("GetFileServlet", answer);
                // Cleared so that the count covers only this round.
                ASKED.clear();
                SmartDownloader downloader = downloader(settingOf(fake), "answered", temp.newFolder(), temp.newFolder(), 1);
                downloader.addDownloadEntry(downloader.queryAllFilesByPath(null).getFileEntry().get(0));
                assertThrows(answer, TransferErrorException.class, downloader::startDownload);
                assertEquals(answer, 1, Collections.frequency(ASKED, "GetFileServlet"));
            }
        } finally {
            fake.stop();
        }
    }
}
