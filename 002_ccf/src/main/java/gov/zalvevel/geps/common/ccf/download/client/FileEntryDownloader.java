/*
 * Downloads one file entry from the server into a temporary directory by splitting it into byte
 * ranges, then moves the finished file into the target directory. Each range is fetched by its own
 * FileFragmentDownloader thread. The constructor validates its arguments, then either resumes
 * fragment positions from a ".meta" file that can be read or computes equal ranges and writes a
 * fresh meta file. download() starts every fragment thread, rewrites the meta file every two
 * seconds while polling the threads, and once all are done notifies the server, cleans up and
 * signals completion. A single FileDownloadObservable collects progress from all threads.
 */
package gov.zalvevel.geps.common.ccf.download.client;

import gov.zalvevel.geps.common.ccf.ServerSetting;
import gov.zalvevel.geps.common.ccf.TransferFileEntry;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;
import gov.zalvevel.geps.common.ccf.exception.SignOnFailedException;
import gov.zalvevel.geps.common.ccf.exception.TransferErrorException;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Observer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.FileUtils;

/**
 * Downloads a file entry in fragments, each fetched by its own FileFragmentDownloader thread.
 * 
 */
public class FileEntryDownloader {

    /** Logger def. */
    private String LOGGER_NAME = getClass().getName();

    /** Server URL */
    private String m_strServerUrl;

    /** Local file path */
    private String m_strFilePath;

    /** Temporary (meta) file path */
    private String m_strMetaFilePath;

    /** Meta data */
    private TransferFileEntry m_transferEntry = null;

    /** Progress observable */
    private FileDownloadObservable m_observable = null;
    
	/**
	 * Per-fragment start (inclusive), current and end (exclusive) byte offsets, one slot per
	 * split; they seed the fragment threads and are filled either from the meta file or by even
	 * division.
	 */
	private long[] m_nStartPos;
	private long[] m_nCurrentPos;
	private long[] m_nEndPos;

	/**
	 * One thread per fragment, indexed like the position arrays; write_nPos takes live positions
	 * from these threads, not from the arrays.
	 */
	private FileFragmentDownloader[] fileSplitterFetch;
	private long nFileLength;
	/**
	 * True when positions were freshly computed, false when they were resumed from the meta file.
	 */
	private boolean m_bFirst = true; 
	private boolean m_bStop = false;
	/**
	 * Holds the entry details and fragment positions next to the partial file in the temp
	 * directory, so an interrupted download can resume.
	 */
	private File m_fileMeta;
	private DataOutputStream output;
	
    /** Server Info. */
    private ServerSetting m_serverInfo = null;

	private String m_strSignKey;
	private String m_strToken;

	/**
	 * Local path (not a URL) of the partial file in the temp directory; fragments write into it,
	 * and download() moves it to m_strFilePath when done.
	 */
	private String m_strFileDownloadUrl;
	/**
	 * Servlet names are appended directly to m_strServerUrl, so the server URL must already end
	 * with a path separator.
	 */
	private String m_strGetListServlet = "GetFileServlet";
	private String m_strGetFileHandlerServlet = "GetFileHandler";
	
	/**
	 * Constructor.
	 * 
	 * @param argServer Server URL.
	 * @param argLocalPath Local file path.
	 * @param argEntry Transfer file entry.
	 * @param downloaderObserver 下載資訊的觀察者
	 * @throws InvalidArgumentException 
	 * @throws IOException 
	 */
	public FileEntryDownloader(String argServer,
			                   String argLocalPath,
			                   String argTmpPath, 
							   TransferFileEntry argEntry, 
							   Observer downloaderObserver,
							   ServerSetting argServerInfo,
							   String argKey, String argToken) throws IOException, InvalidArgumentException {
		
    	// Every argument except argKey is checked here; argKey is passed on as given.
    	if (argServer == null || argServer.length() == 0) {
    		throw new InvalidArgumentException("Invalid Host.");
    	}
    	if (argLocalPath == null || argLocalPath.length() == 0) {
    		throw new InvalidArgumentException("Invalid Path.");
    	}
    	if (argTmpPath == null || argTmpPath.length() == 0) {
    		throw new InvalidArgumentException("Invalid Path.");
    	}
    	if (argEntry == null || downloaderObserver == null) {
    		throw new InvalidArgumentException("Invalid Argument.");
    	}
    	if (argToken == null || argToken.length() == 0) {
    		throw new InvalidArgumentException("invalid token");
    	}
    	if (argServerInfo == null) {
    		throw new InvalidArgumentException("Invalid Server Info.");
    	}

		m_transferEntry = argEntry;
		m_strServerUrl = argServer;
		m_strFilePath = argLocalPath;
		m_strMetaFilePath = argTmpPath;
		m_serverInfo = argServerInfo;

		m_strSignKey = argKey;
		m_strToken = argToken;

	    //建立下載資料暫存目錄
	    FileUtils.forceMkdir(new File(m_strFilePath));
	    // Both the target and temp directories are created up front, including missing parents;
	    // forceMkdir throws IOException if one cannot be created.
	    FileUtils.forceMkdir(new File(m_strMetaFilePath));
		    
		String sMetaFileUrl = m_strMetaFilePath + File.separator + m_transferEntry.getFileName() + ".meta";
		m_strFileDownloadUrl = m_strMetaFilePath + File.separator + m_transferEntry.getFileName();
		m_fileMeta = new File(sMetaFileUrl);

		File tmpBaseDir = new File(m_strMetaFilePath);
		// Both canonical paths must lie inside the temp directory, so a file name such as "../x",
		// which would place the partial or meta file elsewhere, is rejected.
		if (!isInsideDirectory(tmpBaseDir, new File(m_strFileDownloadUrl))
				|| !isInsideDirectory(tmpBaseDir, m_fileMeta)) {
			throw new InvalidArgumentException("Invalid File Name.");
		}

		//建立通知物件
		m_observable = new FileDownloadObservable(0.0f, m_transferEntry.getFileSize());
		// The observer is attached before any fragment thread exists, so it also sees the first
		// progress report.
		m_observable.addObserver(downloaderObserver);

		m_nStartPos  = new long[m_transferEntry.getSplitNum()];
		m_nEndPos    = new long[m_transferEntry.getSplitNum()];
		m_nCurrentPos = new long[m_transferEntry.getSplitNum()];
		fileSplitterFetch = new FileFragmentDownloader[m_transferEntry.getSplitNum()];

		// Resumes only when the meta file exists and reads fully; a missing or short file falls
		// through to a fresh split, and write_nPos then overwrites it.
		if (m_fileMeta.exists() && read_nPos()) {
			m_bFirst = false;
			for (int i = 0; i < m_transferEntry.getSplitNum(); i++) {
				// Each thread starts from its saved current position; getFileDownloadUrl yields
				// the same servlet URL as the fresh path below.
				fileSplitterFetch[i] = new FileFragmentDownloader(m_transferEntry, m_observable,
						getFileDownloadUrl(m_strToken, m_transferEntry.getFileID()), m_strFileDownloadUrl, m_nStartPos[i],
						m_nEndPos[i], m_nCurrentPos[i], i, m_serverInfo, m_strSignKey, m_strToken);
			}
		}
		else {
			
			m_bFirst = true;
			for (int i = 0; i < m_transferEntry.getSplitNum(); i++) {
				// Splits evenly with integer division: size 10 in 3 parts gives starts 0, 3 and 6.
				m_nStartPos[i] = i * (m_transferEntry.getFileSize() / m_transferEntry.getSplitNum());
				m_nCurrentPos[i] = m_nStartPos[i];
			}
			for (int i = 0; i < m_transferEntry.getSplitNum() - 1; i++) {
				// Each range ends where the next one starts, so the ranges cover the file without
				// overlap; in the example the first two ends are 3 and 6.
				m_nEndPos[i] = m_nStartPos[i+1];
			}
			// The last range ends at the file size and takes the remainder: 10 here, so the last
			// fragment is 4 bytes.
			m_nEndPos[m_nEndPos.length-1] = m_transferEntry.getFileSize();

			String strDownloadUrl = m_strServerUrl + m_strGetListServlet;
			for (int i = 0; i < m_transferEntry.getSplitNum(); i++) {
				fileSplitterFetch[i] = new FileFragmentDownloader(m_transferEntry, m_observable,
						strDownloadUrl, m_strFileDownloadUrl, m_nStartPos[i],
						m_nEndPos[i], m_nCurrentPos[i], i, m_serverInfo, m_strSignKey, m_strToken);
			}
			
			// Written at once, so a meta file exists even if download() fails early or is never
			// called.
			write_nPos();

		}
		
	}

	public void attachObserver(Observer argObserver) {
		m_observable.addObserver(argObserver);
	}

	/**
	 * Adds a separator to the base before the prefix test, so a sibling such as "/tmp/dl2" does
	 * not count as inside "/tmp/dl". Resolving canonical paths collapses ".." and links, and can
	 * throw IOException.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
    /**
     * Tells the server the file has arrived by posting fid and Handler to the handler servlet,
     * with the same sign-on headers, cookie, proxy and timeout as the fragment requests. A non-200
     * status or an I/O failure becomes TransferErrorException, and a body with the sign-on marker
     * becomes SignOnFailedException. Any other body is Base64-decoded.
     */
    private void sendDownloadComplete() throws TransferErrorException, SignOnFailedException {
    	
    	String sResponse = "";
    	String sDownloadCompleteReqUrl = m_strServerUrl + m_strGetFileHandlerServlet;


		FileTransferLogger.info("sendDownloadComplete() Start.", LOGGER_NAME);

		HttpClient client = new HttpClient();
		client.getParams().setParameter(HttpMethodParams.USER_AGENT, "Mozilla/4.0 (compatible; MSIE 6.0)");		

		//Set proxy setting
		if (m_serverInfo.getProxy() != null ) {
			client.getHostConfiguration().setProxy(m_serverInfo.getProxy().getHost(), m_serverInfo.getProxy().getPort());
			
			if (m_serverInfo.getProxy().isNeedAuth()) {
				client.getState().setProxyCredentials(AuthScope.ANY,
						new NTCredentials(m_serverInfo.getProxy().getUserName(), m_serverInfo.getProxy().getPasswd(), "", ""));
			}
		}
		
		PostMethod post = new PostMethod(sDownloadCompleteReqUrl);
		post.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		post.setRequestHeader("Cookie", m_serverInfo.getCookie());
		if (m_serverInfo.getTimeout() > 0) {
			post.getParams().setParameter("http.socket.timeout", new Integer(m_serverInfo.getTimeout()));
		}
		post.addRequestHeader(new Header("SignOnKey", m_strSignKey));
		post.addRequestHeader(new Header("SignOnToken", m_strToken));
		post.addRequestHeader(new Header("REQ_PATH", m_transferEntry.getFilePath()));
		post.addRequestHeader("Connection", "close");
		
		NameValuePair[] data = {
				new NameValuePair("fid", m_transferEntry.getFileID()),
				new NameValuePair("Handler", m_transferEntry.getEventHandlerClass())
				};
		FileTransferLogger.info("sendDownloadComplete():" + m_transferEntry.getFileID(), LOGGER_NAME);
		
		post.setRequestBody(data);
		try {
			int statusCode = client.executeMethod(post);
			if (statusCode != HttpStatus.SC_OK) {
				String response = post.getResponseBodyAsString();
				FileTransferLogger.error("sendDownloadComplete response:\n" + response, LOGGER_NAME);
				
				throw new TransferErrorException("Send request failed status code:" + statusCode);
			}
			
			byte[] responseBody = post.getResponseBody();
			String response = new String(responseBody, "UTF-8");
			FileTransferLogger.info("sendDownloadComplete response:\n" + response, LOGGER_NAME);

			// The server reports errors inside a 200 body, so the text is searched for marker
			// strings before decoding.
			if (response.lastIndexOf("SignOnVerificationFailed") >= 0) {
				throw new SignOnFailedException("Signon Error");
			}
			if (response.lastIndexOf("READ_FAILED") >= 0) {
				throw new TransferErrorException("Send request failed.");
			}
			
			Base64 base64Decoder = new Base64();
			sResponse = new String(base64Decoder.decode(responseBody), "UTF-8");
			
			
		} catch (HttpException httpexc) {
			httpexc.printStackTrace();
			FileTransferLogger.error("sendDownloadComplete failed(" + httpexc.getStackTrace() + ")", LOGGER_NAME);
			throw new TransferErrorException("Send request failed.");
			
		} catch (IOException ioexc) {
			ioexc.printStackTrace();
			FileTransferLogger.error("sendDownloadComplete failed(" + ioexc.getStackTrace() + ")", LOGGER_NAME);
			throw new TransferErrorException("Send request failed.");
			
		} finally {
			// Runs on every path, including the exceptions thrown above, so the connection is
			// released either way.
			post.releaseConnection();
		}

		FileTransferLogger.info("sendDownloadComplete() End.", LOGGER_NAME);

	}
    
	/**
	 * download file
	 * @throws TransferErrorException 
	 */
	public void download() throws TransferErrorException
	{
		// Blocks the caller until every fragment reports done, or until one reports an error. It
		// then finishes the transfer on both sides.
		try
		{
			// 啟動分段下載線程
			for (int i = 0; i<m_nStartPos.length; i++) {
				// Threads are started only here; a second call to download() would make
				// Thread.start throw IllegalThreadStateException.
				fileSplitterFetch[i].start();
			}

			boolean breakWhile = false;
			while (!m_bStop)
			{
				// Positions are saved before each sleep, so on resume at most about two seconds of
				// fetched bytes are fetched again.
				write_nPos();
				Thread.sleep(2000);
				breakWhile = true;
				//every thread is over,end while
				for (int i = 0; i < m_nStartPos.length; i++)
				{
					// isDownOver throws TransferErrorException when a fragment hit a server,
					// request-limit or sign-on error. That ends download() with the exception,
					// skips the cleanup below and leaves the meta file for a later resume.
					if (!fileSplitterFetch[i].isDownOver())
					{
						breakWhile = false;
						break;
					}
				}
				if (breakWhile) {
					break;
				}

			}
			
			//notify server
			try {
				// Only a sign-on failure is logged and tolerated here; any other
				// TransferErrorException from the notification propagates before the file is
				// moved.
				sendDownloadComplete();
			} catch (SignOnFailedException e) {
				e.printStackTrace();
				FileTransferLogger.error("Download complete (SignOnFailedException)", LOGGER_NAME);
			}
			
			FileTransferLogger.info("Download " + m_transferEntry.getFileName() + " finished！", LOGGER_NAME);
			
			if ( null != m_fileMeta) {
				// The meta file is deleted before the partial file is moved into m_strFilePath
				// (created if missing), so a failed move leaves no resume data.
				FileUtils.forceDelete(m_fileMeta);
			}
			//move file to file path
			FileUtils.moveFileToDirectory(new File(m_strFileDownloadUrl), new File(m_strFilePath), true);
			
			//clear cache dir
		    File tmpDir = new File(m_strMetaFilePath);
			// The temp directory is removed only when no files remain in it or in its
			// subdirectories.
			Collection<File> fileCollect = FileUtils.listFiles(tmpDir, null, true);
			if (fileCollect.size() == 0) {
				FileUtils.forceDelete(tmpDir);
			}
			
			//notify ui
			m_observable.notifyComplete();

			FileTransferLogger.info("Download " + m_transferEntry.getFileName() + " job completed！", LOGGER_NAME);
				
		}catch (IOException e){
			e.printStackTrace();
			FileTransferLogger.error("Download exception :" + e.getMessage(), LOGGER_NAME);
			throw new TransferErrorException("Download exception :" + e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
			FileTransferLogger.error("Download exception :" + e.getMessage(), LOGGER_NAME);
		}
	}

    /**
     * Both arguments are ignored; the result is the same list servlet URL used for fresh
     * downloads.
     */
    public String getFileDownloadUrl(String sToken, String sFileID)
	{
		String strUrl = m_strServerUrl + m_strGetListServlet;
		return strUrl;
	}

	/**
	 * Rewrites the meta file from scratch: entry id, path, name, handler class, size, hash and
	 * checksum, then the fragment count and one start, end, current triple per fragment taken from
	 * the live threads. Errors are logged, not thrown.
	 */
	private void write_nPos()
	{
		try
		{
			output = new DataOutputStream(new FileOutputStream(m_fileMeta));
			output.writeUTF(m_transferEntry.getFileID());
			output.writeUTF(m_transferEntry.getFilePath());
			output.writeUTF(m_transferEntry.getFileName());
			if (m_transferEntry.getEventHandlerClass() != null) {
				output.writeUTF(m_transferEntry.getEventHandlerClass());
			}
			else {
				// writeUTF cannot take null, so a placeholder keeps the field count fixed for
				// read_nPos.
				output.writeUTF("");
			}
			output.writeLong(m_transferEntry.getFileSize());
			output.writeUTF(m_transferEntry.getHash());
			output.writeLong(m_transferEntry.getCheckSum());
			
			output.writeInt(m_nStartPos.length);
			for (int i = 0; i < m_nStartPos.length; i++)
			{
				output.writeLong(fileSplitterFetch[i].getStartPos());
				output.writeLong(fileSplitterFetch[i].getEndPos());
				output.writeLong(fileSplitterFetch[i].getCurrentPos());
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			FileTransferLogger.error("write_nPos failed:" + e.getMessage(), LOGGER_NAME);
		}
		finally{
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
				FileTransferLogger.error("close failed:" + e.getMessage(), LOGGER_NAME);
			}
		}

	}
	
	/**
	 * Reads the meta file in the order write_nPos wrote it, skipping the seven header fields and
	 * filling the three position arrays. It returns false if the file is short or unreadable,
	 * which makes the constructor compute a fresh split.
	 */
	private boolean read_nPos() 
	{
		DataInputStream input = null;
		try
		{
			input = new DataInputStream(new FileInputStream(m_fileMeta));
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readLong();
			input.readUTF();
			input.readLong();

			int nSplitNum = input.readInt();
			for (int i = 0; i < m_nStartPos.length; i++) {
				m_nStartPos[i] = input.readLong();
				m_nEndPos[i] = input.readLong();
				m_nCurrentPos[i] = input.readLong();
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			FileTransferLogger.error("read_nPos failed:" + e.getMessage(), LOGGER_NAME);
			return false;
		}
		finally
		{
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
				FileTransferLogger.error("close failed:" + e.getMessage(), LOGGER_NAME);
			}
		}

	}

	/**
	 * @return 取得 Transfer Entry.
	 */
	public TransferFileEntry getTransferEntry() {
		return m_transferEntry;
	}



}
