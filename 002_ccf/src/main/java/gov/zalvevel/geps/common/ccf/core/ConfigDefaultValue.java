/*
 * Holds fallback values for transfer settings: the incoming and outgoing folder names for
 * intermediate upload data, and block sizes of 1024*200 = 204800 bytes for reading uploads and
 * downloads and for computing MD5.
 */
package gov.zalvevel.geps.common.ccf.core;

/**
 * 檔案傳輸服務參數的預設值
 */
public class ConfigDefaultValue {
	/**
	 * client端，暫存上傳檔案中介資料的資料夾名
	 */
	public final static String DownloadProgressStorage = "incoming";	
	/**
	 * server端，暫存上傳檔案中介資料的資料夾名
	 */
	public final static String UploadProgressStorage = "outgoing";	
	
	/**
	 * client端，讀取上傳檔案時的每一個Block的Size (byte)
	 */
	public final static int DownloadReadBlockSize = (1024*200); // 200KB
	/**
	 * client端，讀取上傳檔案時的每一個Block的Size (byte)
	 */
	public final static int UploadReadBlockSize = (1024*200); // 200KB
	/**
	 * client端，用於檔案上傳，計算MD5值的每一個Block的Size (byte)
	 */
	public final static int MD5ReadBlock = (1024*200); // 200KB	

	/**
	 * Lower bound for a socket timeout; its unit is not stated here.
	 */
	public final static int MinimumSocketTimeout = 5000; 

}
