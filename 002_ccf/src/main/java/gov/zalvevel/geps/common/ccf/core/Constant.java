/*
 * Collects shared constants: a debug switch, the completion code 200, and suffixes for the
 * temporary upload file, its metadata file, the NFS temp file and the per-segment progress files.
 * It also holds a default handler class name, result and error code strings, and an HTTP user
 * agent. SmartProgressManager appends the meta suffix to a file name, and it appends the progress
 * suffix after the file name and segment number.
 */
package gov.zalvevel.geps.common.ccf.core;

/**
 * 全域用常數
 */
public class Constant {

  /**
     * Debug 模式
     */
    public final static boolean ENABLE_DEBUG = true;
	
	/**
	 * 傳輸完成訊息
	 */
	public static final int TRANSFER_COMPLETE = 200;
	
	/**
	 * 上傳tempfile的extension
	 */
	public static final String TRANSFER_EXT_NAME = ".tmp";
	
	/**
	 * MetaData file
	 */
	public static final String TRANSFER_META_EXT_NAME = ".meta";
	
	/**
	 * tempfile for nfs
	 */
	public static final String TEMP_NFS_EXT_NAME = ".nfs";
	
	/**
	 * progress file name
	 */
	public static final String TRANSFER_PROGRESS_EXT_NAME = ".part__";

    /**
     * Fully qualified name for loading by reflection in TransferEventTrigger, which needs a public
     * no-argument constructor and public event methods taking a TransferFileEntry.
     */
    public static final String DEFAULT_EVENT_HANDLER_CLASS = "gov.zalvevel.geps.common.ccf.FileTransferEvent";
	    
	/**
	 * 上傳完成，成功結束
	 */
	public static final String SUCCESS_UPLOAD_COMPLETED = "UploadCompleted";
    
	/**
	 * SignOn Verification Failed
	 */
	public static final String ERROR_SIGNON_VERIFICATION_FAILED = "SignOnVerificationFailed";
	
	/**
	 * 上傳失敗：CRC值不吻合
	 */
	public static final String ERROR_UPLOAD_CRC_CHECK_FAILED = "InvalidCheckSum";

	/**
	 * 上傳檔案失敗：寫入檔案時碰到IO錯誤 ， 通常發生在硬碟滿了。	 
	 */
	public static final String ERROR_UPLOAD_WRITE_FAILED = "PCC_UPLOAD_WRITE_FAILED";
	
	/**
	 * 上傳檔案失敗：讀取client來的上傳檔案時發生IO錯誤，發生的可能性大約跟網路訊號中斷有關， 目前版本無法無聲息的自動復原。
	 */
	public static final String ERROR_UPLOAD_READ_FAILED = "PCC_UPLOAD_READ_FAILED";
	
	/**
	 * 上傳檔案失敗：使用者嘗試上傳相同檔名 ，或 中介的分割檔較完整檔案更早產生。
	 */
	public static final String ERROR_UPLOAD_ALREADY_EXIST = "PCC_UPLOAD_FILE_ALREADY_EXIST";
    
    /*
     * 下載失敗：在短時間內產生過多下載要求 ( 需降低程式頻率，並重新登入 ）
     */
    public static final String ERROR_TOO_MUCH_REQUEST = "PCC_TOO_MUCH_REQUEST";	    
	
	/**
	 * HTTP userAgent
	 */
	public static final String HTTP_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0)";
	
}
