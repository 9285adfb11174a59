/*
 * Computes a file's MD5 digest as lowercase hex by streaming the file through MessageDigest in
 * fixed-size blocks, and logs failures through FileTransferLogger.
 */
package gov.zalvevel.geps.common.ccf.utils;

import gov.zalvevel.geps.common.ccf.core.ConfigDefaultValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * 檔案工具
 *
 */
public class FileUtil {

	private static String LOGGER_NAME = "gov.zalvevel.geps.common.ccf.utils.FileUtil";
	
	/**
	 * 取得檔案之MD5
	 * @param argFile
	 * @return String
	 */
	public static String getMD5Hash(File argFile) {
		
		String md5 = "";
		
		InputStream is = null;
		// The buffer size comes from ConfigDefaultValue.MD5ReadBlock, and the file is read one
		// block at a time so the whole file is never held in memory.
		byte[] bytes = new byte[ConfigDefaultValue.MD5ReadBlock];
		int offset = 0;
		int numRead = 0;
		
		MessageDigest complete = null;
		
		try {
			
			is = new FileInputStream(argFile);
			complete = MessageDigest.getInstance("MD5");
			
			// read returns -1 at end of file and may return fewer bytes than the buffer holds, so
			// each pass feeds only the first numRead bytes to the digest.
			do {
		        numRead = is.read(bytes);
		        if (numRead > 0)
		             complete.update(bytes, 0, numRead);
		    } while (numRead != -1);
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
			FileTransferLogger.error("" + e.getStackTrace(), LOGGER_NAME);				
			
		} catch (IOException e) {
			e.printStackTrace();
			FileTransferLogger.error("Get hash of file(" + argFile.getName() + ").", LOGGER_NAME);				
			// Read failures are logged and then rethrown unchecked with the cause attached, after
			// the finally block has closed the stream.
			throw new RuntimeException("Unable to read file for MD5 calculation(" + argFile.getName() + ")", e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				throw new RuntimeException("Unable to close input stream for MD5 calculation", e);
			}
		}
		
		return new String(Hex.encodeHex(complete.digest()));
		
	}

}
