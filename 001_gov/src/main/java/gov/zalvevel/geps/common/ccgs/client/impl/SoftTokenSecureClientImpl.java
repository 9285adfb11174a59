/*
 * Implements the secure-client operations over a single PKCS#12 key store, passing the
 * cryptographic work to a SecurityHelper and a SoftToken that each constructor logs into at once.
 * Failures are never thrown to the caller. Most operations clear the shared error field, return
 * null or false when the helper fails, and copy the helper's error, so getError() must be read
 * right after the call it belongs to. Slot ids are accepted but never consulted, because there is
 * only one token.
 */
package gov.zalvevel.geps.common.ccgs.client.impl;

import gov.zalvevel.geps.common.ccgs.client.GepsSecureClient;
import gov.zalvevel.geps.common.ccgs.common.CertInfo;
import gov.zalvevel.geps.common.ccgs.common.Errors;
import gov.zalvevel.geps.common.ccgs.common.FileUtil;
import gov.zalvevel.geps.common.ccgs.common.Installer;
import gov.zalvevel.geps.common.ccgs.common.SecurityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.norvato.SoftToken;
import tw.com.norvato.TokenException;

/**
 * 此為軟體憑證的實作類別
 */
public class SoftTokenSecureClientImpl implements GepsSecureClient {

    private static Logger log = LoggerFactory.getLogger(SoftTokenSecureClientImpl.class);
    /**
     * Shared by every operation; after a null result its getError() holds the cause that is copied
     * into error.
     */
    private SecurityHelper helper = new SecurityHelper();
    /**
     * Overwritten by each getCertInfo call with the certificates it just parsed.
     */
    private X509Certificate[] signCerts;
    private byte[] data;
    /**
     * Null after a successful call; otherwise the cause of the most recent failure.
     */
    private Errors error;
    private SoftToken token;
    /**
     * keyStore is the full file path handed to SoftToken; pinCode is kept so initToken can log in
     * again.
     */
    private String aliasName, keyStore, pinCode, keyPass;
    /**
     * False, so the three-argument constructor skips Installer.installLib unless this is changed.
     */
    private static boolean doInstall = false;

    public SoftTokenSecureClientImpl() {
        log.info(System.getProperty("java.io.tmpdir"));
        String keyStoreName = null;
        try {
            // Reads the keys pkcs12.file, pkcs12.alias and pkcs12.pin from a classpath properties
            // resource; the bundle has copied the values by the time the stream is closed.
            InputStream is = SoftTokenSecureClientImpl.class.getResourceAsStream("/gov/zalvevel/geps/common/ccgs/common/KeyStore.properties");
            ResourceBundle rb = new PropertyResourceBundle(is);
            is.close();
            keyStoreName = rb.getString("pkcs12.file");
            // For example, tmpdir "/tmp", separator "/" and pkcs12.file "a.p12" give keyStore
            // "/tmp/a.p12", the place the next step extracts the file to.
            keyStore = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + (rb.getString("pkcs12.file"));
            aliasName = rb.getString("pkcs12.alias");
            pinCode = rb.getString("pkcs12.pin");
        } catch (IOException e) {
            log.error(e.getMessage(), e.fillInStackTrace());
        }
        FileUtil fUtil = new FileUtil();
        log.info("java.io.tmpdir" + System.getProperty("java.io.tmpdir"));
        try {
            // Copies the key store out of the JAR into tmpdir so that the path built above names a
            // real file before SoftToken opens it; a failure here is only logged.
            fUtil.extractFromJAR(keyStoreName, System.getProperty("java.io.tmpdir"));
        } catch (IOException e1) {
            log.error(e1.getMessage(), e1.fillInStackTrace());
        }
        token = new SoftToken(keyStore, aliasName);
        try {
            // A failed login does not abort construction: TokenException becomes LOGIN_FAIL and
            // any other exception becomes TOKEN_INIT_EXCEPTION, both available through getError().
            token.login(pinCode);
        } catch (TokenException e) {
            log.error(e.getMessage(), e.fillInStackTrace());
            error = new Errors(Errors.LOGIN_FAIL, e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e.fillInStackTrace());
            error = new Errors(Errors.TOKEN_INIT_EXCEPTION, e.getMessage());
        }
    }

    /**
     * 指定PKCS#12(p12、pfx檔案名稱), PIN, KeyAliasName
     */
    public SoftTokenSecureClientImpl(String keyStore, String pinCode, String aliasName) {
        // Uses the caller's path, PIN and alias as given, with no extraction from the JAR.
        this.keyStore = keyStore;

        this.pinCode = pinCode;

        this.aliasName = aliasName;

        token = new SoftToken(keyStore, aliasName);
        try {
            if (doInstall) {
                Installer.installLib();
            }
            token.login(pinCode);
        } catch (TokenException e) {
            log.error(e.getMessage(), e.fillInStackTrace());
            error = new Errors(Errors.LOGIN_FAIL, e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e.fillInStackTrace());
            error = new Errors(Errors.TOKEN_INIT_EXCEPTION, e.getMessage());
        }
    }

    public X509Certificate[] parseCert(String base64Data) {
        error = null;
        // A null result marks a parse failure, and the helper's error is copied.
        X509Certificate[] certs = helper.readCerts(base64Data, 0);
        if (certs == null) {
            error = helper.getError();
        }
        return certs;
    }

    public String sign(String data) {
        error = null;
        String rtn = helper.signTLSignData(token, data);
        if (rtn == null) {
            error = helper.getError();
        }
        return rtn;
    }

    /**
     * Drops the current SoftToken, builds a new one from the stored path and alias, and logs in
     * with the stored PIN; only TokenException is caught here.
     */
    public boolean initToken() {
        error = null;
        // 軟體憑證
        token = new SoftToken(keyStore, aliasName);
        try {
            boolean result = token.login(pinCode);
            log.debug("login :" + result);
            if (result) {
                return true;
            } else {
                log.error("Token login false");
                error = new Errors(Errors.LOGIN_FAIL, "登入失敗");
                return false;
            }
        } catch (TokenException e) {
            error = new Errors(Errors.TOKEN_INIT_EXCEPTION, "token initial error");
            log.error(e.getMessage(), e.fillInStackTrace());
            return false;
        }
    }

    public String decryptEnvelopData(String base64Data) {
        error = null;
        String strResult = null;
        byte[] result = helper.decryptEnvelop(base64Data, token);
        if (result == null) {
            error = helper.getError();
            log.error("decrypt envelop error:" + error.toString());
        } else {
            // Converts the decrypted bytes using the platform default charset.
            strResult = new String(result);
        }
        return strResult;
    }

    public Errors getError() {
        return error;
    }

    public String envelopData(String data, X509Certificate recipient) {
        error = null;
        String result = helper.envelop(data, recipient);
        if (result == null) {
            error = helper.getError();
        }
        return result;
    }

    public CertInfo[] getCertInfo(String base64Data) {
        // Does not clear error itself; parseCert does, so error afterwards reflects the parse.
        signCerts = parseCert(base64Data);
        if (signCerts == null) {
            return null;
        }
        // One CertInfo per parsed certificate, in the same order.
        CertInfo[] info = new CertInfo[signCerts.length];
        for (int i = 0; i < signCerts.length; i++) {
            info[i] = new CertInfo(signCerts[i]);
        }
        return info;
    }

    /**
     * The type value goes straight to token.getCert; slot is not used, since the key store holds
     * one identity.
     */
    public X509Certificate getTokenCert(int type, int slot) {
        error = null;
        X509Certificate cert = null;
        try {
            cert = token.getCert(type);
        } catch (CertificateException e) {
            error = new Errors(Errors.GET_KEYSTORE_CERT_ERR, "取得 KeyStore 憑證發生錯誤.");
            log.error("Get Cert Error.", e);
        }
        return cert;
    }

    public boolean isTokenPresent(int slotId) {
        // Both constructors always assign token, so this is true after construction whatever
        // slotId is given.
        return token != null;
    }

    public boolean login(String pin, int slotId) {
        error = null;
        boolean result = false;
        try {
            // Uses the PIN passed in here, not the stored pinCode.
            result = token.login(pin);
            log.debug("login :" + result);
            if (result) {
                return result;
            } else {
                log.error("Token login false");
                error = new Errors(Errors.LOGIN_FAIL, "login return false");
                return false;
            }
        } catch (TokenException e) {
            error = new Errors(Errors.TOKEN_INIT_EXCEPTION, e.getMessage());
            log.error(e.getMessage(), e);
            return result;
        }
    }

    public void logout() {
        if (token != null) {
            token.logout();
        }
    }

    public String signOnlyWithHash(String data, int hashType) {
        error = null;
        // The text is turned into bytes with the default charset, and hashType is passed on
        // unchanged.
        String rtn = helper.signOnlyWithHash(token, data.getBytes(), hashType);
        if (rtn == null) {
            error = helper.getError();
            log.error("簽章失敗" + error.toString());
            return null;
        }
        return rtn;
    }

    public String signedEnvelopData(String data, X509Certificate recipient) {
        error = null;
        // Works from the token's key together with the recipient certificate; the data bytes use
        // the default charset.
        String result = helper.signedEnvelopedData(token, data.getBytes(), recipient);
        if (result == null) {
            error = helper.getError();
        }
        return result;
    }

    public byte[] decryptEnvelopData(byte[] byData) {
        error = null;
        // Unlike the String variant, this returns the raw decrypted bytes.
        byte[] result = helper.decryptEnvelop(byData, token);
        if (result == null) {
            error = helper.getError();
            log.error("decrypt envelop error:" + error.toString());
        }
        return result;
    }

    public byte[] envelopData(byte[] byData, X509Certificate recipient) {
        error = null;
        byte[] result = helper.envelop(byData, recipient);
        if (result == null) {
            error = helper.getError();
        }
        return result;
    }

    public byte[] sign(byte[] byData) {
        error = null;
        // 軟體憑證
        byte[] rtn = helper.signTLSignData(token, byData);
        if (rtn == null) {
            error = helper.getError();
        }
        return rtn;
    }

    public String getTokenSerialNumber(int slotId) {
        // This implementation always returns null.
        return null;
    }
}
