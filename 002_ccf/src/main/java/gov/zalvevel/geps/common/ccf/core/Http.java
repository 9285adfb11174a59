package gov.zalvevel.geps.common.ccf.core;

/**
 * 檔案傳輸動作會用到的http header、參數名、cookie;<br>
 * 由client與server共用。
 */
public class Http {
	
    /*****************************
     *       GET/POST URI parameter
     *****************************/
    
    /**
     * Query Dir ( list or menu ) 
     */
    public static final String QUERY_DIR = "dir";    
    
    /**
     * Session Token
     */
    public static final String TOKEN = "token";  
   
    /**
     * Patition PCC Batch ID
     */
    public static final String FILE_ID = "fid";  

	/**
	 * 上傳檔案的請求(收到request後即回應目前進度)
	 */
	public static final String UPLOAD_REQ = "request";
	
	/**
	 * 離開程式(收到exit後即中斷)
	 */
	public static final String CANCEL_REQ = "cancel";
	
    /**
     * new upload process
     */	
    public static final String UPLOAD_Request = "ureq";
    
	/**
	 * 代表此request存取server端的進度，產生於server端。
	 * 此為offset，上傳之client端分割檔須補上TransferProgress之startPos、endPos
	 */
	public static final String UPLOAD_SEQ = "seq";  
	
	/**
	 * 序列化之後的檔案內容panel(u,v,w,x)
	 */
	public static final String UPLOAD_CONTENT = "content";
	
    /**
     * SignOn key (未標註績效需求者，為任意功能需求 , FS) 用於PCC SignOn API 之參數
     */
    public static final String SIGNON_KEY = "SignOnKey";
    
    /**
     * SignOn Token (未標註績效需求者，為任意功能需求 , FS) 用於PCC SignOn API 之參數
     */
    public static final String SIGNON_TOKEN = "SignOnToken";    
	
    /**
     * Handler Class 
     */
    public static final String HANDLER_CLASS = "Handler";
	 
    /*****************************
     *       Header Key
     *****************************/
    
    /**
     * CCF Dispatch use to check REQ_PATH
     */
    public static final String HEADER_REQ_PATH = "REQ_PATH";  
    
    /**
     * MD5 alternative path
     */
    public static final String HEADER_MD5_VERIFY = "MD5_VERIFY";      
    
    /**
     * Cookie
     */
    public static final String HEADER_COOKIE = "Cookie";    
 
    /*****************************
     *       for All Header
     *****************************/
	
	/**
	 * 檔案傳輸所觸發的主機名稱，可用"*"萬用字元代表網域下所有server上的servlet
	 */
	public static final String SERVER_HOST = "*.transfer.example";

}
