package gov.zalvevel.geps.common.ccgs.common;

import java.util.Base64;

/**
 * <p>
 * 此類別文件說明：
 *    Base64 編碼與解碼。
 * </p>
 */
public class Base64Coder {

	/**
	 * 將位元組編碼為 Base64 字元。
	 */
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * 將 Base64 字串（可含換行）解碼。
	 *
	 * @throws IllegalArgumentException 字串不是 Base64
	 */
	public static byte[] decode(String data) {
		// Whitespace, line breaks included, is removed first, because the basic decoder rejects
		// any character outside the Base64 alphabet.
		return Base64.getDecoder().decode(data.replaceAll("\\s", ""));
	}
}
