package gov.zalvevel.geps.common.ccgs.common;

/**
 * 
 * <p>
 * 此類別文件說明：
 *    錯誤碼物件。
 * </p>
 *
 *
 */
public class Errors {
	//TokenCert 類別錯誤代碼
	public static final int TOKEN_INIT_EXCEPTION = 1;
	public static final int TOKEN_SIGN_EXCEPTION = 2;
	public static final int TOKEN_DECODE_EXCEPTION = 3;
	public static final int TOKEN_READ_CERT_ERROR = 4;
	public static final int LOGIN_FAIL = 5;
	//XMLSigner 
	public static final int SIGN_EXCEPTION = 100;
	
	//CertHelper
	public static final int CERT_DATE_NOT_BEFORE_ERROR = 301;
	public static final int CERT_DATE_NOT_AFTER_ERROR = 302;
	public static final int CERT_VERIFY_CA_ERROR = 302;
	public static final int CERT_ENCODING_ERROR = 303;
	public static final int CERT_DECODING_ERROR = 304;
	public static final int CERT_GETTYPE_ERROR = 305;
	
	//XMLHelper.valid 
	public static final int VALID_SIGN_ERROR = 201;
	
	//XMLHelper encrypt
	public static final int ENVELOP_NOSUCH_ALGORITHM = 202;
	/**
	 * CertHelper.verifyOCSPCRL reports its failures with this code, even though it sits among the
	 * XMLHelper encrypt codes.
	 */
	public static final int CERT_CRL_ERROR = 203;
	public static final int DECRYPT_ERROR = 204;
	public static final int DECRYPT_CERT_ERROR = 205;
	public static final int DECRYPT_BAD_PADDING = 206;
	public static final int ENCRYPT_NO_CERTIFICATE = 207;
	
	//XMLHelper loadXMLToDocument
	public static final int XML_VALID_EXCEPTION = 401;

	// 初始化 & 金鑰庫
	public static final int BASE64_DECODE_ERR = 901;       // 金鑰檔 Base64 解碼失敗
	/**
	 * Key store codes use the 9xx range, with 901 for key file decoding and 999 kept for
	 * uncategorised errors.
	 */
	public static final int LOADING_KEYSTORE_ERR = 910;    // 金鑰庫載入失敗
	public static final int GET_KEYSTORE_CERT_ERR = 911;   // 金鑰庫憑證取得失敗
	
	//其他錯誤
	public static final int OTHER_ERR = 999;
	private int code;
	private String msg;

	/**
	 * constructor
	 * 
	 * @param errorCode 錯誤碼
	 * @param msg 錯誤訊息
	 */
	public Errors(int errorCode, String msg) {
		this.code = errorCode;
		this.msg = msg;
	}
	
	/**
	 * <p>
	 * 此方法文件說明：
	 *     取得錯誤碼。
	 * </p>
	 *
	 * @return 錯誤碼
	 */
	public int getCode() {
		return code;
	}

	/**
	 * to String
	 */
	@Override
	public String toString() {
		// Writes the code in brackets, then the message. Code 302 with "憑證己過期" gives "[302]憑證己過期".
		return "["+code+"]" + msg;
	}
	
	
}
