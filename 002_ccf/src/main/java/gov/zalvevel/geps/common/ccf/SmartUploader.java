/*
 * Queues local files for upload and server files for removal as entries in one XML request
 * document, then startUpload sends that document Base64-encoded to the server's upload request
 * servlet and parses the XML reply. Each UploadEntry in the reply is first written to a .meta file
 * under the progress directory and then handed to FileEntryUploader, whose success deletes that
 * meta folder. Leftover .meta files are re-queued by the constructor, so an interrupted run
 * resumes on the next instance. The expected order is construct, add entries, optionally register
 * observers, then startUpload, which rebuilds an empty request when it finishes. The instance
 * observes its uploaders and republishes their progress as one TransferProgress to its own
 * observers.
 */
package gov.zalvevel.geps.common.ccf;

import gov.zalvevel.geps.common.ccf.core.Constant;
import gov.zalvevel.geps.common.ccf.core.FileTransferSSLProtocolSocketFactory;
import gov.zalvevel.geps.common.ccf.exception.EntryAlreadyExistException;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;
import gov.zalvevel.geps.common.ccf.exception.SignOnFailedException;
import gov.zalvevel.geps.common.ccf.exception.TransferErrorException;
import gov.zalvevel.geps.common.ccf.upload.client.FileEntryUploader;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;
import gov.zalvevel.geps.common.ccf.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Acts both as an Observable, for callers that want progress, and as an Observer, since it passes
 * itself to each FileEntryUploader and turns the Float values it receives into TransferProgress
 * updates.
 */
public class SmartUploader extends Observable implements Observer
{
	// use the simple logger for commons-logging
    static
    {
        // The property is set once when the class loads, before any logger of this class is
        // created; it is a system property, so it selects SimpleLog for every commons-logging user
        // in the same JVM.
        System.setProperty("org.apache.commons.logging.Log",  "org.apache.commons.logging.impl.SimpleLog");
    }
    
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String LOGGER_NAME = this.getClass().getName();

    /**
     * Server-side directory; it becomes the dir attribute of every entry, the REQ_PATH request
     * header and an argument of each FileEntryUploader.
     */
    private String   m_strSrvPath;
    
    /**
     * Greater than zero, as checked by the constructor; written as Split for new entries and given
     * to every TransferFileEntry built in sendUploadFile, in place of the Split value the server
     * sends back.
     */
    private int      m_iSplitNum;

    /**
     * Connection settings (URI, SSL, port, proxy, cookie, timeout) read on every request.
     */
    private ServerSetting m_serverInfo = null;
    
    /**
     * Must be an existing directory; the constructor rejects anything else.
     */
    private String   m_strProgressPath;
    
    // this is used for saving metadata.
    private String   m_strMetaPath;

    /**
     * Root element UploadRequest, with one UploadEntry or RemoveEntry child per queued item;
     * startUpload sends it and then replaces it with a fresh empty document.
     */
    private Document m_docUploadRequest;

    /**
     * Only entries queued from resumed .meta files are appended here; startUpload does not clear
     * it.
     */
    private ArrayList<TransferFileEntry> m_fileToUpload;
    /**
     * Local paths already in the current request, used to reject duplicates; cleared at the end of
     * startUpload. The match is by exact string, so "a/b.txt" and "./a/b.txt" count as different
     * files.
     */
    private ArrayList<String>            m_uploadFileUrl;
    
    /**
     * Created by startUpload with the number of entries in the reply; update reads it, so progress
     * callbacks are only expected while startUpload runs.
     */
    private TransferProgress m_progressReport;
    
    /**
     * Sent as the SignOnKey header and passed to each uploader; the constructor requires it to be
     * non-empty, while the token beside it is not checked.
     */
    private String m_SignOnKey = null;
    private String m_Token = null;
    
    private String m_strUploadRequestServlet = "UploadRequestServlet";    

    private String m_strUploadEntryStorage = "outgoing";
    
    private String m_strServerUrl;

    /**
     * Validates every argument before assigning any field, so a rejected call leaves no partially
     * set up state behind.
     */
    public SmartUploader(ServerSetting argServerInfo,
                         String argProgressPath, String argSrvPath,
                         int argSplitNum, String argSignonKey, String argToken)
            throws InvalidArgumentException
    {

        // Only a non-null URI shorter than five characters is rejected here, for example "ab"; a
        // null URI passes this check.
        if(argServerInfo == null || (argServerInfo.getURI() != null &&
                argServerInfo.getURI().length() < 5))
	    {
            throw new InvalidArgumentException("Invalid server.");
        }
        
        //check if progress path is given
        if(argProgressPath == null || argProgressPath.length() == 0)
        {
        	throw new InvalidArgumentException("The progress path does not exist.");
        }        
        // check if progresspath is a directory
        File progressPath = new File(argProgressPath);
        // The path must already exist as a directory; it is never created here.
        if( !progressPath.exists() || !progressPath.isDirectory() )
        {
            throw new InvalidArgumentException("Invalid progress path.");
        }        

        // check if argSrvPath is valid
        if(argSrvPath == null || argSrvPath.length() == 0)
        {
            throw new InvalidArgumentException("Invalid SrvPath");
        }
        // check if argSplitNum is valid
        if(argSplitNum <= 0)
        {
            throw new InvalidArgumentException("Invalid split number");
        }
        
        if(argSignonKey == null || argSignonKey.length() == 0)
        {
            throw new InvalidArgumentException("Invalid Signon key.");
        }
        
        m_serverInfo = argServerInfo;
        
        m_strProgressPath = argProgressPath;

        m_strSrvPath = argSrvPath;

        m_iSplitNum = argSplitNum;

        m_fileToUpload = new ArrayList<TransferFileEntry>();

        m_uploadFileUrl = new ArrayList<String>();
        
        m_SignOnKey = argSignonKey;
        
        m_Token = argToken;
        
        // Protocol.registerProtocol is static, so this replaces the https handler, with this
        // socket factory and this port, for every commons-httpclient client in the JVM and not
        // just for this instance.
        if(m_serverInfo.isUseSSL())
        {
	        Protocol myhttps = new Protocol("https", new FileTransferSSLProtocolSocketFactory(), m_serverInfo.getPort());
	        Protocol.registerProtocol("https", myhttps);
        }
        
        //initialize logger
        FileTransferLogger.init_Logger();
        
        // The request document must exist before addResumeUploadFiles runs, because resuming adds
        // entries to it.
        m_docUploadRequest = DocumentHelper.createDocument();
        m_docUploadRequest.setXMLEncoding("UTF-8");
        m_docUploadRequest.addElement("UploadRequest");

        m_strServerUrl = m_serverInfo.getURI();

        // Meta records live directly under the progress path, as <progress>/<UID>/<Name>.meta.
        m_strMetaPath = m_strProgressPath;
        
        // check if any file not upload successful to add it to upload queue
        addResumeUploadFiles();
    }

    /**
     * Used only when resuming; the entry's getFilePath becomes the server path and its getLocalUrl
     * the local file, and the entry itself is passed on so that its stored UID, hash and split are
     * reused.
     */
    private void addUploadEntry(TransferFileEntry argEntry)
            throws InvalidArgumentException, EntryAlreadyExistException
    {
        if(argEntry == null)
        {
            throw new InvalidArgumentException("invalid file entry");
        }

        addUploadEntryEx(argEntry.getFilePath(), argEntry.getLocalUrl(),
                         argEntry,argEntry.getEventHandlerClass());
                         
    }
    
    /**
     * Builds one UploadEntry element. With an entry (resume), it reuses the stored hash and split
     * and also adds a TransferFileEntry to m_fileToUpload; without one (new file), it computes an
     * MD5 hash and a CRC32 checksum from the file. The local path is recorded only at the very
     * end, after all checks have passed.
     */
    private void addUploadEntryEx(String argPathAtServer, String argFile,
                                TransferFileEntry argEntry,
                                String argEventHandlerClass)
            throws InvalidArgumentException, EntryAlreadyExistException
    {
        File uploadFile = new File(argFile);
        if(!uploadFile.exists())
        {
            throw new InvalidArgumentException("The file does not exist (" +
                                               argFile + ")");
        }
        
        // Zero-byte files are refused, so every queued file has at least one byte to send.
        if(uploadFile.length() == 0){
            throw new InvalidArgumentException("The file is empty (" + argFile +
                                               ")");
        }        

        if(m_uploadFileUrl.contains(argFile))
        {
            throw new EntryAlreadyExistException(argFile +
                                                 " already in upload list. ");
        }
        System.out.println("addUploadEntry");
        FileTransferLogger.info("addUploadEntry() Start.", LOGGER_NAME);

        Element root = m_docUploadRequest.getRootElement();
        Element fileEntry = root.addElement("UploadEntry");
        // Every entry carries the same dir value, the server path given to the constructor.
        fileEntry.addAttribute("dir", m_strSrvPath);

        fileEntry.addElement("LocalUrl").addText(argFile);

        if(argEntry != null)
        {
            // UID is written only for resumed entries; for new files the server assigns it, and
            // saveUploadRecord and sendUploadFile read it from the reply.
            fileEntry.addElement("UID").addText(argEntry.getFileID());
        }
        if(argPathAtServer != null)
        {
            fileEntry.addElement("Path").addText(argPathAtServer);
        }
        String sFileName = uploadFile.getName();
        fileEntry.addElement("Name").addText(sFileName);
        if(argEventHandlerClass != null)
        {

            fileEntry.addElement("Handler").addText(argEventHandlerClass);
        }
        

        // Size goes out as a decimal string, for example a 2048-byte file gives "2048".
        fileEntry.addElement("SizeInByte").addText("" + uploadFile.length());
        // Stays 0 for resumed entries, whose branch writes no CheckSum element.
        long checksum = 0;
        if(argEntry != null)
        {
            fileEntry.addElement("Hash").addText(argEntry.getHash());
            fileEntry.addElement("Split").addText("" + argEntry.getSplitNum());

            TransferFileEntry transferEntry =
                new TransferFileEntry(argFile, //FileUrl
                                      argPathAtServer, //DestinationPath
                                      uploadFile.getName(), // file name
                                      uploadFile.length(), //size
                                      argEntry.getHash(),
                                      checksum,
                                      m_iSplitNum, //split number
                                      argFile, //local url
                                      argEventHandlerClass, //handler
                                      false);

            m_fileToUpload.add(transferEntry);
        }
        else
        {
            FileTransferLogger.info("getMD5Hash start.", LOGGER_NAME);
            // Reads the whole file to hash it, so queueing a large file costs a full read here and
            // another one for the CRC32 below.
            String md5 = FileUtil.getMD5Hash(uploadFile);
            fileEntry.addElement("Hash").addText(md5);
            FileTransferLogger.info("getMD5Hash end:" + md5, LOGGER_NAME);
            
            try
            {
            	// An I/O failure while computing the checksum is reported as
            	// InvalidArgumentException, carrying the original message.
            	checksum = FileUtils.checksumCRC32(uploadFile);
            	fileEntry.addElement("CheckSum").addText("" + checksum);
	        } catch (IOException e)
	        {
	            throw new InvalidArgumentException("Error at generate checksum:" + e.getMessage());
	        }

            fileEntry.addElement("Split").addText("" + m_iSplitNum);
        }
        
        m_uploadFileUrl.add(argFile);
        FileTransferLogger.info("addUploadEntry() End.", LOGGER_NAME);
    }

    /**
     * Public entry point for a new file with an optional handler class name; no stored entry is
     * passed, so hash and checksum are computed.
     */
    public void addUploadEntryEx(String argPathAtServer, String argFile,
                                String argEventHandlerClass)
            throws InvalidArgumentException, EntryAlreadyExistException
    {
        addUploadEntryEx(argPathAtServer, argFile, null,
                         argEventHandlerClass);
    }
    
    /**
     * Same as the three-argument form with no handler class.
     */
    public void addUploadEntry(String argPathAtServer, String argFile)
            throws InvalidArgumentException, EntryAlreadyExistException
    {
        addUploadEntryEx(argPathAtServer, argFile, null,
                         null);
    }

    /**
     * Adds a RemoveEntry for a file already on the server. No duplicate or local file check is
     * done, and HandlerClass is always written, as an empty text when no handler is given.
     */
    private void addRemoveEntryEx(FileEntry argEntry, String argEventHandlerClass)
                            throws InvalidArgumentException
    {
        if(argEntry == null)
        {
            throw new InvalidArgumentException("Invalid file entry");
        }

        Element root = m_docUploadRequest.getRootElement();
        Element fileEntry = root.addElement("RemoveEntry");
        fileEntry.addAttribute("dir", m_strSrvPath);

        fileEntry.addElement("Path").addText(argEntry.getDirectoryPath());
        fileEntry.addElement("FileID").addText(argEntry.getFileID());
        fileEntry.addElement("Name").addText(argEntry.getFileName());

        if(argEventHandlerClass != null) {
            fileEntry.addElement("HandlerClass").addText(argEventHandlerClass);
        }else {
        	fileEntry.addElement("HandlerClass").addText("");
        }
        fileEntry.addElement("SizeInByte").addText("" + argEntry.getSize());


    }
    
    /**
     * Queues a removal with no handler class; it goes out with the next startUpload call together
     * with any upload entries.
     */
    public void addRemoveEntry(FileEntry argEntry)
    throws InvalidArgumentException{
    	addRemoveEntryEx(argEntry, null);
    }
    
    /**
     * Observers receive the same TransferProgress instance on each notification, updated in place.
     */
    public void addProgressObserver(Observer argObserver)
    {
        this.addObserver(argObserver);
    }

    /**
     * Posts the request XML as a single form field named "request", holding the Base64 form of its
     * UTF-8 bytes, and returns the reply decoded back from Base64 as UTF-8 text. A new HttpClient
     * is built on every call, so proxy and timeout settings are reread each time.
     */
    private String sendUploadRequest(String argUploadRequest)
            throws TransferErrorException, SignOnFailedException
    {
        String sResponse = "";
        String sUploadReqUrl = m_strServerUrl + m_strUploadRequestServlet;
        FileTransferLogger.info("sendUploadRequest() Start.", LOGGER_NAME);

        HttpClient client = new HttpClient();
        client.getParams().setParameter("http.useragent",
                                        "Mozilla/4.0 (compatible; MSIE 6.0)");

        // Setup proxy
        if(m_serverInfo.getProxy() != null)
        {
            // Proxy credentials are NTCredentials with empty host and domain, offered for any
            // authentication scope.
            client.getHostConfiguration().setProxy(m_serverInfo.getProxy().getHost(),
                                                   m_serverInfo.getProxy().getPort());
            if(m_serverInfo.getProxy().isNeedAuth())
            {

                client.getState().setProxyCredentials(AuthScope.ANY,
                                                      new NTCredentials(m_serverInfo.getProxy().getUserName(),
                                                                        m_serverInfo.getProxy().getPasswd(),
                                                                        "",
                                                                        ""));                
            }                                      
        }        
        
        PostMethod post = new PostMethod(sUploadReqUrl);
        post.getParams().setCookiePolicy("compatibility");
        post.setRequestHeader("Cookie", m_serverInfo.getCookie());
        
        // A timeout of zero or less leaves the HttpClient default socket timeout in place.
        if( m_serverInfo.getTimeout()>0 )
        {
            post.getParams().setParameter("http.socket.timeout", new Integer(m_serverInfo.getTimeout()));            
        }
        
        post.addRequestHeader(new Header("SignOnKey",m_SignOnKey));
        post.addRequestHeader(new Header("SignOnToken",m_Token));
        post.addRequestHeader(new Header("REQ_PATH",m_strSrvPath));
        // this is to make connection closed manually
        post.addRequestHeader("Connection", "close");
        String postData = argUploadRequest;
        try
        {
            Base64 base64Encoder = new Base64();
            // For example, the request "<a/>" is sent as "PGEvPg==". UTF-8 is a charset every JVM
            // must support, so the fallback to the raw XML in the catch below does not come into
            // play in practice.
            postData = new String(base64Encoder.encode(argUploadRequest.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        NameValuePair[] data =
            {
                new NameValuePair("request", postData)
            };
        FileTransferLogger.info("sendUploadRequest(" + sUploadReqUrl + "):" + argUploadRequest, LOGGER_NAME);
        post.setRequestBody(data);

        try{
            int statusCode = client.executeMethod(post);
            // Any status other than 200 is logged with its response body and ends the call as
            // TransferErrorException.
            if(statusCode != HttpStatus.SC_OK){
                String response = post.getResponseBodyAsString();
                FileTransferLogger.error("sendUploadRequest statusCode:" + statusCode + ", response:" + response, LOGGER_NAME);
                throw new TransferErrorException("upload failed with status code:" +
                                                 statusCode);
            }
            
            Base64 base64Decoder = new Base64();
            byte[] responseBody = post.getResponseBody();
            String response = new String(responseBody, "UTF-8");
            FileTransferLogger.info("sendUploadRequest:SendUploadRequest response:\n" + response, LOGGER_NAME);
            // The markers are looked for in the raw body before Base64 decoding:
            // SignOnVerificationFailed gives SignOnFailedException and READ_FAILED gives
            // TransferErrorException.
            if(response.lastIndexOf("SignOnVerificationFailed") >= 0){
                throw new SignOnFailedException("Signon Error");
            }
            if(response.lastIndexOf("READ_FAILED") >= 0){
                throw new TransferErrorException("upload failed.");
            }
            sResponse = new String(base64Decoder.decode(responseBody),"UTF-8");
        }catch (HttpException httpexc){
            httpexc.printStackTrace();
            FileTransferLogger.error("SendUploadRequest failed(" + httpexc.getStackTrace() + ")", LOGGER_NAME);
            throw new TransferErrorException("upload failed.");
        }catch (IOException ioexc){
            ioexc.printStackTrace();
            FileTransferLogger.error("SendUploadRequest2 failed(" + ioexc.getStackTrace() + ")", LOGGER_NAME);
            throw new TransferErrorException("upload failed.");
        }    
        finally
        {
            // release connection
            post.releaseConnection();
        }
        FileTransferLogger.info("sendUploadRequest() End.", LOGGER_NAME);
        return sResponse;
      }      
      
    /**
     * Writes one reply UploadEntry node as UTF-8 XML to <meta path>/<UID>/<Name>.meta, creating
     * the folder if needed; for example, meta path /p, UID 42 and Name a.txt give
     * /p/42/a.txt.meta. A node without UID is only logged and nothing is written. These files are
     * what addResumeUploadFiles reads back later.
     */
    private void saveUploadRecord(Node nodeUpload){
        String sFileName = "";
        String strLocalStorage = "";
        FileTransferLogger.info("saveUploadRecord() Start.", LOGGER_NAME);
        Node nodeUID = nodeUpload.selectSingleNode("UID");
        sFileName = nodeUpload.selectSingleNode("Name").getText();
        
        if(nodeUID!=null){
            strLocalStorage = m_strMetaPath + File.separator + nodeUID.getText();
            
            XMLWriter writer = null;
            try{
	    		FileUtils.forceMkdir(new File(strLocalStorage));
	            String sfilename = strLocalStorage + File.separator + sFileName + ".meta";
	
	            OutputStreamWriter streamWriter = new OutputStreamWriter(
	                new FileOutputStream(new String(sfilename.getBytes("UTF-8"),"UTF-8")),"UTF-8");    
    			writer = new XMLWriter(streamWriter);
    			writer.write( nodeUpload );
    		}catch(IOException e){
                e.printStackTrace();
                FileTransferLogger.error("Write meta file failed(" + sFileName + ")", LOGGER_NAME);
			}finally{
				// Closing the XMLWriter also flushes and closes the underlying stream; a failure
				// while closing is only logged.
				if(writer != null){
					try{
						writer.close();
					}catch(IOException e){
		                e.printStackTrace();
		                FileTransferLogger.error("Write meta file failed(" + sFileName + ")", LOGGER_NAME);						
					}
				}
			}
        }else if(nodeUID==null){
            FileTransferLogger.error("UID is null (" + sFileName + ")", LOGGER_NAME);
        }
        
        FileTransferLogger.info("saveUploadRecord() End.", LOGGER_NAME);
    }
    
    /**
     * Parse transfer info from server and upload the file,
     * then delete the meta folder of the entry.
     * On a server error the meta folder is deleted as well and
     * the error is reported (an already existing file as EntryAlreadyExistException).
     */
    private String sendUploadFile(Node nodeTransfer, boolean bMd5Verify) 
    throws TransferErrorException, InvalidArgumentException, EntryAlreadyExistException
    {
        FileTransferLogger.info("sendUploadFile() Start.", LOGGER_NAME);
        String strLocalStorage = m_strMetaPath;
        String sFileName = "";

        TransferFileEntry fileEntry = null;
        FileEntryUploader fileFetch = null;
        
        // An Error child from the server selects the failure branch; without it, the node must
        // carry UID, LocalUrl, Name and Hash.
        Node errorNode = nodeTransfer.selectSingleNode("Error");
        if(errorNode==null){
			String sUploadId = nodeTransfer.selectSingleNode("UID").getText();
			String sFileUrl = nodeTransfer.selectSingleNode("LocalUrl").getText();
			String sPathName = null;
			if(nodeTransfer.selectSingleNode("Path")!=null){
			    sPathName = nodeTransfer.selectSingleNode("Path").getText();
			}
			sFileName = nodeTransfer.selectSingleNode("Name").getText();
			Node nodeHandlerClass = nodeTransfer.selectSingleNode("HandlerClass");
			
			String sLocalUrl = nodeTransfer.selectSingleNode("LocalUrl").getText();
			String sFileHash = nodeTransfer.selectSingleNode("Hash").getText();
			Number numCheckSum = nodeTransfer.numberValueOf("CheckSum");
			Number numSizeInByte = nodeTransfer.numberValueOf("SizeInByte");
			Number numSplit = nodeTransfer.numberValueOf("Split");
			
			FileTransferLogger.debug("file name:" + sFileName + ", CheckSum:" + numCheckSum.longValue() + ", size:" + numSizeInByte.longValue() + ", hash:" + sFileHash + ", split:" + numSplit.intValue(), LOGGER_NAME); 

            
			// The handler class is read from a HandlerClass element of the reply, and a missing
			// one becomes null.
			if(nodeHandlerClass == null)
			{
			    fileEntry = new TransferFileEntry(sUploadId, 
			                                      sPathName, 
			                                      sFileName,
			                                      numSizeInByte.longValue(),
			                                      sFileHash,
			                                      numCheckSum.longValue(),
			                                      m_iSplitNum,
			                                      sLocalUrl,
			                                      null,false);				
			}
			else
			{
			  
		        fileEntry = new TransferFileEntry(sUploadId, 
                                          sPathName, 
                                          sFileName,
                                          numSizeInByte.longValue(),
                                          sFileHash,
                                          numCheckSum.longValue(),
                                          m_iSplitNum,
                                          sLocalUrl,
                                          nodeHandlerClass.getText(),false);
			}
		
			// The uploader gets this instance as its observer. If upload throws, the exception
			// leaves before the delete below, so the meta folder stays and the file is re-queued
			// by the next constructor.
			fileFetch = new FileEntryUploader(sFileUrl, m_strSrvPath,
			                                nodeTransfer, m_strServerUrl,
			                                fileEntry, m_serverInfo, this, 
			                                m_SignOnKey, m_Token);
			fileFetch.upload(bMd5Verify);
			
			//if no exception, delete the temporary folder with the metadata
			try {
				// A failed delete is only logged; the upload itself still counts as done.
				FileUtils.forceDelete(new File(strLocalStorage + File.separator + sUploadId));
			} catch (IOException e){
				FileTransferLogger.error("forceDelete(" + strLocalStorage + File.separator + sUploadId + ") failed.", LOGGER_NAME);
			}
        }else{
			// On a server error the meta folder is removed as well, so the rejected entry is not
			// resumed by later instances.
			Node uidNode = nodeTransfer.selectSingleNode("UID");
			if (null != uidNode) {
				try {
					String sUploadId = uidNode.getText();
					FileUtils.forceDelete(new File(strLocalStorage + File.separator
									+ sUploadId));
				} catch (IOException e) {
					e.printStackTrace();
					FileTransferLogger.error("forceDelete("
								+ strLocalStorage + ") failed.", LOGGER_NAME);
				}
			}
			
			sFileName = nodeTransfer.selectSingleNode("Name").getText();
			String strErrorText = errorNode.getText();
			// The check is a substring match on the error text, so any text that contains
			// FILE_ALREADY_EXIST is reported as an existing file.
			if(strErrorText.lastIndexOf("FILE_ALREADY_EXIST")>=0){
				throw new EntryAlreadyExistException("File Already Exist:" + sFileName);
			}
			throw new TransferErrorException("Upload failed(" + sFileName + "):" + strErrorText);
		}
            
        FileTransferLogger.info("sendUploadFile() End.", LOGGER_NAME);
        return "";
    }

    /**
     * Sends the queued request, saves a meta record for every returned UploadEntry, then uploads
     * the entries one at a time while updating a shared TransferProgress. A TransferErrorException
     * from any file stops the loop and skips the reset at the end, so the queued entries stay in
     * the request document.
     */
    public void startUpload(boolean bMd5Verify) throws TransferErrorException, SignOnFailedException
    {
        FileTransferLogger.info("startUpload() Start(md5 verify:" + bMd5Verify + ").", LOGGER_NAME);
        String rspUploadRequest = sendUploadRequest(m_docUploadRequest.asXML());
        FileTransferLogger.debug("startUpload:SendUploadRequest response:" +
                            rspUploadRequest, LOGGER_NAME);

        String sFileName = "-";
        SAXReader reader = new SAXReader();
        // the response comes from the server, so no DOCTYPE or external entities
        try
        {
            // If the parser does not support this feature, only a warning is logged and parsing
            // goes ahead.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch(SAXException e)
        {
            FileTransferLogger.warn("Unable to disable DOCTYPE(" + e.getMessage() + ")", LOGGER_NAME);
        }
        Document document = null;
        StringReader in = new StringReader(rspUploadRequest);
        try
        {
            // A reply that is not well-formed XML ends the call, and the message includes the
            // whole reply text.
            document = reader.read(in);
        } catch(DocumentException e)
        {
            FileTransferLogger.error("Upload request failed(" + e.getMessage() + ")", LOGGER_NAME);
            throw new TransferErrorException("Upload request failed:" +
                                     rspUploadRequest);
        }
        // save upload record
        List<Node> results = document.selectNodes("//UploadEntry");        
        Iterator<Node> iter = results.iterator();
        while( iter.hasNext() )
        {
        	Node nodeUpload = iter.next();        		
        	// All records are saved before any file is sent, so a run that stops midway leaves
        	// meta files for every entry that has not finished.
        	saveUploadRecord(nodeUpload);
        }        
        
        // upload files
        m_progressReport = new TransferProgress(results.size());
        int iFileIndex = 1;
        Iterator<Node> iter1 = results.iterator();
        while( iter1.hasNext() )
        {
        	Node nodeTransfer = iter1.next();      		      		
            
        	sFileName = nodeTransfer.selectSingleNode("Name").getText();
            m_progressReport.setCurrentUploadSeq(iFileIndex);
            m_progressReport.setCurrentFileName(sFileName);
            // Progress starts again for each file, while the sequence number runs 1, 2, 3 and so
            // on across files.
            m_progressReport.resetProgress();
            try
            {
            	sendUploadFile(nodeTransfer, bMd5Verify);
            	try {
					// The 500 ms pause follows only a file that uploaded without an exception.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            } catch(InvalidArgumentException e)
            {
                e.printStackTrace();
                FileTransferLogger.error("Invalid argement(" + e.getMessage() + ")", LOGGER_NAME);
            } catch(EntryAlreadyExistException e)
            {
                FileTransferLogger.error("File already exist at server(" + sFileName + ")", LOGGER_NAME);
            }
        	iFileIndex++;
        }
        
        // reset the upload request
        m_docUploadRequest = DocumentHelper.createDocument();
        m_docUploadRequest.setXMLEncoding("UTF-8");
        m_docUploadRequest.addElement("UploadRequest");
        m_uploadFileUrl.clear();
        
        FileTransferLogger.info("startUpload() End", LOGGER_NAME);
    }
    
    /**
     * Returns the field itself, so callers see later additions and can change the list.
     */
    public ArrayList<TransferFileEntry> getUploadEntry()
    {
        return m_fileToUpload;
    }
    
    /**
     * Rebuilds the queue from .meta files left under the meta path. It first deletes empty direct
     * subfolders, then parses every .meta file at any depth and queues it through addUploadEntry
     * with its stored UID, hash, split and handler. A file that does not parse is deleted; entries
     * whose local file is missing or empty are only logged, and their meta file is kept.
     */
    private void addResumeUploadFiles()
    {    	
    	String[] sExt = {"meta" };
    	Iterator<File> fileIterator = null;
        File fileTransfer = null;
        TransferFileEntry transferEntry = null;
        
        FileTransferLogger.info("addResumeUploadFiles() Start.", LOGGER_NAME);
                
    	// first check if task storage exists
    	// if it does, add uploaded file to the queue.
        // if not, just return, no need to resume upload
        FileTransferLogger.debug("Path to check resume:" + m_strMetaPath, LOGGER_NAME);
    	File foldTemp = new File(m_strMetaPath);
    	// A meta path that is not a directory means there is nothing to resume.
    	if(!foldTemp.isDirectory()){
            FileTransferLogger.info("addResumeUploadFiles() End.", LOGGER_NAME);
            return;
        }
    	
    	File[] filesAndDirs = foldTemp.listFiles();

    	//remove all empty folder
		if(filesAndDirs!=null && filesAndDirs.length>0){
	    	for(int index=0; index<filesAndDirs.length; index++){
	    		// Only direct children are checked, so an empty folder nested deeper is left
	    		// alone.
	    		if(filesAndDirs[index].isDirectory() && filesAndDirs[index].listFiles().length ==0){
	    			try {
						FileTransferLogger.warn("forceDelete empty folder (" + filesAndDirs[index].getAbsolutePath() + ")", LOGGER_NAME);
						FileUtils.forceDelete(filesAndDirs[index]);
					} catch (IOException e) {
						e.printStackTrace();
						FileTransferLogger.error("forceDelete failed " + e.getMessage(), LOGGER_NAME);					
					}
	    		}
	    	}
		}
    	
    	//create meta file list
    	fileIterator = FileUtils.iterateFiles(foldTemp, sExt, true);
    	    	    	
        SAXReader reader = new SAXReader();
        Document document = null;
        
        while (fileIterator.hasNext())
		{
        	fileTransfer = fileIterator.next();
            FileTransferLogger.debug("File to resume upload(" + fileTransfer.getAbsolutePath() + "):" +fileTransfer.getAbsolutePath(), LOGGER_NAME);

            try
			{
				// Each record is read as UTF-8, the encoding saveUploadRecord used to write it.
				reader.setEncoding("UTF-8");
				document = reader.read(fileTransfer);
				
				//load upload entry from document			
				Node rootNode = document.getRootElement();
				rootNode.selectSingleNode("LocalUrl").getText();
				String sPathName = null;
				if(rootNode.selectSingleNode("Path")!=null){
				    sPathName = rootNode.selectSingleNode("Path").getText();
				}
				String sUploadID = rootNode.selectSingleNode("UID").getText();
				String sLocalUrl = rootNode.selectSingleNode("LocalUrl").getText();
				String sFileName = rootNode.selectSingleNode("Name").getText();
				String sHandlerClass = null;
				// Resumed records carry the handler under Handler, the element name that
				// addUploadEntryEx writes.
				if(rootNode.selectSingleNode("Handler")!=null){
				    sHandlerClass = rootNode.selectSingleNode("Handler").getText();					    
				}
				String sFileHash = rootNode.selectSingleNode("Hash").getText();
				
                Number numCheckSum = rootNode.numberValueOf("CheckSum");
				Number numSizeInByte = rootNode.numberValueOf("SizeInByte");
				Number numSplit = rootNode.numberValueOf("Split");
							
				transferEntry = new TransferFileEntry(sUploadID,
                                                      sPathName,
                                                      sFileName,
                                                      numSizeInByte.longValue(),
                                                      sFileHash,
                                                      numCheckSum.longValue(),
                                                      numSplit.intValue(),
                                                      sLocalUrl,
                                                      sHandlerClass, true);
											
				// Runs the same existence, size and duplicate checks as a new file, so a record
				// whose local file has since been deleted is skipped here.
				addUploadEntry(transferEntry);
				
            } catch(EntryAlreadyExistException e)
            {
                e.printStackTrace();
                FileTransferLogger.error("AddUploadEntry failed" + e.getMessage(), LOGGER_NAME);
            } catch(InvalidArgumentException e)
            {
                e.printStackTrace();
                FileTransferLogger.error("AddUploadEntry failed" + e.getMessage(), LOGGER_NAME);
            } catch (DocumentException e) {
				e.printStackTrace();
	            FileTransferLogger.error("AddUploadEntry failed ("
							+fileTransfer.getAbsolutePath()+ ")" + e.getMessage(), LOGGER_NAME);
	            
	            try{
	            	FileTransferLogger.warn("forceDelete meta file ("
								+fileTransfer.getAbsolutePath()+ ")" + e.getMessage(), LOGGER_NAME);
	            	FileUtils.forceDelete(fileTransfer);
				} catch (IOException ioException){
					ioException.printStackTrace();
					FileTransferLogger.error("forceDelete failed " + ioException.getMessage(), LOGGER_NAME);					
				}
			}
        }
        
        FileTransferLogger.info("addResumeUploadFiles() End.", LOGGER_NAME);
    }
    
    /**
     * Receives a Float percentage, and any other argument type fails the cast. Observers are
     * notified only when the integer part changes: for example, going from 42 to 42.7 sends
     * nothing, while 43.1 sets 43 and notifies. A value of 100 or more that is not the completion
     * marker is held at 99 until completion sets 100.
     */
    public void update(Observable obs, Object x)
    {
        Float progress = (Float) x;
        if (progress.intValue()!=m_progressReport.getProgress())
        {
            if( progress < 100 )
                m_progressReport.setProgress(progress.intValue());
            else if(progress == Constant.TRANSFER_COMPLETE)
            {   
                m_progressReport.setProgress(100);                
                
            }
            else if(m_progressReport.getProgress() != 99)
            {
                m_progressReport.setProgress(99);
            }
            
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag again after notifying.
            setChanged();
            super.notifyObservers(m_progressReport);
        }
    }
}
