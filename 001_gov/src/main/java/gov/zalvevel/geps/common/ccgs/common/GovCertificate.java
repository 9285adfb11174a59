/*
 * Classifies a certificate into one of the integer CERT_CHT_* codes by reading a fixed position
 * inside the extension named by CERT_CHT_OID and comparing the bytes found there with constant
 * byte tables. getCertType does the work; getSubjectSN builds on it and proceeds only when the
 * result is CERT_CHT_PERSON, and CertInfo stores the result as its detail type. Every member is
 * static and no field changes after class load, so calls share no mutable state.
 */
package gov.zalvevel.geps.common.ccgs.common;

import java.security.cert.X509Certificate;
import java.util.Arrays;

class GovCertificate {
	/**
	 * Extension looked up with getExtensionValue; a certificate without it is classed as
	 * CERT_NO_DEFINE.
	 */
	private final static String CERT_CHT_OID = "2.5.29.9";
	private final static String OID_HEAD = "2.16"; //{2,16}

	private final static byte[] CERT_CHT_TYPE_OID = { (byte) 0x06, (byte) 0x07, // Object Length
			(byte) 0x60, (byte) 0x86, (byte) 0x76, // {2,16,886,1,100,* }
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x02, // 憑證種類

			(byte) 0x01, (byte) 0x31 };

	/**
	 * Each table is compared whole with the bytes cut from the extension, so its length and every
	 * byte must match; a table one byte longer or shorter never matches.
	 */
	private final static byte[] CERT_CHT_PERSON_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x01, // 自然人憑證
			(byte) 0x01 };

	private final static byte[] CERT_CHT_COMPANY_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x02, // 法人憑證
			(byte) 0x01, // 工商法人
			(byte) 0x01 };

	private final static byte[] CERT_CHT_BRANCH_COMPANY_OID = { (byte) 0x60, (byte) 0x86,
			(byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x03, // 事務所
			(byte) 0x03, // 在地所與事務機構
			(byte) 0x01 };

	private final static byte[] CERT_CHT_GOVERNMENT_UNIT_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
		(byte) 0x01,
		(byte) 0x64,
		(byte) 0x03, // 憑證細項種類
		(byte) 0x02, // 群組
		(byte) 0x01, // 一般組織
		(byte) 0x02	//政府機關機構憑證
		};

	
	private final static byte[] CERT_CHT_SERVER_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x03, // 伺服器憑證
			(byte) 0x01 };

	private final static byte[] CERT_CHT_BUSINESS_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x03, // 事務所
			(byte) 0x01 };

	private final static byte[] CERT_CHT_SCHOOL_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x0B };

	private final static byte[] CERT_CHT_JURIDICAL_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x02, // 法人團體
			(byte) 0x02, // 合法立案
			(byte) 0x01 };

	private final static byte[] CERT_CHT_SYNDICATE_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
		(byte) 0x01,
		(byte) 0x64,
		(byte) 0x03, // 憑證細項種類
		(byte) 0x02, // 群組
		(byte) 0x02, // 法人團體
		(byte) 0x02, // 合法立案
		(byte) 0x02 };
	
	private final static byte[] CERT_CHT_FREE_JOB_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x03, // 事務所
			(byte) 0x04 };

	private final static byte[] CERT_CHT_OTHER_GROUP_OID = { (byte) 0x60, (byte) 0x86, (byte) 0x76,
			(byte) 0x01,
			(byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x31 };

	private final static byte[] CERT_CHT_AUXILIARY_GOVERNMENT_UNIT_OID = {
			(byte) 0x60, (byte) 0x86, (byte) 0x76, (byte) 0x01, (byte) 0x64,
			(byte) 0x03, // 憑證細項種類
			(byte) 0x02, // 群組
			(byte) 0x01, // 一般組織
			(byte) 0x01 };
	
	

	/**
	 * Results of getCertType; 0 means the extension is absent or its bytes match no table.
	 */
	public static final int CERT_NO_DEFINE = 0;
	public static final int CERT_CHT_PERSON = 1;
	public static final int CERT_CHT_COMPANY = 2;
	public static final int CERT_CHT_BRANCH_COMPANY = 3;
	public static final int CERT_CHT_GOVERNMENT_UNIT = 4;
	public static final int CERT_CHT_SERVER = 5;
	public static final int CERT_CHT_BUSINESS = 6;
	public static final int CERT_CHT_SCHOOL = 7;
	public static final int CERT_CHT_JURIDICAL = 8;
	public static final int CERT_CHT_FREE_JOB = 9;
	public static final int CERT_CHT_OTHER_GROUP = 10;
	public static final int CERT_CHT_AUXILIARY_GOVERNMENT_UNIT = 11;
	public static final int CERT_CHT_SYNDICATE = 12;

	// 憑證順序
	public static final int MAIN_CERTIFICATE = 1;
	public static final int AUXILIARY_CERTIFICATE = 2;
	
	/**
	 * Copies length bytes starting at index with no bounds check, so a too-short array throws
	 * ArrayIndexOutOfBoundsException and a negative length throws NegativeArraySizeException.
	 */
	private static byte[] getBytes(byte[] data, int index, int length) {
		byte[] ret = new byte[length];
		for (int i = 0; i < length; i++)
			ret[i] = data[i + index];
		return ret;
	}

	public static int getCertType(X509Certificate cert) throws Exception {
		// The JDK returns the extension still wrapped in its DER-encoded octet string, so the
		// offsets below count from the start of that wrapper.
		byte[] exts = cert.getExtensionValue(CERT_CHT_OID);
		if (exts == null)
			return CERT_NO_DEFINE;
		// Treats the byte at offset 18 as a length and the bytes after it as the value, e.g.
		// exts[18] = 8 copies offsets 19 to 26, and if those eight bytes equal CERT_CHT_PERSON_OID
		// the result is CERT_CHT_PERSON (1).
		byte[] certType = getBytes(exts, 19, exts[18]);
		// Checked in order and the first equal table decides; because equality needs equal length,
		// tables of different sizes never compete.
		if (Arrays.equals(CERT_CHT_PERSON_OID, certType)) {
			return CERT_CHT_PERSON;
		} else if (Arrays.equals(CERT_CHT_COMPANY_OID, certType)) {
			return CERT_CHT_COMPANY;
		} else if (Arrays.equals(CERT_CHT_BRANCH_COMPANY_OID,
				certType)) {
			return CERT_CHT_BRANCH_COMPANY;
		} else if (Arrays.equals(CERT_CHT_GOVERNMENT_UNIT_OID,
				certType)) {
			return CERT_CHT_GOVERNMENT_UNIT;
		} else if (Arrays.equals(CERT_CHT_SERVER_OID, certType)) {
			return CERT_CHT_SERVER;
		} else if (Arrays.equals(CERT_CHT_BUSINESS_OID, certType)) {
			return CERT_CHT_BUSINESS;
		} else if (Arrays.equals(CERT_CHT_SCHOOL_OID, certType)) {
			return CERT_CHT_SCHOOL;
		} else if (Arrays.equals(CERT_CHT_JURIDICAL_OID, certType)) {
			return CERT_CHT_JURIDICAL;
		} else if (Arrays.equals(CERT_CHT_FREE_JOB_OID, certType)) {
			return CERT_CHT_FREE_JOB;
		} else if (Arrays.equals(CERT_CHT_OTHER_GROUP_OID,
				certType)) {
			return CERT_CHT_OTHER_GROUP;
		} else if (Arrays.equals(
				CERT_CHT_AUXILIARY_GOVERNMENT_UNIT_OID, certType)) {
			return CERT_CHT_AUXILIARY_GOVERNMENT_UNIT;
		} else if (Arrays.equals(CERT_CHT_SYNDICATE_OID, certType)) {
			return CERT_CHT_SYNDICATE;
		}
		// No table matched, so the same code as for a missing extension is returned.
		return CERT_NO_DEFINE;
	}
	
	/**
	 * 由傳入之自然人憑證，取得 SN 值
	 * @param cert X509Certificate
	 * @return SN of DN
	 * @throws java.lang.Exception
	 */
	public static String getSubjectSN(X509Certificate cert) throws Exception {
		// Any parsing exception from getCertType propagates unchanged to the caller.
		if (getCertType(cert) == CERT_CHT_PERSON) {
			String subjectDN = cert.getSubjectDN().getName();
			// Returns everything after the last "SN=" in the subject name, e.g. "CN=Alice,
			// SN=1234" gives "1234"; any text following it is kept too.
			return subjectDN.substring(subjectDN.lastIndexOf("SN=") + 3);
		} else {
			throw new Exception("這憑證不是自然人憑證");
		} // end if
		
	}
	

}
