/*
 * Names the property keys that are looked up in filetransfer.config through
 * Configuration.getPropValue. They cover the server download roots, the intermediate storage
 * folder and the block sizes.
 */
package gov.zalvevel.geps.common.ccf.core;

/**
 * 檔案傳輸服務可調整的設定值之key
 */
public class ConfigKey {
	/**
	 * server端參數，用於設定在server端可開放下載的檔案清單之根目錄，可用逗號做複數的設定。<br>
	 * 例：D:/test,D:/test2 <br>
	 * 若欲在NFS環境下執行，則qualified name的主機端依照規則設定成*<br>
	 * 例：*:D:/test1,*:D:/test2<br>
	 */
	public final static String ServerPathKey = "filetransfer.server.path";
	/**
	 * server端，中介檔存放目錄名稱
	 */
	public final static String ServerStorageKey = "filetransfer.server.storage";	
	/**
	 * client端，致使伺服器於上傳完檔案後，計算MD5時的每一個Block的Size (byte)
	 */
	public final static String MD5BlockSizeKey = "filetransfer.server.mdblock";
	/**
	 * Key for the block size used when writing uploaded content.
	 */
	public final static String WriteUploadBlockSizeKey = "filetransfer.upload.writeblock";		
}
