package gov.zalvevel.geps.common.ccf.upload.client;

import gov.zalvevel.geps.common.ccf.ServerSetting;
import gov.zalvevel.geps.common.ccf.TransferFileEntry;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;
import gov.zalvevel.geps.common.ccf.exception.SignOnFailedException;
import gov.zalvevel.geps.common.ccf.exception.TransferErrorException;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Observer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.dom4j.Node;

/**
 * Upload file of a transfer-file-entry to the server via multiple-threads.
 * Just use one upload entry.
 * 
 *
 */
public class FileEntryUploader extends Thread{
	private String LOGGER_NAME = getClass().getName();
	
	//page URL where a single file would be sent.
	private String m_strServerUrl;
	private String m_strFilePath;
	
	//The file entry which to be uploaded.
	private TransferFileEntry m_transferEntry = null;
	
	//observer implementation to monitor the upload action.
	private FileUploadObservable m_observable = null;
	
	//Node of archive.xml for upload process
	private Node m_NodeUploadEntry = null;
	
	//Thread to upload a single file fragment.
	private long[] nStartPos, nEndPos;
	private FileFragmentUploader[] m_fileSplitterFetch;
	private long nFileLength;
	private boolean bFirst = true;
	private boolean m_bStop = false;
	private DataOutputStream output;
	private int m_splitNum;
	private String m_strDir;
	
	private MonitorRequestEntity m_reqEntity = null;
	
	//Web service relative.
	private String m_strSignKey;
	private String m_strToken;
	
	//The file which to be uploaded.
	private File m_fileUploadEntry = null;
	
	//Server information.
	private ServerSetting m_serverInfo;
	
	//URL of servlet for uploading file.
	private String m_strUploadFileServlet = "UploadFileHandlerServlet";
	//URL of servlet for handling upload completed request..
	private String m_strUploadHandlerServlet = "UploadStateServlet";
	
	/**
	 * argFileUrl is a local file path and the file must exist. argKey is not checked. Builds one
	 * FileFragmentUploader per Range/Session entry, with seq numbers 1..Split, but does not start
	 * them.
	 */
	public FileEntryUploader(String argFileUrl, String argDir, Node argNodeUploadEntry,
			String argServer, TransferFileEntry argEntry, 
			ServerSetting argServerInfo, Observer uploadObserver,
			String argKey, String argToken) 
	throws InvalidArgumentException{
		if ((argDir == null) || (argDir.length() == 0))
			throw new InvalidArgumentException("Invalid upload id.");
		if (argNodeUploadEntry == null)
			throw new InvalidArgumentException("Invalid upload id.");
		if ((argServer == null) || (argServer.length() == 0))
			throw new InvalidArgumentException("Invalid Host.");
		if ((argEntry == null) || (uploadObserver == null))
			throw new InvalidArgumentException("Invalid Argument.");
		if ((argToken == null) || (argToken.length()==0))
			throw new InvalidArgumentException("invalid token");
		if (argServerInfo == null)
			throw new InvalidArgumentException("Invalid Server Info.");
		m_fileUploadEntry = new File(argFileUrl);
		if ((m_fileUploadEntry == null) || (!m_fileUploadEntry.exists()))
			throw new InvalidArgumentException("Invalid file entry.");
		m_strDir = argDir;
		m_NodeUploadEntry = argNodeUploadEntry;
		
		m_strSignKey     = argKey;
		m_strToken       = argToken;
		//Retrieve the relative attributes of the node corresponding to
		//upload file, the name and the split num.
		String sFileName = m_NodeUploadEntry.selectSingleNode("Name").getText();
		Number numSplit = m_NodeUploadEntry.numberValueOf("Split");
		m_splitNum = numSplit.intValue();
		// Split must be at least 1. For a Split of n, the node needs Range/Session entries with
		// seq 1 through n.
		if (m_splitNum <= 0)
			throw new InvalidArgumentException("Invalid split num.");
		
		//Store the transfer file entry of the upload file.
		m_transferEntry = argEntry;
		
		//Store the upload server location and the server settings.
		m_strServerUrl = argServer;
		m_serverInfo = argServerInfo;
		
		//Notify the progress of the transfer file entry.
		m_observable = new FileUploadObservable(0, m_fileUploadEntry.length());
		m_observable.addObserver(uploadObserver);

		// The servlet name is appended as is, so argServer must end with "/".
		String sUploadReqUrl = m_strServerUrl + m_strUploadFileServlet;
		
		m_fileSplitterFetch = new FileFragmentUploader[m_splitNum];
		for (int index = 0; index < m_splitNum; ++index)
		{
			//Retrieve the start, end and current position of the fragment
			//which to be uploaded from the node corresponding to the upload file.
			String strQueryStr = "Range/Session[@seq='" + (index + 1) + "']/";
			Number numStartPos = m_NodeUploadEntry.numberValueOf(strQueryStr + "@start");
			Number numEndPos = m_NodeUploadEntry.numberValueOf(strQueryStr + "@end");
			Number numCurrentPos = m_NodeUploadEntry.numberValueOf(strQueryStr + "@current");
			
			try{
				//Create multiple-fragment-threads for file uploading.
				m_fileSplitterFetch[index] = new FileFragmentUploader(m_strDir, m_NodeUploadEntry,
						m_transferEntry, m_observable, sUploadReqUrl, sFileName, 
		    			numStartPos.longValue(), numEndPos.longValue(), numCurrentPos.longValue(), 
		    			index + 1, m_fileUploadEntry, m_serverInfo, m_strSignKey, argToken);
				FileTransferLogger.debug("Upload fragment(" + index + "):" + numStartPos.longValue() + 
						", " + numEndPos.longValue() + "," + numCurrentPos.longValue(), LOGGER_NAME);
			}
			catch(IOException e){
				e.printStackTrace();
				throw new InvalidArgumentException("Invalid argument :" + e.getMessage());
			}
		}
	}
	
	public void attachObserver(Observer argObserver)
	{
		m_observable.addObserver(argObserver);
	}
	
	/***
	 * Upload file of a transfer entry to the server in multiple threads mode.
	 * @throws TransferErrorException 
	 */
	public void upload(boolean bMd5Verify) throws TransferErrorException
	{
		boolean bNeedUpload = false;
		for (int index = 0; index < m_splitNum; ++ index)
		{
			m_fileSplitterFetch[index].start();
			bNeedUpload = true;
		}
        		
		boolean breakWhile = false;
		boolean transferException = false;
		
		//Execute uploading operation.
		while(!m_bStop)
		{
			//Check whether any fragment reports the upload as completed.
			breakWhile = false;
			for (int i = 0; i < m_splitNum; ++i)
			{
				// isUploadOver throws TransferErrorException when a fragment saw an error or a
				// sign-on failure. That exception ends upload at once, and the other fragment
				// threads are not stopped here.
				if(m_fileSplitterFetch[i].isUploadOver()){
					breakWhile = true;
					break;
				}
			}			
			
			//If the upload has been reported as completed,
			//the upload process can be terminated.
			if(breakWhile)
				break;
			
			//If transfer fail, upload process can be stopped as well.
			if (transferException)
				throw new TransferErrorException("Transfer failed.");
			
			//Sleep 2s, and then check the fragments again.
			try {
				Thread.sleep(2000);			 
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new TransferErrorException("Upload interrupted.");
			}
		}
		
		try
		{
			//File uploading operation finished.
			//Send request to sever to notify the upload has been done.
			//And wait for the server response.
			sendUploadComplete(bMd5Verify);
		}
		catch (SignOnFailedException e)
		{
			e.printStackTrace();
			throw new TransferErrorException("Transfer completing failed.");
		}
		// Runs only after the server accepted the completion request. It forces progress to the
		// total size.
		m_observable.notifyComplete();
		FileTransferLogger.info("Upload " + m_transferEntry.getFileName() + " finished！", LOGGER_NAME);
	}
	
	/***
	 * Send a request to server to notify the upload process completed.
	 */
	private void sendUploadComplete(boolean bMd5Verify) throws TransferErrorException, SignOnFailedException
	{
		String sResponse = "";
		String sUploadCompleteReqUrl = m_strServerUrl + m_strUploadHandlerServlet;
    	
		FileTransferLogger.info("sendUploadComplete() Start.", LOGGER_NAME);
    	
		HttpClient client = new HttpClient();
		client.getParams().setParameter(HttpMethodParams.USER_AGENT,
				"Mozilla/4.0 (compatible; MSIE 6.0)");
		if(m_serverInfo.getProxy()!=null){
			client.getHostConfiguration().setProxy(m_serverInfo.getProxy().getHost(),
					m_serverInfo.getProxy().getPort());
			if(m_serverInfo.getProxy().isNeedAuth())
				client.getState().setProxyCredentials(AuthScope.ANY,
					new NTCredentials(m_serverInfo.getProxy().getUserName(),m_serverInfo.getProxy().getPasswd(),"",""));
		}
		
		PostMethod post = new PostMethod(sUploadCompleteReqUrl);
		post.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// Reuses the session cookie from the server settings rather than any cookie kept by this
		// new client.
		post.setRequestHeader("Cookie", m_serverInfo.getCookie());
		// A timeout of zero or less leaves the library's default socket timeout in place.
		if (m_serverInfo.getTimeout() > 0) 
			post.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(m_serverInfo.getTimeout()));

    	 post.addRequestHeader(new Header("SignOnKey", m_strSignKey));
    	 post.addRequestHeader(new Header("SignOnToken", m_strToken));
    	 post.addRequestHeader(new Header("REQ_PATH",m_strDir));
    	 
    	 if (bMd5Verify)
    		 post.addRequestHeader(new Header("MD5_VERIFY","true"));
    	 // Asks for no keep-alive, so every request opens its own connection.
    	 post.addRequestHeader("Connection","close");
    	 post.addRequestHeader(new Header("UID",m_transferEntry.getFileID()));
    	 try{	
    		int statusCode = client.executeMethod(post);  	
    		// A non-200 status is logged together with its body before it becomes
    		// TransferErrorException.
    		if (statusCode != HttpStatus.SC_OK) {
    			String response = post.getResponseBodyAsString();
    			FileTransferLogger.error("sendUploadComplete response:\n" + response, LOGGER_NAME);
    			throw new TransferErrorException("Upload completing failed status code:" + statusCode);
    		}

    		byte[] responseBody = post.getResponseBody();
    		String response = new String(responseBody, "UTF-8");
    		FileTransferLogger.info("sendUploadComplete response:\n"+response, LOGGER_NAME);
    		// A 200 reply can still report failure. These markers are matched anywhere in the
    		// UTF-8 body.
    		if(response.lastIndexOf("SignOnVerificationFailed")>=0) 
    			throw new SignOnFailedException("Signon Error");
    		if (response.lastIndexOf("READ_FAILED")>=0)
    			throw new TransferErrorException("Upload completing failed.");
    	} catch (HttpException httpexc) {
    		httpexc.printStackTrace();
    		FileTransferLogger.error("sendUploadComplete failed(" + httpexc.getStackTrace()+")", LOGGER_NAME);
    		throw new TransferErrorException("Send request failed.");
    	} catch (IOException ioexc) {
    		ioexc.printStackTrace();
    		FileTransferLogger.error("sendUploadComplete failed(" + ioexc.getStackTrace()+")", LOGGER_NAME);
    		throw new TransferErrorException("Send request failed.");
    	} finally {
    		// Releases the connection on every path, including failures.
    		post.releaseConnection();
    	}
    	FileTransferLogger.info("sendUploadComplete() End.", LOGGER_NAME);
    }
}
