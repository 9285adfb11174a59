/*
 * Loads the transfer settings once from a properties file and answers lookups by key. Unless
 * PropLocation names a file, the file is found under the FT_HOME system property, first at
 * config/filetransfer.config and then at Config/filetransfer.config. The Properties object is
 * cached in a static field and each lookup is synchronized, so the first call does the load. A
 * failed load leaves the cache null, so the next call tries again. The key FT_HOME is answered
 * from the system property rather than from the file.
 */
package gov.zalvevel.geps.common.ccf.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 用於讀取檔案傳輸所會用到組態檔的值。<br>
 */
public class Configuration {
	/**
	 * 指定組態檔完整路徑名稱，若為空則以FT_HOME的變數來取得組態檔。
	 */
	private static String PropLocation = "";
	/**
	 * 用於記錄作業系統檔案分隔符號
	 */
	private static String SYSPath = System.getProperty("file.separator");
	/**
	 * 參數值的集合
	 */
	private static Properties Prop = null;
	
	/**
	 * 取出檔案傳輸中介檔所要咬的路徑(incoming/outgoing)
	 * @return      中介目錄
	 */
    public static String getServerStoragePath() {
        // Joins FT_HOME, the storage folder setting and separators; a null lookup ends up in the
        // text as "null" through string concatenation.
        return getPropValue("FT_HOME") + SYSPath + getPropValue(ConfigKey.ServerStorageKey) + SYSPath;
    }

	/**
	 * 取出檔案傳輸的路徑(FT_HOME)
	 * @return      路徑名稱
	 */
    public static String getFileTransferPath() {
        return getPropValue("FT_HOME");
    }
    
	/**
	 * 取出參數值
	 * @param     PropName 參數key
	 * @return    param value
	 */
    public static synchronized String  getPropValue(String PropName) {
        String returnvalue = "";
        // Read on every call, so a changed FT_HOME system property affects the FT_HOME answer even
        // after the file is cached.
        String FT_HOME = (System.getProperty("FT_HOME") == null) ? null : System.getProperty("FT_HOME") + SYSPath;
        if (Prop == null) {
            Prop = new Properties();
            InputStream fio = null;
            try {
                String fileRealPath = "";
                // An empty PropLocation selects the search under FT_HOME.
                if (PropLocation == "") {
                    if (FT_HOME == null) {
                        throw new Exception("load properties failure!FT_HOME not found!!");
                    }
                    if (FT_HOME.trim().lastIndexOf(SYSPath)>0 ) {
                        FT_HOME = FT_HOME + SYSPath;
                    }

                    try {
                        fileRealPath = FT_HOME + "config" + SYSPath + "filetransfer.config";
                        fio = new FileInputStream(fileRealPath);
                        Prop.load(fio);
                    }catch (Exception e) {
                        // Second attempt with a capitalised folder name, which matters on
                        // case-sensitive file systems; if this also fails, the outer catch clears
                        // Prop.
                        fileRealPath = FT_HOME + "Config" + SYSPath + "filetransfer.config";
                        fio = new FileInputStream(fileRealPath);
                        Prop.load(fio);
                    }
                } else {
                    fileRealPath = PropLocation;
                    fio = new FileInputStream(fileRealPath);
                    Prop.load(fio);
                }
            } catch (Exception e1) {
                System.out.println("Load properties failure: " + e1.toString());
                e1.printStackTrace();
                // A null cache makes file-based lookups return null, and the next call retries the
                // load.
                Prop = null;
            } finally {
                if (fio != null){
                    try { 
                        fio.close(); 
                    }catch (IOException e1){
                        e1.printStackTrace();
                    }
                }
            }
        }

        // FT_HOME does not depend on the file, so it is returned even when loading failed.
        if ((PropName != null) && (PropName.trim().equals("FT_HOME"))) {
            returnvalue = FT_HOME;
        } else {
            returnvalue = (Prop == null) ? null : Prop.getProperty(PropName);
        }
        return returnvalue;
    }	
}
