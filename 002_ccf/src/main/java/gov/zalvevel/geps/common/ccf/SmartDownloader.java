package gov.zalvevel.geps.common.ccf;

import gov.zalvevel.geps.common.ccf.core.Constant;
import gov.zalvevel.geps.common.ccf.core.FileTransferSSLProtocolSocketFactory;
import gov.zalvevel.geps.common.ccf.download.client.FileEntryDownloader;
import gov.zalvevel.geps.common.ccf.exception.EntryAlreadyExistException;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;
import gov.zalvevel.geps.common.ccf.exception.SignOnFailedException;
import gov.zalvevel.geps.common.ccf.exception.TransferErrorException;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The SmartDownloader class perform task of file download.<br>
 * It can query file on server as well as download file.<br>
 */
public class SmartDownloader extends Observable implements Observer {

    private String LOGGER_NAME = this.getClass().getName();

    /**
     * The server path configured on server.
     */
    private String m_strSrvPath;
    /**
     * The relative path.
     */
    private String m_strRelPath;
    /**
     * The folder where files to be downloaded to.
     */
    private String m_strStoragePath;
    /**
     * The path to store temporary files.
     */
    private String m_strTmpPath;
    /**
     * The number of splitter for downloading a single file.<br>
     * Each file could be downloaded in parallel with multiple threads.
     */
    private int m_iSplitNum;
    /**
     * The server setting used to connect to the file transfer servlet.
     */
    private ServerSetting m_serverInfo = null;
    /**
     * The location to store download progress.
     */
    private String m_strProgressPath;
    /**
     * Holds the list of files to download.
     */
    private ArrayList<TransferFileEntry> fileToDownload;
    /**
     * Holds the downloaders.
     */
    private ArrayList<FileEntryDownloader> fileDownloader;
    /**
     * Holds the list of fileID to be downloaded.
     */
    private ArrayList<String> downloadFileID;
    /**
     * The downloading progress report.
     */
    private TransferProgress progressReport;
    /**
     * The name of the java servlet file list.
     */
    private String m_strGetListServlet = "FileListServlet";
    /**
     * The url of the HTTP server file list java servlet.
     */
    private String m_strServerUrl;
    /**
     * The SignOnKey.
     */
    private String m_SignOnKey = null;
    /**
     * The Token.
     */
    private String m_Token = null;

    /**
     * Construct a instance of SmartDownloader.
     * 
     * @param argServerInfo the server information where download file located
     * on.
     * @param argProgressPath the progress path
     * @param argSrvPath The path configured on server.
     * @param argRelPath the relative path.
     * @param argStoragePath The path to store download file.
     * @param argSplitNum the number of splitter for download file parallel.
     * @param argSignonKey the SignOnKey.
     * @param argToken the Token.
     * @throws InvalidArgumentException when any argument is invalid .
     */
    public SmartDownloader(ServerSetting argServerInfo, String argProgressPath, String argSrvPath, String argRelPath,
            String argStoragePath, int argSplitNum, String argSignonKey, String argToken)
            throws InvalidArgumentException {
        // use the simple commons logger
        System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.SimpleLog");

        // A null URI passes this check; only a non-null URI shorter than five characters is
        // rejected as a server address.
        if (argServerInfo == null
                || (argServerInfo.getURI() != null && argServerInfo.getURI().length() < 5)) {
            throw new InvalidArgumentException("invalid server");
        }
        if (argProgressPath == null || argProgressPath.length() == 0) {
            throw new InvalidArgumentException(
                    "The progress path does not exist.");
        }
        // The progress folder must already exist; it is never created here, and resume metadata is
        // looked up beneath it.
        File progressPath = new File(argProgressPath);
        if (!progressPath.exists() || !progressPath.isDirectory()) {
            throw new InvalidArgumentException("Invalid progress path.");
        }
        if (argStoragePath == null || argStoragePath.length() == 0) {
            throw new InvalidArgumentException(
                    "The storage path does not exist.");
        }
        // The storage folder must already exist as well, because every download target is resolved
        // and bounds-checked against it.
        File storagePath = new File(argStoragePath);
        if (!storagePath.exists() || !storagePath.isDirectory()) {
            throw new InvalidArgumentException("Invalid storage path.");
        }
        if (argSrvPath == null || argSrvPath.length() == 0) {
            throw new InvalidArgumentException("invalid SrvPath");
        }
        if (argRelPath == null || argRelPath.length() == 0) {
            throw new InvalidArgumentException("invalid path");
        }
        // The split number is copied into every new TransferFileEntry, so zero or a negative value
        // would give a download with no parts.
        if (argSplitNum <= 0) {
            throw new InvalidArgumentException("invalid split number");
        }
        // The sign-on key is required but the token is not; a null token is stored and later sent
        // as the SignOnToken header.
        if (argSignonKey == null || argSignonKey.length() == 0) {
            throw new InvalidArgumentException("Invalid Signon key.");
        }
        m_serverInfo = argServerInfo;
        m_strProgressPath = argProgressPath;
        m_strSrvPath = argSrvPath;
        m_strRelPath = argRelPath;
        m_strStoragePath = argStoragePath;
        // Resume metadata lives under progress path plus relative path, for example "/prog" and
        // "rel" give "/prog/rel".
        m_strTmpPath = m_strProgressPath + File.separator + m_strRelPath;
        m_iSplitNum = argSplitNum;
        m_SignOnKey = argSignonKey;
        m_Token = argToken;
        // if we need to use SSL on the client side to allow the transfer
        if (m_serverInfo.isUseSSL()) {
            // Protocol.registerProtocol is static, so this replaces the "https" handler for every
            // HttpClient in the JVM, bound to this server's port.
            Protocol myhttps = new Protocol("https",
                    new FileTransferSSLProtocolSocketFactory(), m_serverInfo
                            .getPort());
            // plug in our own secured HTTP protocol
            Protocol.registerProtocol("https", myhttps);
        }
        FileTransferLogger.init_Logger();

        // The lists must exist before addResumeFiles runs, since resumed entries are added to
        // them; keep this order.
        fileToDownload = new ArrayList<TransferFileEntry>();
        fileDownloader = new ArrayList<FileEntryDownloader>();
        downloadFileID = new ArrayList<String>();
        m_strServerUrl = m_serverInfo.getURI();
        // Resumed entries are queued at construction, so a caller can start a download without
        // adding anything.
        addResumeFiles();
    }

    /**
     * Add the resume files.
     */
    private void addResumeFiles() {

        // Every file ending in ".meta" at any depth under the temporary folder is treated as a
        // resume record.
        String[] sExt = { "meta" };
        Iterator<File> fileIterator = null;
        File fileTransfer = null;
        TransferFileEntry transferEntry = null;
        DataInputStream input = null;

        FileTransferLogger.debug("Path to check resume:" + m_strTmpPath, LOGGER_NAME);
        File foldTemp = new File(m_strTmpPath);
        // Without a temporary folder there is nothing to resume and the queue starts empty.
        if (!foldTemp.isDirectory()) {
            return;
        }
        fileIterator = FileUtils.iterateFiles(foldTemp, sExt, true);
        while (fileIterator.hasNext()) {
            fileTransfer = fileIterator.next();
            FileTransferLogger.debug("File to resume:" + fileTransfer.getName(), LOGGER_NAME);
            try {
                // The record is read in a fixed order: ID, path, name, handler class, size, hash,
                // checksum, part count, then three longs per part. Any change to the writer must
                // keep this order.
                input = new DataInputStream(new FileInputStream(fileTransfer));
                String sfileID = input.readUTF();
                String sFilePath = input.readUTF();
                String sFileName = input.readUTF();
                String sHandlerClass = input.readUTF();
                long nFileSize = input.readLong();
                String sHash = input.readUTF();
                long nCheckSum = input.readLong();
                int nCount = input.readInt();
                // skip the recorded parts
                for (int i = 0; i < nCount; i++) {
                    input.readLong();
                    input.readLong();
                    input.readLong();
                }
                // The recorded part count becomes the split number, the local URL is null and the
                // entry is marked as a resume.
                transferEntry = new TransferFileEntry(sfileID, sFilePath, sFileName, nFileSize,

                sHash, nCheckSum, nCount, null, sHandlerClass, true);
                addDownloadEntry(transferEntry);
            } catch (IOException e) {
                e.printStackTrace();
                FileTransferLogger.error("read meta file failed:" + e.getMessage(), LOGGER_NAME);
            } catch (EntryAlreadyExistException e) {
                e.printStackTrace();
                FileTransferLogger.error("AddDownloadEntry failed" + e.getMessage(), LOGGER_NAME);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
                FileTransferLogger.error("AddDownloadEntry failed" + e.getMessage(), LOGGER_NAME);
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    FileTransferLogger.error("close failed:" + e.getMessage(), LOGGER_NAME);
                }
            }
        }

    }

    /**
     * Query all the files existed on server side.<br>
     * This query will return all the files for the current user to download.
     * 
     * @param argPath the folder to be queried.
     * @return The file and folder information.
     * @throws TransferErrorException when any error occurs during query,
     *             including the connection errors.
     * @throws SignOnFailedException
     */
    public FileEntry queryAllFilesByPath(String argPath) throws TransferErrorException, SignOnFailedException {
        // root of the returned file structure
        FileEntry fileOnServer = null;
        String strPostParam = "";

        FileTransferLogger.info("SmartDownloader:QueryDirectory(" + argPath + ") Start.", LOGGER_NAME);
        // The servlet name is appended with no separator, so the server URI must end with "/"; a
        // URI ending in "/app/" gives "/app/FileListServlet".
        String fileListUrl = m_strServerUrl + m_strGetListServlet;

        // the path on the server
        strPostParam = m_strSrvPath + "/" + m_strRelPath;
        FileTransferLogger.info("SmartDownloader:fileListUrl:" + fileListUrl + ".", LOGGER_NAME);
        // With a path, the root entry uses it as both name and path; without one, it is named
        // after the relative path with an empty directory path.
        if (argPath != null) {
            fileOnServer = new FileEntry(argPath, argPath);
        } else {
            fileOnServer = new FileEntry(m_strRelPath, "");
        }
        PostMethod post = null;
        try {
            SAXReader reader = new SAXReader();
            // do not resolve external entities in the server response
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            Document document = null;
            // send the post request to the server servlet
            HttpClient client = new HttpClient();
            // change the user agent to simulate IE.
            client.getParams().setParameter(HttpMethodParams.USER_AGENT, "Mozilla/4.0 (compatible; MSIE 6.0)");

            // set the network proxy
            if (m_serverInfo.getProxy() != null) {
                client.getHostConfiguration().setProxy(m_serverInfo.getProxy().getHost(),
                        m_serverInfo.getProxy().getPort());
                if (m_serverInfo.getProxy().isNeedAuth()) {
                    // Proxy credentials are sent as NT credentials with an empty host and domain.
                    client.getState().setProxyCredentials(AuthScope.ANY,
                            new NTCredentials(m_serverInfo.getProxy().getUserName(),
                                    m_serverInfo.getProxy().getPasswd(), "", ""));
                }
            }
            // parse the input - if a file, construct a sub directory
            if (argPath != null && !argPath.equals(".")) {
                strPostParam = strPostParam + "/" + argPath;
            }
            post = new PostMethod(fileListUrl);

            // set the session cookie in the HTTP header
            post.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            post.setRequestHeader("Cookie", m_serverInfo.getCookie());

            // A timeout of zero or less leaves the client's default socket timeout in place.
            if (m_serverInfo.getTimeout() > 0) {
                post.getParams().setParameter(HttpMethodParams.SO_TIMEOUT,
                        new Integer(m_serverInfo.getTimeout()));
            }
            post.addRequestHeader(new Header("SignOnKey", m_SignOnKey));
            post.addRequestHeader(new Header("SignOnToken", m_Token));
            // REQ_PATH carries argPath as given, including null and ".", while the "dir" parameter
            // carries the combined server path.
            post.addRequestHeader(new Header("REQ_PATH", argPath));
            post.addRequestHeader("Connection", "close");
            
            String postData = strPostParam;
            // The path goes out as Base64 of its UTF-8 bytes, so non-ASCII folder names survive
            // the form encoding. Java always supports UTF-8, so the plain-text fallback is not
            // reached in practice.
            try {
				Base64 base64Encoder = new Base64();
				postData = new String(base64Encoder.encode(strPostParam.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            
            NameValuePair[] data = { new NameValuePair("dir", postData) };
            // This logs the path before encoding, not the value actually posted.
            FileTransferLogger.info("QueryDirectory():" + strPostParam, LOGGER_NAME);
            
            post.setRequestBody(data);
            int statusCode = client.executeMethod(post);
            // A status other than 200 ends the query; the body is logged so the server's reason is
            // kept.
            if (statusCode != HttpStatus.SC_OK) {
                String response = post.getResponseBodyAsString();
                FileTransferLogger.error("SendUploadRequest  statusCode:" + statusCode + ", response:" + response, LOGGER_NAME);
                throw new TransferErrorException("download failed with status code:" + statusCode);
            }

            // check the response for sign-on and read failures
            String response = post.getResponseBodyAsString();
            FileTransferLogger.info("QueryFileList response:\n" + response, LOGGER_NAME);

            // The markers are matched anywhere in the body, not as XML. The sign-on check comes
            // first, so a body with both markers raises SignOnFailedException.
            if (response.lastIndexOf("SignOnVerificationFailed") >= 0) {
                throw new SignOnFailedException("Signon Error");
            }

            if (response.lastIndexOf("READ_FAILED") >= 0) {
                throw new TransferErrorException("Download request failed");
            }

            String strResponseXml = post.getResponseBodyAsString();
            FileTransferLogger.debug("QueryDirectory response:" + strResponseXml, LOGGER_NAME);
            StringReader in = new StringReader(strResponseXml);
            document = reader.read(in); // doc is the Document object

            List<Node> results = null;
            // iterate over all the fileentry
            results = document.selectNodes("/FileList/File");
            if (results.size() > 0) {
                buildFileStructure(fileOnServer.getDirectoryName(), fileOnServer.getDirectoryPath(), results,
                        fileOnServer);
            }
            // iterate all sub-directory
            results = document.selectNodes("/FileList/Directory");
            Iterator<Node> iter = results.iterator();
            while (iter.hasNext()) {
                Node node = iter.next();
                buildDirectoryStructure(fileOnServer.getDirectoryName(), fileOnServer.getDirectoryPath(), node,
                        fileOnServer);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            throw new TransferErrorException("Connect to server failed! " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new TransferErrorException("Connect to server failed! " + e.getMessage());
        } finally {
            if (post != null) {
                post.releaseConnection();
            }
        }
        FileTransferLogger.info("SmartDownloader:QueryAllPath() End.", LOGGER_NAME);
        return fileOnServer;
    }

    /**
     * Build the file structure.
     * 
     * @param argDirName The name of the node.
     * @param argDirPath The path of the node.
     * @param nodeFiles The element contains the file to be parsed.
     * @param argDirEntry The node to add the file structure.
     */
    private void buildFileStructure(String argDirName, String argDirPath, List<Node> nodeFiles, FileEntry argDirEntry) {

        FileEntry fileEntry = null;

        Iterator<Node> iter = nodeFiles.iterator();
        while (iter.hasNext()) {
            Node node = iter.next();
            // FileID, Name and Hash must be present in each File element; a missing one makes
            // selectSingleNode return null and getText throws.
            String sFileID = node.selectSingleNode("FileID").getText();
            String sFileName = node.selectSingleNode("Name").getText();
            String sFileHash = node.selectSingleNode("Hash").getText();
            long nCheckSum = node.numberValueOf("CheckSum").longValue();
            long nSize = node.numberValueOf("SizeInByte").longValue();
            // Each file takes the name and path of the directory it was listed under, not a path
            // of its own.
            fileEntry = new FileEntry(argDirName, argDirPath, 0, sFileID, sFileName, nSize, sFileHash, nCheckSum);

            argDirEntry.addFileEntry(fileEntry);
        }
    }

    /**
     * Build directory structure.
     * 
     * @param argDirName The name of the directory.
     * @param argDirPath The file path.
     * @param currentNode The current visiting node.
     * @param argEntry The parent node.
     */
    private void buildDirectoryStructure(String argDirName, String argDirPath, Node currentNode, FileEntry argEntry) {

        String sDirPath = "";
        String sDirName = "";
        List<Node> results = null;
        // Only a Directory node creates a new folder entry; its files and subfolders attach to
        // that entry, not to the parent.
        if (currentNode.getName().equals("Directory")) {
            // This node is directory.
            sDirName = currentNode.valueOf("@name");
            sDirPath = currentNode.valueOf("@path");
            FileEntry folderEntry = new FileEntry(sDirName, sDirPath);
            argEntry.addFileEntry(folderEntry);
            // iterate over all file entry
            results = currentNode.selectNodes("File");
            buildFileStructure(sDirName, sDirPath, results, folderEntry);
            // iterate over all directories
            results = currentNode.selectNodes("Directory");
            Iterator<Node> iter = results.iterator();
            while (iter.hasNext()) {
                Node node = iter.next();
                sDirName = node.valueOf("@name");
                sDirPath = node.valueOf("@path");
                // The name and path read above are passed on, but the recursive call reads them
                // again from the same node's attributes.
                buildDirectoryStructure(sDirName, sDirPath, node, folderEntry);
            }
        } else {
            // This node is not directory, get the file list.
            results = currentNode.selectNodes("File");
            if (results.size() > 0) {
                buildFileStructure(argDirName, argDirPath, results, argEntry);
            }
        }
    }

    /**
     * This returns the internal queue itself, not a copy. Entries added to it directly skip the
     * duplicate-ID and path checks.
     */
    public ArrayList<TransferFileEntry> getDownloadEntry() {
        return fileToDownload;
    }

    /**
     * Add a downloaded file into download progress.
     * 
     * @param argEntry The added file entry.
     * @param argEventHandlerClass The event handler.
     * @throws InvalidArgumentException
     *             when the data in fileentry is invalid
     * @throws EntryAlreadyExistException
     *             when the entry is already in the queue
     */
    public void addDownloadEntryEx(FileEntry argEntry, String argEventHandlerClass)
            throws InvalidArgumentException, EntryAlreadyExistException {
        if (argEntry == null || argEntry.isDirectory()) {
            throw new InvalidArgumentException("Invalid file entry");
        }
        if (argEventHandlerClass == null || argEventHandlerClass.length() == 0) {
            throw new InvalidArgumentException("Invalid handler class name");
        }
        TransferFileEntry transferEntry = null;
        // The file ID is the duplicate key: a second entry with the same ID is refused even if its
        // name differs.
        if (!downloadFileID.contains(argEntry.getFileID())) {
            File fileDownload = null;
            // The target is storage/relative/directory/name. For example "/d", "r", "a" and
            // "f.txt" give "/d/r/a/f.txt".
            String sFilePath = m_strStoragePath + File.separator + m_strRelPath + File.separator
                    + argEntry.getDirectoryPath() + File.separator + argEntry.getFileName();
            FileTransferLogger.debug("Adding " + sFilePath + ", handler:" + argEventHandlerClass, LOGGER_NAME);
            fileDownload = new File(sFilePath);
            // A directory path or name that resolves outside storage/relative, such as one
            // containing "../..", is rejected.
            if (!isInsideFolder(new File(m_strStoragePath + File.separator + m_strRelPath), fileDownload)) {
                throw new InvalidArgumentException("Invalid file path");
            }
            // An existing local file counts as an entry already in progress, so a completed
            // download cannot be queued again until it is removed.
            if (fileDownload.exists()) {
                throw new EntryAlreadyExistException(argEntry.getFileName() + " is in downloading. ");
            }

            // The ID is recorded together with the queue entry, so the two lists stay in step.
            downloadFileID.add(argEntry.getFileID());
            // The event handler class name travels with the entry; only this method attaches one
            // to a new download.
            transferEntry = new TransferFileEntry(argEntry, m_iSplitNum, argEventHandlerClass, false);
            fileToDownload.add(transferEntry);
        } else {
            throw new EntryAlreadyExistException(argEntry.getFileName() + " already in download list. ");
        }
    }

    /**
     * Add a downloaded file into download progress.
     * 
     * @param argEntry the file entry to be downloaded.
     * @throws InvalidArgumentException when the data in fileentry is invalid
     * @throws EntryAlreadyExistException when the entry is already in the queue
     */
    public void addDownloadEntry(FileEntry argEntry) throws InvalidArgumentException, EntryAlreadyExistException {
        if (argEntry == null || argEntry.isDirectory()) {
            throw new InvalidArgumentException("invalid file entry");
        }
        TransferFileEntry transferEntry = null;
        if (!downloadFileID.contains(argEntry.getFileID())) {
            File fileDownload = null;
            String sFilePath = m_strStoragePath + File.separator + m_strRelPath + File.separator
                    + argEntry.getDirectoryPath() + File.separator + argEntry.getFileName();
            FileTransferLogger.debug("Adding " + sFilePath, LOGGER_NAME);
            fileDownload = new File(sFilePath);
            if (!isInsideFolder(new File(m_strStoragePath + File.separator + m_strRelPath), fileDownload)) {
                throw new InvalidArgumentException("invalid file path");
            }
            if (fileDownload.exists()) {
                throw new EntryAlreadyExistException(argEntry.getFileName() + " is in downloading. ");
            }

            downloadFileID.add(argEntry.getFileID());
            // Entries added this way carry no event handler class.
            transferEntry = new TransferFileEntry(argEntry, m_iSplitNum, null, false);
            fileToDownload.add(transferEntry);
        } else {
            throw new EntryAlreadyExistException(argEntry.getFileName() + " already in download list. ");
        }
    }

    /**
     * Add a download entry to the download queue.
     * 
     * @param argEntry The file to send
     * @throws InvalidArgumentException
     * @throws EntryAlreadyExistException
     */
    private void addDownloadEntry(TransferFileEntry argEntry) throws InvalidArgumentException,
            EntryAlreadyExistException {
        if (argEntry == null) {
            throw new InvalidArgumentException("invalid file entry");
        }
        if (!downloadFileID.contains(argEntry.getFileID())) {
            File fileDownload = null;
            // The path checked for a resumed entry joins only the relative path and the file name,
            // with the entry's own path left out.
            String sFilePath = m_strStoragePath + File.separator + m_strRelPath + File.separator
                    + argEntry.getFileName();
            FileTransferLogger.debug("Adding " + sFilePath, LOGGER_NAME);
            fileDownload = new File(sFilePath);
            if (!isInsideFolder(new File(m_strStoragePath + File.separator + m_strRelPath), fileDownload)) {
                throw new InvalidArgumentException("invalid file path");
            }
            if (fileDownload.exists()) {
                throw new EntryAlreadyExistException(argEntry.getFileName() + " is in downloading. ");
            }

            downloadFileID.add(argEntry.getFileID());

            fileToDownload.add(argEntry);
        } else {
            throw new EntryAlreadyExistException(argEntry.getFileName() + " already in download list. ");
        }
    }

    /**
     * Check whether the target file lies within the given folder.
     * 
     * @param argBase The base folder.
     * @param argTarget The target file.
     * @return true if the target is inside the base folder.
     */
    private static boolean isInsideFolder(File argBase, File argTarget) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing, so a name cannot
            // step out of the base by going through them.
            String basePath = argBase.getCanonicalPath();
            String targetPath = argTarget.getCanonicalPath();
            // The trailing separator stops a sibling with a shared prefix from matching: base
            // "/d/r" does not accept "/d/rx/f".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so the entry is refused.
            return false;
        }
    }

    /**
     * Add the progress observer
     * 
     * @param argObserver The Observer need to be add
     */
    public void addProgressObserver(Observer argObserver) {
        // Observers receive the shared TransferProgress object, not a copy, each time the
        // whole-number percentage changes.
        addObserver(argObserver);
    }

    /**
     * Start download the entry in current queue.<br>
     * The download will be aborted once any error occurs.
     * 
     * @throws InvalidArgumentException
     * @throws TransferErrorException if any error occurs during the transfer,
     *             including connection error.
     * @throws SignOnFailedException
     */
    public void startDownload() throws InvalidArgumentException, TransferErrorException, SignOnFailedException {

        int iFileIndex = 1;
        String sFilePath = "";
        String sTmpFilePath = "";
        // An empty queue is refused instead of reporting progress over zero files.
        if (fileToDownload.size() == 0) {
            throw new InvalidArgumentException("The download queue is empty.");
        }
        progressReport = new TransferProgress(fileToDownload.size());
        // Downloaders from an earlier call are dropped, but the queue itself is kept, so a second
        // call downloads the same entries again.
        fileDownloader.clear();
        // prepare each file download
        for (TransferFileEntry entry : fileToDownload) {
            try {
                sFilePath = m_strStoragePath + File.separator + m_strRelPath;
                sTmpFilePath = m_strProgressPath + File.separator + m_strRelPath;

                if (entry.getFilePath().length() > 0) {
                    sFilePath = sFilePath + File.separator + entry.getFilePath();
                    sTmpFilePath = sTmpFilePath + File.separator + entry.getFilePath();
                }
                // Both the final file and its temporary copy must stay inside their base folders;
                // a failure is raised as IOException so it takes the same error path.
                if (!isInsideFolder(new File(m_strStoragePath + File.separator + m_strRelPath),
                        new File(sFilePath + File.separator + entry.getFileName()))
                        || !isInsideFolder(new File(m_strProgressPath + File.separator + m_strRelPath),
                                new File(sTmpFilePath + File.separator + entry.getFileName()))) {
                    throw new IOException("Invalid file path:" + entry.getFilePath() + File.separator
                            + entry.getFileName());
                }
                FileEntryDownloader fileFetch = new FileEntryDownloader(m_strServerUrl,
                        sFilePath, sTmpFilePath, entry, this, m_serverInfo, m_SignOnKey, m_Token);
                fileDownloader.add(fileFetch);
            } catch (IOException e) {
                e.printStackTrace();
                FileTransferLogger.error("SmartDownloader:add entry Error:" + e.getMessage(), LOGGER_NAME);
                throw new TransferErrorException("SmartDownloader:add entry Error:" + e.getMessage());
            }
        } // end for
        iFileIndex = 1;
        // Files are downloaded one after another on the calling thread; the sequence number starts
        // at 1.
        for (FileEntryDownloader downloadEntry : fileDownloader) {
            try {
                progressReport.setCurrentUploadSeq(iFileIndex);
                progressReport.setCurrentFileName(downloadEntry.getTransferEntry().getFileName());
                progressReport.resetProgress();
                downloadEntry.download();
                iFileIndex++;
            } catch (TransferErrorException e) {
                // exception occurs, stop downloading any more files
                e.printStackTrace();
                FileTransferLogger.error("SmartDownloader:startDownload() Error:" + e.getMessage(), LOGGER_NAME);
                // The first failure stops the batch; later files are not attempted and the queue
                // remains for a retry.
                fileDownloader.clear();
                throw e;
            }
        }

    } // end of startDownload

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    public void update(Observable obs, Object x) {
        // The argument must be a non-null Float; anything else throws here.
        Float progress = (Float) x;
        // Only a change in the whole-number part notifies observers: 42.3 then 42.8 gives a single
        // report of 42.
        if (progress.intValue() != progressReport.getProgress()) {
            if (progress < 100) {
                progressReport.setProgress(progress.intValue());
            } else {
                // A value of 100 or more means finished only when it equals
                // Constant.TRANSFER_COMPLETE; anything else at that level is held at 99.
                if (progress.floatValue() == Constant.TRANSFER_COMPLETE) { // complete
                    progressReport.setProgress(100);
                } else {
                    progressReport.setProgress(99);
                }
            }
            setChanged();
            super.notifyObservers(progressReport);
        }
    }

}
