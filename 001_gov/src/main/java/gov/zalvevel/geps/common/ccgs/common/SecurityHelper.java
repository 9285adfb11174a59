/*
 * Builds and opens PKCS#7 (CMS) messages with Bouncy Castle, using the signing or encryption
 * certificate and private key that a Token supplies. Signing goes through signedData and sealing
 * goes through envelop. signedEnvelopedData chains the two, so the envelope holds the whole
 * encoded signature. Each public method clears the error field first. Any failure records an
 * Errors entry through fail and returns null, which the String wrappers pass through encode, so
 * getError describes only the latest call.
 */
package gov.zalvevel.geps.common.ccgs.common;

import gov.zalvevel.geps.common.ccgs.client.GepsSecureClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.norvato.TLSignedData;
import tw.com.norvato.Token;

/**
 * <p>
 * 此類別文件說明：
 *    PKCS#7 (CMS) 簽章、信封加密與解密，使用 Token 上的金鑰。
 *    失敗時回傳 null，錯誤由 getError() 取得。
 * </p>
 */
public class SecurityHelper {
	private static Logger log = LoggerFactory.getLogger(SecurityHelper.class);
	private static final String SIGN_ALGORITHM = "SHA256withRSA";
	/**
	 * Null after a successful call, otherwise the code and message set by fail.
	 */
	private Errors error;

	public Errors getError() {
		return error;
	}

	/**
	 * 取出 PKCS#7 簽章資料中簽署者的憑證。
	 *
	 * @param base64Data Base64 編碼的簽章資料
	 * @param option 保留，傳入 0
	 */
	public X509Certificate[] readCerts(String base64Data, int option) {
		error = null;
		try {
			// Input that is not Base64 throws IllegalArgumentException here and is caught along
			// with the parse errors, so both report TOKEN_DECODE_EXCEPTION.
			TLSignedData signed = TLSignedData.decode(Base64Coder.decode(base64Data));
			X509Certificate[] certs = new X509Certificate[signed.getSignerCount()];
			for (int i = 0; i < certs.length; i++) {
				certs[i] = signed.getSignerCertificate(i);
			}
			return certs;
		} catch (Exception e) {
			return fail(Errors.TOKEN_DECODE_EXCEPTION, "解析PKCS#7憑證發生錯誤", e);
		}
	}

	/**
	 * 以簽章金鑰簽署，回傳含內容與簽署者憑證的 PKCS#7 (Base64)。
	 */
	public String signTLSignData(Token token, String data) {
		// The string becomes bytes in the platform default charset, so a verifier must compare
		// against the same encoding.
		return encode(signTLSignData(token, data.getBytes()));
	}

	public byte[] signTLSignData(Token token, byte[] data) {
		error = null;
		return signedData(token, data, SIGN_ALGORITHM, true);
	}

	/**
	 * 以 hashType (HASH_MD5、HASH_SHA1) 的摘要簽署，簽章不含內容。
	 */
	public String signOnlyWithHash(Token token, byte[] data, int hashType) {
		error = null;
		// Only HASH_MD5 selects MD5; every other value, not only HASH_SHA1, gives SHA1withRSA.
		String algorithm = (hashType == GepsSecureClient.HASH_MD5) ? "MD5withRSA" : "SHA1withRSA";
		// Passing false yields a detached signature that does not carry the data, so a verifier
		// must supply the data again.
		return encode(signedData(token, data, algorithm, false));
	}

	/**
	 * 簽署後再以收件者憑證做成信封 (Base64)。
	 */
	public String signedEnvelopedData(Token token, byte[] data, X509Certificate recipient) {
		error = null;
		byte[] signed = signedData(token, data, SIGN_ALGORITHM, true);
		// When signedData returns null it has already recorded TOKEN_SIGN_EXCEPTION, so the
		// envelope step is skipped.
		return (signed == null) ? null : encode(envelop(signed, recipient));
	}

	public String envelop(String data, X509Certificate recipient) {
		return encode(envelop(data.getBytes(), recipient));
	}

	/**
	 * 以收件者憑證的公開金鑰做成 PKCS#7 信封。
	 */
	public byte[] envelop(byte[] data, X509Certificate recipient) {
		error = null;
		// Checked first so a missing certificate gets its own code rather than the generic
		// encryption failure.
		if (recipient == null) {
			return fail(Errors.ENCRYPT_NO_CERTIFICATE, "未提供加密憑證！", null);
		}
		try {
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
			// A random content key encrypts the data with AES-256 in CBC mode, and that key is
			// itself encrypted with the certificate's public key.
			return generator.generate(new CMSProcessableByteArray(data),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
		} catch (Exception e) {
			// Every exception here, of whatever kind, is reported as ENVELOP_NOSUCH_ALGORITHM.
			return fail(Errors.ENVELOP_NOSUCH_ALGORITHM, "加密失敗", e);
		}
	}

	public byte[] decryptEnvelop(String base64Data, Token token) {
		error = null;
		byte[] data;
		try {
			data = Base64Coder.decode(base64Data);
		} catch (IllegalArgumentException e) {
			return fail(Errors.BASE64_DECODE_ERR, "Base64 解碼失敗", e);
		}
		return decryptEnvelop(data, token);
	}

	/**
	 * 以加密金鑰打開 PKCS#7 信封。
	 */
	public byte[] decryptEnvelop(byte[] data, Token token) {
		error = null;
		try {
			CMSEnvelopedData enveloped;
			try {
				// Parsed on its own so input that is not an enveloped message gets DECRYPT_ERROR
				// before the token is consulted.
				enveloped = new CMSEnvelopedData(data);
			} catch (Exception e) {
				return fail(Errors.DECRYPT_ERROR, "不是 PKCS#7 信封資料", e);
			}
			X509Certificate cert = token.getCert(GepsSecureClient.ID_ENCRYPT);
			PrivateKey key = token.getPrivateKey(GepsSecureClient.ID_ENCRYPT);
			// The recipient is matched by the issuer and serial number of the token's encryption
			// certificate. A null certificate skips the lookup and ends in the same no-match
			// branch.
			RecipientInformation recipient = (cert == null) ? null
					: enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
			if (recipient == null || key == null) {
				return fail(Errors.DECRYPT_CERT_ERROR, "此信封不是給這張憑證的，或尚未登入", null);
			}
			return recipient.getContent(new JceKeyTransEnvelopedRecipient(key));
		} catch (Exception e) {
			// Only a BadPaddingException as the direct cause gets DECRYPT_BAD_PADDING; any other
			// failure becomes DECRYPT_ERROR.
			if (e.getCause() instanceof BadPaddingException) {
				return fail(Errors.DECRYPT_BAD_PADDING, "解密失敗", e);
			}
			return fail(Errors.DECRYPT_ERROR, "解密失敗", e);
		}
	}

	public X509Certificate readSignCertFromToken(Token token) {
		return readCert(token, GepsSecureClient.ID_SIGN);
	}

	public X509Certificate readEncryptCertFromToken(Token token) {
		return readCert(token, GepsSecureClient.ID_ENCRYPT);
	}

	private X509Certificate readCert(Token token, int type) {
		error = null;
		try {
			X509Certificate cert = token.getCert(type);
			// A null certificate is reported the same way as a thrown exception, with
			// TOKEN_READ_CERT_ERROR.
			return (cert == null) ? fail(Errors.TOKEN_READ_CERT_ERROR, "無法取得憑證", null) : cert;
		} catch (Exception e) {
			return fail(Errors.TOKEN_READ_CERT_ERROR, "無法取得憑證", e);
		}
	}

	/**
	 * Leaves error alone on success, since every caller resets it first. Both the ID_SIGN
	 * certificate and the key must be present.
	 */
	private byte[] signedData(Token token, byte[] data, String algorithm, boolean withContent) {
		try {
			X509Certificate cert = token.getCert(GepsSecureClient.ID_SIGN);
			PrivateKey key = token.getPrivateKey(GepsSecureClient.ID_SIGN);
			if (cert == null || key == null) {
				return fail(Errors.TOKEN_SIGN_EXCEPTION, "無簽章金鑰，請先登入", null);
			}
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(algorithm).build(key), cert));
			// The signer certificate is embedded in the message, so it can be read back from the
			// signature itself.
			generator.addCertificate(new JcaX509CertificateHolder(cert));
			return generator.generate(new CMSProcessableByteArray(data), withContent).getEncoded();
		} catch (Exception e) {
			return fail(Errors.TOKEN_SIGN_EXCEPTION, "簽章失敗", e);
		}
	}

	private String encode(byte[] data) {
		// Null passes through so that failures stay null in the String API.
		return (data == null) ? null : new String(Base64Coder.encode(data));
	}

	private <T> T fail(int code, String msg, Exception e) {
		// When there is an exception, its message is appended after ": ".
		error = new Errors(code, (e == null) ? msg : msg + ": " + e.getMessage());
		log.error(error.toString(), e);
		return null;
	}
}
