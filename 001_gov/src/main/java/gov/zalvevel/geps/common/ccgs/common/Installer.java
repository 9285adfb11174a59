/*
 * Prepares native libraries on Windows: installLib reads expected byte sizes for three DLLs from
 * dll.properties inside the JAR and, for each DLL missing from USER_HOME_DLL or whose length
 * differs, has FileUtil extract a fresh copy there. On other systems it only logs the paths and
 * returns.
 */
package gov.zalvevel.geps.common.ccgs.common;

import java.io.File;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此類別為安裝類別
 * 
 * 
 */
public class Installer {

	private static String JRE_BIN_PATH = System.getProperty("java.home") + File.separator + "bin";
	/**
	 * Built from user.home, so a home of C:\Users\a gives C:\Users\a\gepsdll.
	 */
	public final static String USER_HOME_DLL = System.getProperty("user.home") + File.separator + "gepsdll";
	private static Logger log = LoggerFactory.getLogger(Installer.class);

	/*
	 * 在 Windows 上將所需的 DLL 從 JAR 解出至使用者目錄，
	 * 檔案不存在或大小不符時重新解出。
	 */
	public static void installLib() throws Exception {
		FileUtil fUtil = new FileUtil();
		log.info("java.home:" + System.getProperty("java.home"));
		log.info("os.name:" + System.getProperty("os.name"));
		log.info("user.home:" + System.getProperty("user.home"));
		// Case-insensitive substring test, so "Windows 10" and "windows server" both proceed.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0) {
			return;
		}

		// check dll file size
		File dllDir = new File(USER_HOME_DLL);
		if (!dllDir.exists()) {
			log.info("mk dll folder~~");
			// Creates only the last directory level, and its boolean result is not checked.
			dllDir.mkdir();
		}
		File dllHiCos = new File(USER_HOME_DLL + File.separator + "HiCOSPKCS11.dll");
		long lenHiCos = 0;
		long lenP11Jni = 0;
		long lenICCdf = 0;
		
		InputStream is = Installer.class.getResourceAsStream("/gov/zalvevel/geps/common/ccgs/common/dll.properties");
		ResourceBundle rb;
		try {
			rb = new PropertyResourceBundle(is);
		} finally {
			is.close();
		}
		// All three sizes are parsed before any extraction, so a missing key or a non-numeric
		// value throws and nothing is copied.
		lenHiCos = Long.parseLong(rb.getString("HiCOSPKCS11.dll.size").trim());
		lenP11Jni= Long.parseLong(rb.getString("P11JNI.dll.size").trim());
		lenICCdf=Long.parseLong(rb.getString("ICCDFCLIENT.dll.size").trim());
		
		// Only the length is compared, so a same-size file with different content is kept.
		if (!dllHiCos.exists()) {
			fUtil.extractFromJAR("HiCOSPKCS11.dll", USER_HOME_DLL);
		} else if (dllHiCos.length() != lenHiCos) {
			log.info("copy file to User Home");
			fUtil.extractFromJAR("HiCOSPKCS11.dll", USER_HOME_DLL);
		}

		File dllP11Jni = new File(USER_HOME_DLL + File.separator + "P11JNI.dll");
		if (!dllP11Jni.exists()) {
			log.info("copy file to User Home");
			fUtil.extractFromJAR("P11JNI.dll", USER_HOME_DLL);
		} else {
			if (dllP11Jni.length() != lenP11Jni) {
				log.info("copy file to User Home");
				fUtil.extractFromJAR("P11JNI.dll", USER_HOME_DLL);
			}
		}

		File dllIcCdf = new File(USER_HOME_DLL + File.separator + "ICCDFCLIENT.dll");
		if (!dllIcCdf.exists()) {
			log.info("copy file to User Home");
			fUtil.extractFromJAR("ICCDFCLIENT.dll", USER_HOME_DLL);
		} else {
			if (dllIcCdf.length() != lenICCdf) {
				log.info("copy file to User Home");
				fUtil.extractFromJAR("ICCDFCLIENT.dll", USER_HOME_DLL);
			}
		}

	}

}
