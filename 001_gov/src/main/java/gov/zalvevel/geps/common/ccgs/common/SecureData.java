package gov.zalvevel.geps.common.ccgs.common;

/**
 * <p>
 * 此類別文件說明：
 *    欲簽章或加密的資料。
 * </p>
 */
public class SecureData {
	private byte[] data;

	/**
	 * Returns the held array itself, not a copy.
	 */
	public byte[] getBytes() {
		return data;
	}
}
