/*
 * Implements the secure-client operations over hardware tokens reached through Module2. The
 * class's static initializer installs the native library and initializes the module once, and each
 * instance then records the available slot ids; every requested slot is resolved to the first of
 * them. login, isTokenPresent and getTokenSerialNumber replace the shared token field, and sign,
 * signOnlyWithHash, signedEnvelopData and decryptEnvelopData act on whichever token was stored
 * last, so one of those three must run first. Failures are reported through a null or false return
 * plus the error field.
 */
package gov.zalvevel.geps.common.ccgs.client.impl;

import gov.zalvevel.geps.common.ccgs.client.GepsSecureClient;
import gov.zalvevel.geps.common.ccgs.common.Base64Coder;
import gov.zalvevel.geps.common.ccgs.common.CertInfo;
import gov.zalvevel.geps.common.ccgs.common.Errors;
import gov.zalvevel.geps.common.ccgs.common.Installer;
import gov.zalvevel.geps.common.ccgs.common.SecureData;
import gov.zalvevel.geps.common.ccgs.common.SecurityHelper;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.norvato.Module2;
import tw.com.norvato.TLSignedData;
import tw.com.norvato.Token;
import tw.com.norvato.TokenException;

public class TokenSecureClientImpl implements GepsSecureClient {

    private static Logger log = LoggerFactory.getLogger(TokenSecureClientImpl.class);
    /**
     * Holds the signer certificates from the most recent parseCert, overwritten on each call.
     */
    private X509Certificate[] signerCert = null;
    private SecurityHelper tlHelper = new SecurityHelper();
    /**
     * Set by the constructor; it stays null if Module2.getInstance throws, because that exception
     * is only logged.
     */
    private Module2 module;
    /**
     * The token chosen by the last login, isTokenPresent or getTokenSerialNumber call.
     */
    private Token token;
    private Errors error;
    private byte[] data;
    /**
     * Slot ids reported at construction; only the first entry is ever consulted.
     */
    private int[] availToken;
    private static boolean doInstall = true;

    static {
        // Runs once, when the class is initialized and before any constructor; installation errors
        // are logged and initialization continues.
        try {
            if (doInstall) {
                Installer.installLib(); // 輔助安裝原生程式庫
            }
        } catch (Exception e) {
            log.error("Initial TokenSecureClientImpl Error.", e);
        }
        boolean initResult = false;
        try {
            log.info("start initial module--------------------");
            // The result is only logged. An exception from initialize is not caught, so it would
            // fail class initialization with ExceptionInInitializerError.
            initResult = Module2.initialize();
        } finally {
            log.info("initResult=" + initResult);
            log.info("end initial module--------------------");
        }
    }

    public TokenSecureClientImpl() {
        try {
            module = Module2.getInstance();
            // Read only here, so slot resolution uses the slots that were present when this
            // instance was built.
            availToken = module.getTokens();
            for (int i = 0; i < availToken.length; i++) {
                log.info("token[" + i + "] :" + availToken[i]);
            }
        } catch (Exception e) {
            log.error("TokenSecureClientImpl construct error", e);
        } finally {
            log.info("end TokenSecureClientImpl construct");
        }
    }

    // 只比對第一個可用的 token：相同則沿用 slotId，否則改用該 token
    private int getAvailSlot(int slotId) {
        // With availToken {3, 5}: slotId 3 gives 3, and slotId 5 or 9 also gives 3; a null or
        // empty list gives -1.
        int availSlot = -1;
        if (availToken != null && availToken.length > 0) {
            if (slotId == availToken[0]) {
                availSlot = slotId;
            } else {
                availSlot = availToken[0];
            }
        }
        return availSlot;
    }

    public X509Certificate[] parseCert(String base64Data) {
        error = null;
        try {
            // Base64 text is decoded to bytes and then to signed data; one certificate is taken
            // per signer, in signer order.
            TLSignedData tlSigned = TLSignedData.decode(Base64Coder.decode(base64Data));
            int count = tlSigned.getSignerCount();
            signerCert = new X509Certificate[count];
            for (int j = 0; j < count; j++) {
                signerCert[j] = tlSigned.getSignerCertificate(j);
            }
            return signerCert;
        } catch (TokenException e) {
            // Only TokenException is turned into TOKEN_DECODE_EXCEPTION.
            error = new Errors(Errors.TOKEN_DECODE_EXCEPTION, "解析PKCS#7憑證發生錯誤");
            log.error(e.getMessage(), e.fillInStackTrace());
            return null;
        }
    }

    public CertInfo[] getCertInfo(String base64Data) {
        error = null;
        signerCert = parseCert(base64Data);
        if (signerCert == null) {
            return null;
        }
        CertInfo[] info = new CertInfo[signerCert.length];
        for (int i = 0; i < signerCert.length; i++) {
            info[i] = new CertInfo(signerCert[i]);
        }
        return info;
    }

    public Errors getError() {
        return error;
    }

    public boolean login(String pin, int slotId) {
        error = null;
        // Replaces the requested slot with the first available one, or -1 when there is none.
        slotId = getAvailSlot(slotId);
        token = module.getToken(slotId);
        boolean result = false;

        //判斷是否為政府IC
        log.info("check IC card type..");
        try {
            // Before the PIN is sent, reads the encryption certificate; getTokenCert resolves slot
            // 0 the same way, clears error, and logs out its token in finally.
            X509Certificate encCert = getTokenCert(GepsSecureClient.ID_ENCRYPT, 0);
            if (encCert == null) {
                log.error("讀取憑證失敗，請備妥政府採購卡及讀卡機！");
                error = new Errors(Errors.LOGIN_FAIL, "讀取憑證失敗，請備妥政府採購卡及讀卡機");
                return false;
            } else {
                CertInfo certInfo = new CertInfo(encCert);
                CertInfo.CertType certType = certInfo.getCertType();
                CertInfo.CardType cardType = certInfo.getCardType();
                log.info("get IC card type..");
                // The type check only logs; once a certificate has been read, login goes ahead for
                // any card type.
                if ((certType == CertInfo.CertType.MOEACA || certType == CertInfo.CertType.GTESTCA)
                        && cardType == CertInfo.CardType.SECONDARY) {
                    log.info("success  MoEACA IC card info check ..");
                }
            }

            //進行登入行為
            result = token.login(pin);
            log.debug("login :" + result);
            if (result) {
                return result;
            } else {
                log.error("Token login false");
                error = new Errors(Errors.LOGIN_FAIL, "登入失敗");
                return false;
            }
        } catch (TokenException e) {
            error = new Errors(Errors.TOKEN_INIT_EXCEPTION, "token initial error");
            log.error(e.getMessage(), e);
            // result is still false here.
            return result;
        }
    }

    public void logout() {
        if (token != null) {
            token.logout();
        }
    }

    public String sign(String data) {
        error = null;
        // Signs with the stored token, so the outcome depends on which slot was selected last.
        String rtn = tlHelper.signTLSignData(token, data);
        if (rtn == null) {
            error = tlHelper.getError();
        }
        return rtn;
    }

    /**
     * Unlike the public overload, this does not reset error first, so an earlier error is left in
     * place on success.
     */
    private String signOnlyWithHash(SecureData data, int hashType) {
        String rtn = tlHelper.signOnlyWithHash(token, data.getBytes(), hashType);
        if (rtn == null) {
            error = tlHelper.getError();
            log.error("簽章失敗" + error.toString());
            return null;
        }
        return rtn;
    }

    public String signOnlyWithHash(String data, int hashType) {
        error = null;
        // The text is turned into bytes with the default charset.
        String rtn = tlHelper.signOnlyWithHash(token, data.getBytes(), hashType);
        if (rtn == null) {
            error = tlHelper.getError();
            log.error("簽章失敗" + error.toString());
            return null;
        }
        return rtn;
    }

    private String signedEnvelopData(SecureData data, X509Certificate recipient) {
        String result = tlHelper.signedEnvelopedData(token, data.getBytes(), recipient);
        if (result == null) {
            error = tlHelper.getError();
        }
        return result;
    }

    public String signedEnvelopData(String data, X509Certificate recipient) {
        error = null;
        String result = tlHelper.signedEnvelopedData(token, data.getBytes(), recipient);
        if (result == null) {
            error = tlHelper.getError();
        }
        return result;
    }

    public String decryptEnvelopData(String base64Data) {
        error = null;
        String strResult = null;
        byte[] result = tlHelper.decryptEnvelop(base64Data, token);
        if (result == null) {
            error = tlHelper.getError();
            log.error("decrypt envelop error:" + error.toString());
        } else {
            strResult = new String(result);
        }
        return strResult;
    }

    public X509Certificate getTokenCert(int type, int slot) {
        error = null;
        X509Certificate cert = null;
        Token certToken = null;
        try {
            // The same slot resolution as login, so the certificate comes from the first available
            // token.
            slot = getAvailSlot(slot);
            certToken = module.getToken(slot);

            // Any other type value leaves cert null and produces TOKEN_READ_CERT_ERROR.
            switch (type) {
                case ID_ENCRYPT:
                    cert = tlHelper.readEncryptCertFromToken(certToken);
                    break;
                case ID_SIGN:
                    cert = tlHelper.readSignCertFromToken(certToken);
                    break;
            }
            if (cert == null) {
                error = new Errors(Errors.TOKEN_READ_CERT_ERROR, "無法取得憑證");
            }
        } finally {
            // Logs out even after a successful read, so reading a certificate does not leave that
            // token logged in.
            certToken.logout();
        }
        return cert;
    }

    public String envelopData(String data, X509Certificate recipient) {
        error = null;
        String result = null;
        // A null recipient is rejected before the helper is called.
        if (recipient == null) {
            error = new Errors(Errors.ENCRYPT_NO_CERTIFICATE, "未提供加密憑證！");
        } else {
            result = tlHelper.envelop(data, recipient);
            // A non-null helper error counts as failure even when a result came back, and that
            // result is discarded.
            if (result == null || (tlHelper.getError() != null)) {
                error = tlHelper.getError();
                result = null;
            }
        }
        return result;
    }

    public boolean isTokenPresent(int slotId) {
        boolean isPresent = false;
        try {
            slotId = getAvailSlot(slotId);
            // Side effect: replaces the shared token, so this check also chooses the token that
            // later signing and decryption use; error is set on an exception but never cleared on
            // success.
            token = module.getToken(slotId);
            isPresent = token.isTokenPresent();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex.fillInStackTrace());
            error = new Errors(Errors.TOKEN_INIT_EXCEPTION, "請確認讀卡機是否就緒");
        }
        return isPresent;
    }

    public byte[] decryptEnvelopData(byte[] byData) {
        error = null;
        // Decrypts with the stored token and returns the raw bytes without converting them to a
        // string.
        byte[] result = tlHelper.decryptEnvelop(byData, token);
        if (result == null) {
            error = tlHelper.getError();
            log.error("decrypt envelop error:" + error.toString());
        }
        return result;
    }

    public byte[] envelopData(byte[] byData, X509Certificate recipient) {
        error = null;
        // Unlike the String variant, there is no null check on recipient here.
        byte[] result = tlHelper.envelop(byData, recipient);
        if (result == null) {
            error = tlHelper.getError();
        }
        return result;
    }

    public byte[] sign(byte[] byData) {
        error = null;
        byte[] rtn = tlHelper.signTLSignData(token, byData);
        if (rtn == null) {
            error = tlHelper.getError();
        }
        return rtn;
    }

    public String getTokenSerialNumber(int slotId) {
        // Also replaces the shared token field before returning its serial number.
        slotId = getAvailSlot(slotId);
        token = module.getToken(slotId);
        return token.getSerialNumber();
    }
}
