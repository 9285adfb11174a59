package gov.zalvevel.geps.common.ccgs.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.norvato.OCSP;

/**
 * 
 * <p>
 * 此類別文件說明：
 * 憑證相關處理類別
 * </p>
 *
 *
 */
public class CertHelper {
	private static Logger log = LoggerFactory.getLogger(CertHelper.class);
	/**
	 * Holds the latest failure set by a verify method. A later success never clears it, so read it
	 * only right after a call that returned false.
	 */
	private Errors error;
	/**
	 * These index into the array from X509Certificate.getKeyUsage(), which follows the X.509
	 * KeyUsage bit order. Changing a value makes the checks below test a different usage.
	 */
	private static final int digitalSignature = 0;
	private static final int nonRepudiation = 1;
	private static final int keyEncipherment = 2;
	private static final int dataEncipherment = 3;
	private static final int keyAgreement = 4;
	private static final int keyCertSign = 5;
	private static final int cRLSign = 6;

	/**
	 * 將X509Certificate憑證編碼為BASE64字串。
	 * 
	 * @param cert
	 *            憑證
	 * @return BASE64編碼後的憑證
	 * @throws CertificateEncodingException
	 *             CertificateEncodingException
	 */
	public String encodeCert(X509Certificate cert) throws CertificateEncodingException {
		// Stays null when the encoder returns null.
		String strBase64 = null;
		char[] chResult = Base64Coder.encode(cert.getEncoded());
		if (chResult != null) {
			strBase64 = new String(chResult);
		}
		return strBase64;
	}

	/**
	 * 將憑證BASE64之後的字串將憑證格
	 * 式化為X509Certificate憑證。
	 * 
	 * @param strCert
	 *            憑證
	 * @return X509Certificate憑證
	 * @throws CertificateException
	 *             CertificateException
	 */
	public X509Certificate decodeCert(String strCert) throws CertificateException {
		X509Certificate cert = null;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream bis = new ByteArrayInputStream(Base64Coder.decode(strCert));
		cert = (X509Certificate) cf.generateCertificate(bis);
		return cert;
	}

	/**
	 * 由憑證檔路徑讀取憑證。
	 * 
	 * @param path
	 *            X509 憑證檔路徑
	 * @return X509憑證物件
	 * @throws CertificateException
	 *             CertificateException
	 * @throws IOException
	 *             IOException
	 */
	public X509Certificate readCertFromFile(String path)
			throws CertificateException, IOException {

		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {
			// init
			fis = new FileInputStream(path);
			bis = new BufferedInputStream(fis);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = null;

			// process
			if (bis.available() > 0) {
				// Only the first certificate in the file is parsed. An empty file returns null
				// rather than throwing.
				cert = (X509Certificate) cf.generateCertificate(bis);
			}
			return cert;
		} finally {
			// expunge resource
			if (bis != null) {
				// Closing the buffered stream also closes the FileInputStream beneath it.
				bis.close();
			}
		}
	}

	// 驗證日期
	/**
	 * 憑證日期驗證。
	 * 
	 * @param cert
	 *            欲驗證之憑證
	 * @return true 驗證成功 false 驗證失敗
	 */
	private boolean verifyDate(X509Certificate cert) {
		try {
			// Checks against the current time. Expired and not-yet-valid map to separate error
			// codes.
			cert.checkValidity();
			log.debug("驗證日期成功");
			return true;
		} catch (CertificateExpiredException e) {
			log.debug("驗證日期失敗:" + e.getMessage(), e.fillInStackTrace());
			error = new Errors(Errors.CERT_DATE_NOT_AFTER_ERROR, "憑證己過期");
			return false;
		} catch (CertificateNotYetValidException e) {
			log.debug("驗證日期失敗:" + e.getMessage(), e.fillInStackTrace());
			error = new Errors(Errors.CERT_DATE_NOT_BEFORE_ERROR, "憑證日期未啟用");
			return false;
		} // end try-catch
	}

	/**
	 * 檢查憑證OCSP/CRL。
	 * 
	 * @param cert
	 *            欲驗證之憑證
	 * @return true 驗證成功 false 驗證失敗
	 */
	public boolean verifyOCSPCRL(X509Certificate cert) {

		// 驗證憑證清冊
		int rtn = OCSP.checkStatus(cert);
		// 顯示驗證結果
		log.info("ocsp checkStatus return code:" + rtn);
		log.info("12");
		// Any nonzero status counts as a failure, and the raw code goes into the message.
		if (rtn != 0) {
			error = new Errors(Errors.CERT_CRL_ERROR, "RESULE IS:  " + rtn);
			return false;
		}
		return true;
	}

	/**
	 * 取得驗證錯誤訊息。
	 * 
	 * @return 驗證錯誤訊息
	 */
	public Errors getError() {
		return error;
	}

	/**
	 * 驗證憑證的 CA 簽章。
	 * 
	 * @param cert
	 *            欲驗證簽章的憑證
	 * @param issuer
	 *            憑證的發行者憑證
	 * @return true:驗證成功; false:驗證失敗，可從 getError 取得原因
	 */
	public boolean verifyCert(X509Certificate cert, X509Certificate issuer) {
		try {
			// 驗證發行者簽章
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e.fillInStackTrace());
			error = new Errors(Errors.CERT_VERIFY_CA_ERROR, "憑證 CA 驗證錯誤");
			return false;
		}
	}

	/**
	 * 判斷憑證是否可簽章
	 * 
	 * @param cert
	 * @return true:憑證可簽章，否則 false。
	 */
	public boolean isCertCanSign(X509Certificate cert) {
		// A certificate without the KeyUsage extension gives null here and is treated as unable to
		// sign.
		if (cert.getKeyUsage() != null && (cert.getKeyUsage()[digitalSignature]
				|| cert.getKeyUsage()[nonRepudiation]))
			return true;
		else
			return false;
	}

	/**
	 * 判斷憑證是否可加解密
	 * 
	 * @param cert
	 * @return true:憑證可加解密，否則 false。
	 */
	public boolean isCertCanEncrypt(X509Certificate cert) {
		if (cert.getKeyUsage() != null && (cert.getKeyUsage()[keyEncipherment]
				|| cert.getKeyUsage()[dataEncipherment]))
			return true;
		else
			return false;
	}
}
