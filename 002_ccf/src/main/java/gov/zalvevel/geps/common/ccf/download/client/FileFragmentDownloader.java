/*
 * Runs as a thread that downloads one byte range of a file into the shared partial file. run()
 * posts to the download URL with a Range header that starts at the current position. It writes the
 * response through a SmartFileWriter, caps writes at the range end, and reports each written block
 * to the shared FileDownloadObservable. Errors are recorded in volatile flags instead of thrown;
 * the owner learns of them by polling isDownOver(), which turns a set flag into a
 * TransferErrorException.
 */
package gov.zalvevel.geps.common.ccf.download.client;

import gov.zalvevel.geps.common.ccf.ServerSetting;
import gov.zalvevel.geps.common.ccf.TransferFileEntry;
import gov.zalvevel.geps.common.ccf.core.ConfigDefaultValue;
import gov.zalvevel.geps.common.ccf.core.SmartFileWriter;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;
import gov.zalvevel.geps.common.ccf.exception.TransferErrorException;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.io.IOException;
import java.io.InputStream;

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

/**
 * Thread that downloads one fragment (byte range) of a file entry.
 * 
 */
public class FileFragmentDownloader extends Thread  {

    /** Logger def. */
    private String LOGGER_NAME = getClass().getName();

	/** The download URL. */
	private String m_strURL;

	/** The download file start position. */
	private long m_nStartPos;

	/** The download file current position. */
	private long m_nCurrentPos;

	/** The download file end position. */
	private long m_nEndPos;

	/** The thread ID. */
	private int nThreadID;

	/** check status of download thread. */
	private volatile boolean m_bDownOver = false;

	/** check status of user want to terminate thread. */
	private volatile boolean bStop = false;

	/** File writer. */
	private SmartFileWriter m_fileWriter = null;

	/** Progress/Complete observer. */
	private FileDownloadObservable m_progressObservable;
	
    /** Server Info. */
    private ServerSetting m_serverInfo = null;
    
    /** Meta data */
    private TransferFileEntry m_transferEntry = null;

    /** Transfer Error */
    private volatile boolean m_bTransferError = false;
    
    /** Sign on verification failed */
    private volatile boolean m_bSigVerifyFailed = false;

    /** Request Error */
    private volatile boolean m_bRequestError = false;

    /** read block size */
    private static int m_iReadBlockSize = ConfigDefaultValue.DownloadReadBlockSize;

	private String m_strSignKey;
	private String m_strToken;

	/**
	 * Constructor.
	 * 
	 * @param argEntry Transfer file entry.
	 * @param observable observer
	 * @param sURL Server URL.
	 * @param sName Local file path.
	 * @param nStart Start position.
	 * @param nEnd End position.
	 * @param nCurrent Current position.
	 * @param id Thread id.
	 * @param argServerInfo Server Info.
	 * @param argToken 
	 * @throws IOException 
	 * @throws InvalidArgumentException 
	 */
	public FileFragmentDownloader(TransferFileEntry argEntry, FileDownloadObservable observable, String sURL, String sName,
			long nStart, long nEnd, long nCurrent, int id, ServerSetting argServerInfo, String argKey, String argToken)
		throws IOException, InvalidArgumentException {
    	if (argEntry == null) {
    		throw new InvalidArgumentException("Invalid Transfer Entry");
    	}
    	if (sURL == null || sURL.length() == 0) {
    		throw new InvalidArgumentException("Invalid URL(" + sURL + ").");
    	}
    	if (argServerInfo == null) {
    		throw new InvalidArgumentException("Invalid Server Info.");
    	}
    	if (sName == null || sName.length() == 0) {
    		throw new InvalidArgumentException("Invalid File(" + sURL + ").");
    	}
    	if (observable == null) {
    		throw new InvalidArgumentException("Invalid observer.");
    	}
    	
    	m_transferEntry = argEntry;
    	m_serverInfo = argServerInfo; 
    	m_strURL = sURL;
		m_nStartPos = nStart;
		m_nEndPos = nEnd;
		m_nCurrentPos = nCurrent;
		nThreadID = id;
		
		// The writer is created with the current offset, so a resumed fragment continues from its
		// saved progress.
		m_fileWriter = new SmartFileWriter(sName, m_nCurrentPos);
		m_progressObservable = observable;
		m_bTransferError = false;
		m_bRequestError = false;
		
		m_strSignKey = argKey;
		m_strToken = argToken;
	}

    /**
	 * download part of file
	 */
	@Override
	public void run()
	{
		// Each request asks for bytes from the current position onward. The inner loop writes
		// until the stream ends, the range end is reached or a stop is requested, and the outer
		// loop sends a new request if the stream ended early. Errors set a flag and return, and
		// finally closes the writer and releases the connection on every exit.
		HttpClient client = new HttpClient();
		client.getParams().setParameter(HttpMethodParams.USER_AGENT, "Mozilla/4.0 (compatible; MSIE 6.0)");		

		PostMethod postMethod = null;
				
		//Set proxy setting
		if (m_serverInfo.getProxy() != null ) {
			client.getHostConfiguration().setProxy(m_serverInfo.getProxy().getHost(), m_serverInfo.getProxy().getPort());
			
			if (m_serverInfo.getProxy().isNeedAuth()) {
				client.getState().setProxyCredentials(AuthScope.ANY,
						new NTCredentials(m_serverInfo.getProxy().getUserName(), m_serverInfo.getProxy().getPasswd(), "", ""));
			}
		}
		
		postMethod = new PostMethod(m_strURL);
		postMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		postMethod.setRequestHeader("Cookie", m_serverInfo.getCookie());
		if (m_serverInfo.getTimeout() > 0) {
			postMethod.getParams().setParameter("http.socket.timeout", new Integer(m_serverInfo.getTimeout()));
		}
		postMethod.addRequestHeader(new Header("SignOnKey", m_strSignKey));
		postMethod.addRequestHeader(new Header("SignOnToken", m_strToken));
		postMethod.addRequestHeader(new Header("REQ_PATH", m_transferEntry.getFilePath()));
		postMethod.addRequestHeader("Connection", "close");
		
		FileTransferLogger.debug("Ger file url:" + m_strURL, LOGGER_NAME);
		try{
			// On resume this reports the bytes fetched by earlier runs: start 3000 and current
			// 3500 add 500, so the total percentage picks up where it left off.
			m_progressObservable.addProgress(m_nCurrentPos - m_nStartPos);
			// A fragment that is already complete is marked done without sending any request.
			m_bDownOver = m_nCurrentPos >= m_nEndPos;

			while (m_nCurrentPos < m_nEndPos && !bStop)
			{
				// The range is open-ended, so the server may send past this fragment's end; the
				// write below trims the excess.
				String sProperty = "bytes=" + m_nCurrentPos + "-";
				postMethod.setRequestHeader(new Header("RANGE", sProperty));
				NameValuePair[] data = {new NameValuePair("fid", m_transferEntry.getFileID()),
						new NameValuePair("Handler", m_transferEntry.getEventHandlerClass())};
				postMethod.setRequestBody(data);
				int statusCode = client.executeMethod(postMethod);
				if (statusCode == HttpStatus.SC_OK) {
					InputStream input = postMethod.getResponseBodyAsStream();
					int nRead = 0;
					byte[] b = new byte[m_iReadBlockSize];
					
					while ((nRead = input.read(b, 0, m_iReadBlockSize)) > 0 && m_nCurrentPos < m_nEndPos && !bStop)
					{
	    				// Each block is also decoded as text and scanned for server error markers,
	    				// since these arrive in a 200 response.
	    				String strRead = new String(b, 0, nRead, "UTF-8");
	    				if ( strRead.lastIndexOf("SignOnVerificationFailed") >= 0) {
	    					m_bSigVerifyFailed = true;
	    					return;
	    				}
	    				if ( strRead.lastIndexOf("PCC_UPLOAD_READ_FAILED") >= 0) {
	    					m_bTransferError = true;
	    					return;
	    				}
	    				if ( strRead.lastIndexOf("PCC_TOO_MUCH_REQUEST") >= 0) {
	    					m_bRequestError = true;
	    					return;
	    				}
	    				// Writes at most the bytes left in the range: with current 90, end 100 and
	    				// a 64-byte read, only 10 are written and counted. The writer's return
	    				// value, not the read count, advances the position.
	    				nRead = m_fileWriter.write(b, 0, (int) Math.min(nRead, m_nEndPos - m_nCurrentPos));
						m_nCurrentPos += nRead;
						m_progressObservable.addProgress(nRead);
					}	
					// Done only if the range is covered; otherwise the outer loop sends another
					// request from the new position.
					m_bDownOver = m_nCurrentPos >= m_nEndPos;
				}
				else{
					String response = postMethod.getResponseBodyAsString();
					FileTransferLogger.error("FileFragmentDownload statusCode:" + statusCode + ", response:" + response, LOGGER_NAME);
					// Any status other than 200 counts as a transfer error, which isDownOver turns
					// into an exception for the polling thread.
					m_bTransferError = true;
					return;
				}
			}
		}
		catch (HttpException e)
		{
			e.printStackTrace();
			FileTransferLogger.error("FileFragmentDownloader failed1:" + e.getMessage(), LOGGER_NAME);
			m_bTransferError = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			FileTransferLogger.error("FileFragmentDownloader failed2:" + e.getMessage(), LOGGER_NAME);
			m_bTransferError = true;
		}
		
		finally{
			// Closed on every exit, including the early returns on error markers.
			if (m_fileWriter != null) {
				m_fileWriter.close();
			}
			if ( postMethod != null) {
				postMethod.releaseConnection();
			}
		}

	}

	/**
	 * stop splitter download
	 */
	public void splitterStop()
	{
		// Checked between blocks and between requests, so the thread finishes the block in hand
		// before it exits.
		bStop = true;
	}

	/**
	 * get start position
	 */
	public long getStartPos()
	{
		return m_nStartPos;
	}

	/**
	 * get current position
	 */
	public long getCurrentPos()
	{
		return m_nCurrentPos;
	}

	/**
	 * get end position
	 */
	public long getEndPos()
	{
		return m_nEndPos;
	}

	/**
	 * check download thread isover
	 * @throws TransferErrorException 
	 */
	public boolean isDownOver() throws TransferErrorException
	{
		// Error flags take priority over completion, and each maps to its own message: retry
		// later, the request limit (asking to retry after five minutes), or a sign-on error.
		if (m_bTransferError) {
			throw new TransferErrorException("Please try later.");
		}
		if (m_bRequestError) {
			throw new TransferErrorException("連線數已達上限，請五分鐘後再重試.");
		}
		if (m_bSigVerifyFailed) {
			throw new TransferErrorException("Signon Error");
		}
		return m_bDownOver;
	}
	
	public SmartFileWriter getFileWriter() {
		return m_fileWriter;
	}

	public FileDownloadObservable getProgressObserable() {
		return m_progressObservable;
	}

    
}
