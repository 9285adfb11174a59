package gov.zalvevel.geps.common.ccf.upload.client;

import gov.zalvevel.geps.common.ccf.ServerSetting;
import gov.zalvevel.geps.common.ccf.TransferFileEntry;
import gov.zalvevel.geps.common.ccf.core.ConfigDefaultValue;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;
import gov.zalvevel.geps.common.ccf.exception.TransferErrorException;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.input.BoundedInputStream;
import org.dom4j.Node;

/**
 * This class is aim to use multiple threads to upload file fragment.
 * 
 */
public class FileFragmentUploader extends Thread {
	private String LOGGER_NAME = getClass().getName();
	//Sequence number of the file which to be uploaded.
	private int m_iSeq;
	
	//Upload Servlet.
	private String m_strURL;
	
	//Parameter of the file fragment.
	private long m_nStartPos,m_nCurrentPos, m_nEndPos;
	
	//Directory.
	private String m_strDir = "";
	
	//Indication which is used to judge whether the fragment is
	//uplaoded successfully.
	private boolean m_bUploadOver = false;
	
	//Observable which records transfer progress.
	private FileUploadObservable m_progressObservable;

	//File which to be uploaded.
	private File m_fileUploadEntry  = null;
	
	//Server setting.
	private ServerSetting m_serverInfo = null;
	
	//TransferFileEntry.
	private TransferFileEntry m_transferEntry = null;
	
	//If transfer some exception, set this flag to be true.
	private boolean m_bTransferError = false;
	
	//If need signon in again, set this flag to be true.
	private boolean m_bSigVerifyFailed = false;
	
	//The node used to record the upload info.
	private Node m_NodeUploadEntry = null;
	
	//The buffer size to read data from input stream.
	private static  int m_iReadBlockSize = ConfigDefaultValue.UploadReadBlockSize;
	
	//Web sign on relative.
	private String m_strSignKey;
	private String m_strToken;

	/**
	 * nStart, nCurrent and nEnd are byte offsets in the whole file, and nCurrent is where this run
	 * resumes. seqid must be 1 or more. argKey is not validated.
	 */
	public FileFragmentUploader(String argDir, Node uploadNode,
			TransferFileEntry argEntry, FileUploadObservable observable, 
			String sURL, String sName, long nStart, long nEnd, 
			long nCurrent, int seqid, File uploadFile, ServerSetting argServerInfo,
			String argKey, String argToken) throws IOException, InvalidArgumentException {
		
		if ((argDir == null) || (argDir.length() == 0))
			throw new InvalidArgumentException("Invalid directory");
		if (argEntry == null)
			throw new InvalidArgumentException("Invalid Transfer Entry");
		if ((sURL == null) || (sURL.length() == 0))
			throw new InvalidArgumentException("Invalid URL(" + sURL + ").");
		if ((sName == null) || (sName.length() == 0))
			throw new InvalidArgumentException("Invalid File(" + sURL + ").");
		if(argServerInfo == null)
			throw new InvalidArgumentException("Invalid Server Info.");
		if(observable == null)
			throw new InvalidArgumentException("Invalid observer.");
		if (uploadNode == null)
			throw new InvalidArgumentException("Invalid Node.");
		if (uploadFile == null)
			throw new InvalidArgumentException("Invalid File.");
		if ((argToken == null) || (argToken.length()==0))
			throw new InvalidArgumentException("invalid token");
		if (seqid <= 0)
			throw new InvalidArgumentException("Invalid sequence id.");
		
		m_strDir = argDir;
		m_NodeUploadEntry = uploadNode;
		m_transferEntry = argEntry;
		m_serverInfo = argServerInfo;
		m_strSignKey = argKey;
		m_strToken  = argToken;
		
		//Store the upload url.
		m_strURL = sURL;
		
		//The start, current and end position of the fragment.
		m_nStartPos = nStart;
		m_nEndPos = nEnd;
		m_nCurrentPos = nCurrent;
		
		//The sequence number of the fragment which to be uploaded.
		m_iSeq = seqid;
		
		//The file entry to be uploaded.
		m_fileUploadEntry = uploadFile;
		
		//Observable used to record the transfer.
		m_progressObservable = observable;
		
		m_bTransferError = false;
	}
	
	/**
	 * Upload the file fragment to the server.
	 */
	
	public void run() {
		
		//Construct the http client to send the upload request.
		HttpClient httpClient = new HttpClient();
		httpClient.getParams().setParameter(HttpMethodParams.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 6.0)");
		if(m_serverInfo.getProxy()!=null){
			httpClient.getHostConfiguration().setProxy(m_serverInfo.getProxy().getHost(),
												  m_serverInfo.getProxy().getPort());
			if(m_serverInfo.getProxy().isNeedAuth())
				httpClient.getState().setProxyCredentials(AuthScope.ANY,
					new NTCredentials(m_serverInfo.getProxy().getUserName(),m_serverInfo.getProxy().getPasswd(),"",""));
		}
		
		FileTransferLogger.debug("UploadFile url:" + m_strURL + ", length:" + 
				(m_nEndPos- m_nCurrentPos) + ",m_nCurrent:" + m_nCurrentPos + ",m_nEndPos:" + m_nEndPos, LOGGER_NAME);
		
		//Construct the method to send the upload http request.
		PostMethod postMethod = new PostMethod(m_strURL);
		// Sends proxy credentials up front. The request body is a stream that is not repeatable,
		// so it could not be sent again after a 407 challenge.
		if (m_serverInfo.getProxy() != null && m_serverInfo.getProxy().isNeedAuth())
			postMethod.getProxyAuthState().setPreemptive();
		postMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		postMethod.setRequestHeader("Cookie", m_serverInfo.getCookie());
		if (m_serverInfo.getTimeout() > 0) 
			postMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(m_serverInfo.getTimeout()));

		postMethod.addRequestHeader(new Header("SignOnKey", m_strSignKey));
    	postMethod.addRequestHeader(new Header("SignOnToken", m_strToken));
    	postMethod.addRequestHeader(new Header("REQ_PATH",m_strDir));
		postMethod.addRequestHeader(new Header("UID",m_transferEntry.getFileID()));
		// Seq is the 1-based session number, which lets the server place this range.
		postMethod.addRequestHeader(new Header("Seq",m_iSeq + ""));
		postMethod.addRequestHeader("Connection", "close");
		//Set request header.
		postMethod.addRequestHeader("Content-Type","application/octet-stream; charset=UTF-8");
		
		FileInputStream reqInputStream = null;
		try {
			//Open the file to be uploaded for reading.
			reqInputStream = new FileInputStream(m_fileUploadEntry);

			//Set the start position of the file fragment which to be transferred.
			if (m_nCurrentPos > 0)
				reqInputStream.skip(m_nCurrentPos);
			// The bounded stream and the declared length are both end - current, so the body stops
			// at the fragment end rather than at the end of the file.
			RequestEntity reqEntity = new InputStreamRequestEntity(new BoundedInputStream(reqInputStream, m_nEndPos - m_nCurrentPos), m_nEndPos - m_nCurrentPos);
			
			FileTransferLogger.debug("Upload seq: " + m_iSeq + ", Fragement start :" + m_nStartPos + 
					", current:" + m_nCurrentPos + ", end:" + m_nEndPos, LOGGER_NAME);
			//Add the RequestEntity implementation to monitor the data transfer.
			postMethod.setRequestEntity(new MonitorRequestEntity(reqEntity, m_progressObservable, m_nStartPos, m_nCurrentPos, m_nEndPos));
			
			httpClient.setHostConfiguration(httpClient.getHostConfiguration());
			
			//Get response.
			int statusCode = httpClient.executeMethod(postMethod);
			
			if (statusCode == HttpStatus.SC_OK) {
				String response = postMethod.getResponseBodyAsString();
				FileTransferLogger.info("FileFragmentUploader statusCode:" + statusCode + ", response:" + response, LOGGER_NAME);
				// A 200 reply carrying none of these markers leaves every flag false, so
				// isUploadOver keeps returning false for this fragment.
				if(response.lastIndexOf("UploadCompleted")>=0) 
    				m_bUploadOver = true;
    			else if(response.lastIndexOf("SignOnVerificationFailed")>=0)
    				m_bSigVerifyFailed = true;
				else if(response.lastIndexOf("WRITE_FAILED") >= 0)
				{
					m_bTransferError = true;
					FileTransferLogger.error("FileFragmentUploader response:\n" + response, LOGGER_NAME);
				}
			} else {
				String response = postMethod.getResponseBodyAsString();
				FileTransferLogger.error("FileFragmentUploader statusCode:" + statusCode + ", response:" + response, LOGGER_NAME);
				m_bTransferError = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			FileTransferLogger.error("construct file part exception(seq:" + m_iSeq + ") :" + 
				m_fileUploadEntry.getName() + ")" + e.getMessage(), LOGGER_NAME);			
			m_bTransferError = true;
		} finally {
			postMethod.releaseConnection();
			if (reqInputStream != null) {
				try {
					reqInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Get uploading operation relative function.
	 * 
	 * @return
	 * @throws TransferErrorException 
	 */
	public boolean isUploadOver() throws TransferErrorException {
		if (m_bTransferError && !m_bUploadOver)
		{	
			throw new TransferErrorException("Please try later(" + m_fileUploadEntry.getName() + ")");
		}
		if (m_bSigVerifyFailed)
			throw new TransferErrorException("Signon Error(" + m_fileUploadEntry.getName() + ")");
		return m_bUploadOver;
	}
}
