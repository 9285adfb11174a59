/*
 * Browser applet that lets page scripts read certificate fields from a token, check a PIN, sign,
 * encrypt and decrypt. Each public method first builds a fresh GepsSecureClient through
 * initTokenSecure, picked by the token type from the TOKEN_TYPE parameter or setTokenType. It then
 * calls that client and stores any failure in the shared errors field. showErrorMsg may raise that
 * error as a JavaScript alert. PIN-based operations log in, run the token call inside doPrivileged
 * (sign and decrypt behind a short popup window), and log out in a finally block. Scripts read the
 * last error through getErrorMsg after a method returns.
 */
package gov.zalvevel.geps.common.ccgs.client;

import gov.zalvevel.geps.common.ccgs.GepsSecureException;
import gov.zalvevel.geps.common.ccgs.client.impl.SoftTokenSecureClientImpl;
import gov.zalvevel.geps.common.ccgs.client.impl.TokenSecureClientImpl;
import gov.zalvevel.geps.common.ccgs.common.CertHelper;
import gov.zalvevel.geps.common.ccgs.common.CertInfo;
import gov.zalvevel.geps.common.ccgs.common.Errors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GepsSecureApplet extends JApplet {

    private static Logger log = LoggerFactory.getLogger(GepsSecureApplet.class);
    /**
     * Error of the current call. initTokenSecure clears it at the start of every public operation,
     * and getErrorMsg and showErrorMsg read it afterwards.
     */
    private Errors errors;
    /**
     * Accepted values for tokenType: TOKEN (1) makes a TokenSecureClientImpl and SOFT_TOKEN (2)
     * makes a SoftTokenSecureClientImpl.
     */
    final int TOKEN = 1;
    final int SOFT_TOKEN = 2;
    /**
     * Zero suppresses non-critical alerts. Any other value lets showErrorMsg alert every recorded
     * error. Critical errors are alerted whatever this holds.
     */
    private int showJsErroMsg = 0;
    private int tokenType = TOKEN;
    /**
     * Replaced by initTokenSecure on every public call. The inner classes and finally blocks read
     * it, so it is a field and not a local.
     */
    private GepsSecureClient client = null;
    /**
     * Indicator images loaded from the classpath. Each label goes into the temporary popup window
     * shown while signing, encrypting or decrypting.
     */
    private Image imageSign = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("gov/zalvevel/geps/common/ccgs/images/sign.gif"));
    private JLabel signLabel = new JLabel(new ImageIcon(imageSign));
    private Image imageEncrypt = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("gov/zalvevel/geps/common/ccgs/images/encrypt.gif"));
    private JLabel encryptLabel = new JLabel(new ImageIcon(imageEncrypt));
    private Image imageDecrypt = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("gov/zalvevel/geps/common/ccgs/images/decrypt.gif"));
    private JLabel decryptLabel = new JLabel(new ImageIcon(imageDecrypt));

    /**
     * The parameters are read once here. Later changes go through setTokenType and
     * setShowJsErroMsg.
     */
    @Override
    public void init() {
        try {
            log.info("info init applet--------");
            // Fetched before anything else. If this call throws, the outer catch logs it, the
            // parameters below are never read, and window stays null, so no alert can be shown
            // later.
            window = JSObject.getWindow(this);
            signLabel.setOpaque(true);
            encryptLabel.setOpaque(true);
            decryptLabel.setOpaque(true);

            // A missing or empty TOKEN_TYPE keeps TOKEN. A non-numeric value such as "abc" is
            // logged and also keeps TOKEN, while "2" selects SOFT_TOKEN.
            String strTokenType = this.getParameter("TOKEN_TYPE");
            if (strTokenType != null && !strTokenType.equals("")) {
                try {
                    tokenType = Integer.valueOf(strTokenType);
                } catch (Exception ex) {
                    log.error("TOKEN_TYPE invalid ", ex);
                }
            }

            // Same parsing as TOKEN_TYPE. A missing or invalid value keeps 0, so only critical
            // errors are alerted.
            String strShowJsMsg = this.getParameter("SHOW_JS_MSG");
            if (strShowJsMsg != null && !strShowJsMsg.equals("")) {
                try {
                    showJsErroMsg = Integer.valueOf(strShowJsMsg);
                } catch (Exception ex) {
                    log.error("init param error ", ex);
                }
            }
            // invokeAndWait runs the layout setup on the event dispatch thread and blocks init
            // until it finishes. Checked exceptions it throws land in the catch below.
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    initComponents();
                }
            });
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
    /**
     * Browser window object, used only to call alert. It stays null when init failed before
     * assigning it.
     */
    private JSObject window = null;

    /**
     * Creates the client for the current tokenType inside doPrivileged, so its permission checks
     * do not depend on less-privileged callers further up the stack.
     */
    private void initTokenSecure() {
        // Cleared first so an error left by the previous call is not reported again for this one.
        errors = null;
        AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                try {

                    // The field is not cleared beforehand. A tokenType that matches neither case
                    // keeps the client from an earlier call.
                    switch (tokenType) {
                        case TOKEN:
                            client = new TokenSecureClientImpl();
                            break;
                        case SOFT_TOKEN:
                            client = new SoftTokenSecureClientImpl();
                            break;
                    }
                } catch (Throwable ex) {
                    // A constructor failure counts as critical, so it is alerted even when
                    // showJsErroMsg is 0.
                    errors = new Errors(Errors.TOKEN_INIT_EXCEPTION, ex.getMessage());
                    log.error(ex.getMessage(), ex);
                    showErrorMsg(true);
                    return null;
                } finally {
                    // A throw from finally replaces the return. With no client ever created, this
                    // exception leaves doPrivileged and the public caller, before that caller's
                    // own try block.
                    if (client == null) {
                        throw new GepsSecureException("geps secure client create fail~~~~");
                    }
                    log.info("end init token");
                }
                return null;

            }
        });
    }

    /**
     * Null layout means absolute positioning. Nothing is added to the applet area here.
     */
    private void initComponents() {
        getContentPane().setLayout(null);
    }

    /**
     * Alerts the getErrorMsg text through the page's JavaScript alert. It does nothing when the
     * error is non-critical and showJsErroMsg is 0, when window is null, or when no error is
     * recorded.
     */
    private void showErrorMsg(boolean isCritical) {
        if (showJsErroMsg == 0 && !isCritical) {
            return;
        }
        if (window != null) {
            if (errors != null) {
                String errMsg[] = {getErrorMsg().toString()};
                log.error("error message =" + getErrorMsg().toString());
                window.call("alert", errMsg);
            }
        }
    }

    /**
     * Non-critical variant used by the public operations.
     */
    private void showErrorMsg() {
        showErrorMsg(false);
    }

    /********************** start 給外部使用方法 ********************/
    /**
     * 取得憑證細部類型
     *
     * @return 返回憑證細部類型，取不到憑證則回傳"-1"
     */
    public String getDetailType(int certType) {
        // Pattern shared by the certificate getters below: recreate the client, read the
        // certificate with certType and 0, and on a null certificate copy the client's error. Here
        // the fallback result is "-1".
        log.info("getDetailType() begin");
        initTokenSecure();
        String detailType = "-1";
        X509Certificate cert = client.getTokenCert(certType, 0);
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            detailType = certInfo.getDetailType() + "";
        } else {
            errors = client.getError();
        }
        log.info("getDetailType() end");
        // Non-critical, so the alert only appears when showJsErroMsg is non-zero. The script can
        // still read getErrorMsg.
        if (errors != null) {
            showErrorMsg();
        }
        return detailType;
    }

    /**
     * 取得憑證的卡片類型
     *
     * @return 返回卡片類型，取不到則回傳空字串""
     */
    public String getCardType(int certType) {
        // Returns the empty string both when no certificate is read and when the certificate
        // carries no card type. Only the first case records an error.
        log.info("getCardType() begin");
        initTokenSecure();

        String cardType = "";
        X509Certificate cert = client.getTokenCert(certType, 0);
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            // A certificate without a card type leaves the result empty and sets no error.
            if (certInfo.getCardType() != null) {
                cardType = certInfo.getCardType().getType() + "";
            }
        } else {
            errors = client.getError();
        }
        log.info("getCardType() end");
        if (errors != null) {
            showErrorMsg();
        }
        return cardType;
    }

    /**
     * 取得 憑證使用期限結束時間
     *
     * @return 返回憑證使用期限結束時間
     */
    public long getCertNotAfter(int certType) {
        log.info("getCertNotAfter() begin");
        initTokenSecure();

        // Stays 0 when no certificate is read. Otherwise it is milliseconds since the epoch, taken
        // from Date.getTime.
        long notAfter = 0;
        X509Certificate cert = client.getTokenCert(certType, 0);
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            notAfter = certInfo.getNotAfter().getTime();
        } else {
            errors = client.getError();
        }
        log.info("getCertNotAfter() end");
        if (errors != null) {
            showErrorMsg();
        }
        return notAfter;
    }

    /**
     * 取得用戶的憑證序號
     *
     * @return 返回用戶的憑證序號
     */
    public String getSerialNumber(int certType) {
        log.info("getSerialNumber() begin");
        initTokenSecure();
        X509Certificate cert = client.getTokenCert(certType, 0);
        // Empty on a missing certificate. Otherwise it is whatever CertInfo reports as the serial
        // number.
        String sn = "";
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            sn = certInfo.getSerialNumber();
        } else {
            errors = client.getError();
        }
        log.info("getSerialNumber() end");
        if (errors != null) {
            showErrorMsg();
        }
        return sn;
    }

    /**
     * 返回用戶的統一編號
     *
     * @return 用戶的統一編號. 如果沒有統一編號則返回空字串""
     */
    public String getPersonId(int certType) {
        log.info("getPersonId() begin");
        initTokenSecure();

        String personId = "";
        X509Certificate cert = client.getTokenCert(certType, 0);
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            // A certificate without this identifier gives the empty string and no error.
            if (certInfo.getPersonId() != null) {
                personId = certInfo.getPersonId();
            }
        } else {
            errors = client.getError();
        }
        log.info("getPersonId() end");
        if (errors != null) {
            showErrorMsg();
        }
        return personId;
    }

    /**
     * 返回用戶的法人統一編號
     *
     * @return 用戶的法人統一編號. 如果沒有法人統一編號則返回空字串"".
     */
    public String getEnterpriseId(int certType) {
        log.info("getEnterpriseId() begin");
        initTokenSecure();
        String enterpriseId = "";
        X509Certificate cert = client.getTokenCert(certType, 0);
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            // A certificate without this identifier gives the empty string and no error.
            if (certInfo.getEnterpriseId() != null) {
                enterpriseId = certInfo.getEnterpriseId();
            }
        } else {
            errors = client.getError();
        }
        log.info("getEnterpriseId() end");
        if (errors != null) {
            showErrorMsg();
        }
        return enterpriseId;
    }

    /**
     * 返回用戶的機關 Object Identifier (OID)
     *
     * @return 用戶的機關 Object Identifier (OID). 如果沒有 OID 則返回空字串"".
     */
    public String getOrgOID(int certType) {
        log.info("getOrgOID() begin");
        initTokenSecure();
        String orgOID = "";
        X509Certificate cert = client.getTokenCert(certType, 0);
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            // A certificate without this value gives the empty string and no error.
            if (certInfo.getOrgOID() != null) {
                orgOID = certInfo.getOrgOID();
            }
        } else {
            errors = client.getError();
        }
        log.info("getOrgOID() end");
        if (errors != null) {
            showErrorMsg();
        }
        return orgOID;
    }

    /**
     * 取得憑證 Subject DN
     *
     * @return String
     */
    public String getSubjectDN(int certType) {
        log.info("getSubjectDN() begin");
        initTokenSecure();
        X509Certificate cert = client.getTokenCert(certType, 0);
        String subjectDN = "";
        if (cert != null) {
            // Uses the certificate directly rather than CertInfo, so the text is the toString of
            // the subject principal.
            subjectDN = cert.getSubjectDN().toString();
        } else {
            errors = client.getError();
        }
        log.info("getSubjectDN() end");
        if (errors != null) {
            showErrorMsg();
        }
        return subjectDN;
    }

    /**
     * 取得憑證 Issue DN
     *
     * @return String
     */
    public String getIssueDN(int certType) {
        log.info("getIssueDN() begin");
        initTokenSecure();
        X509Certificate cert = client.getTokenCert(certType, 0);
        String issuerDN = "";
        if (cert != null) {
            // Also read straight from the certificate, through the issuer principal's toString.
            issuerDN = cert.getIssuerDN().toString();
        } else {
            errors = client.getError();
        }
        log.info("getIssueDN() end");
        if (errors != null) {
            showErrorMsg();
        }
        return issuerDN;
    }

    /**
     * 取出憑證名稱（使用憑證OU，沒有OU則使用O）
     *
     * @return 存取憑證名稱，如取不到憑證則回傳空字串""
     */
    public String getName(int certType) {
        log.info("getName() begin");
        String name = "";
        initTokenSecure();
        X509Certificate cert = client.getTokenCert(certType, 0);
        if (cert != null) {
            CertInfo certInfo = new CertInfo(cert);
            // Detail type 1 takes the CN value. Every other type takes OU and falls back to O when
            // the OU lookup gives null. For example, type 2 with an OU lookup of "Unit" returns
            // "Unit".
            switch (certInfo.getDetailType()) {
                case 1:
                    name = certInfo.getSubjectDNValueByKey("CN");
                    break;
                default:
                    if (certInfo.getSubjectDNValueByKey("OU") != null) {
                        name = certInfo.getSubjectDNValueByKey("OU");
                    } else {
                        name = certInfo.getSubjectDNValueByKey("O");
                    }
            }

        } else {
            errors = client.getError();
        }

        log.info("getName() end");
        if (errors != null) {
            showErrorMsg();
        }
        return name;
    }

    /**
     * 取出IC卡憑證
     *
     * @return 存取IC卡憑證之Base64字串，如取不到憑證則回傳空字串""
     */
    public String getTokenCert(int certType) {
        log.info("getTokenCert begin");
        // Redundant with initTokenSecure, which clears errors as well.
        errors = null;
        initTokenSecure();
        X509Certificate cert = client.getTokenCert(certType, 0);
        // Returns before showErrorMsg, so a missing certificate raises no alert. The error is only
        // visible through getErrorMsg.
        if (cert == null) {
            errors = client.getError();
            return "";
        }

        CertHelper helper = new CertHelper();
        String strCert = null;
        try {
            // If encoding fails, strCert stays null and the method returns null rather than the
            // empty string.
            strCert = helper.encodeCert(cert);
        } catch (CertificateEncodingException ex) {
            log.error(ex.getMessage(), ex);
            errors = new Errors(Errors.CERT_ENCODING_ERROR, "取得的憑證執行 Base64 編碼有誤。");
        }
        log.info("getTokenCert end");
        if (errors != null) {
            showErrorMsg();
        }
        return strCert;
    }

    /**
     * 驗證PIN碼並回傳憑證的簽章
     *
     * @param strInput 需要簽章的資料。
     * @param pinCode  IC卡的PIN碼
     * @return Base64簽章回來的資料，PIN碼錯誤則回傳空字串""
     */
    public String sign(final String strInput, final String pinCode) {
        log.info("sign begin");
        // Reset so that only errors from this signing attempt are reported.
        errors = null;
        initTokenSecure();
        String strResult = null;
        try {
            // The PIN is checked first. The popup and the signing run only when login returns
            // true, and a rejected PIN gives the empty string with a LOGIN_FAIL error.
            boolean loginResult = client.login(pinCode, 0);
            if (loginResult) {
                // Popup creation and the token call run with the applet's own permissions.
                Object objResult = AccessController.doPrivileged(new PrivilegedAction() {

                    @Override
                    public Object run() {
                        JWindow jwindow = null;
                        try {
                            // Borderless, always-on-top 150 by 150 window, centred on screen,
                            // showing the sign image while the token works.
                            jwindow = new JWindow(JOptionPane.getRootFrame());
                            jwindow.setAlwaysOnTop(true);
                            jwindow.getContentPane().add(signLabel, BorderLayout.SOUTH);
                            jwindow.setSize(new Dimension(150, 150));
                            jwindow.setLocationRelativeTo(null);
                            jwindow.setVisible(true);
                            return client.sign(strInput);

                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                            // Returning null leaves strResult null. A signing exception therefore
                            // returns null, while a wrong PIN returns the empty string.
                            errors = client.getError();
                            showErrorMsg();
                            return null;
                        } finally {
                            if (jwindow != null) {
                                try {
                                    // The window stays up for 2000 ms after the token call,
                                    // whether it succeeded or not. Each successful login adds at
                                    // least two seconds.
                                    Thread.sleep(2000);
                                } catch (InterruptedException ex) {
                                    log.error(ex.getMessage(), ex);
                                }
                                jwindow.dispose();
                            }
                        }

                    }
                });
                if (objResult != null) {
                    strResult = (String) objResult;
                }
            } else {
                strResult = "";
                errors = new Errors(Errors.LOGIN_FAIL, "IC卡密碼錯誤，請重新確認IC卡密碼。");
            }
        } catch (Exception e) {
            log.error("sign error", e);
            // Also reached when login itself throws. The exception message becomes a
            // TOKEN_INIT_EXCEPTION error.
            errors = new Errors(Errors.TOKEN_INIT_EXCEPTION, e.getMessage());
        } finally {
            // Logout follows every attempt, so no token session outlives the call. The next sign
            // or decrypt needs the PIN again.
            if (client != null) {
                client.logout();
            }
        }
        if (errors != null) {
            showErrorMsg();
        }
        log.info("sign end");
        return strResult;
    }

    /**
     * 驗證PIN碼並回傳憑證的雜湊簽章
     *
     * @param strInput 需要簽章的資料。
     * @param pinCode  IC卡的PIN碼
     * @return Base64簽章回來的資料，PIN碼錯誤則回傳空字串""
     */
    private String signWithHash(final String strInput, final String pinCode) {
        // Same login, logout and error flow as sign but without the popup. The client signs with
        // the HASH_SHA1 constant.
        log.info("signWithHash begin");
        errors = null;
        initTokenSecure();
        String strResult = null;

        try {
            boolean isLogin = client.login(pinCode, 0);
            if (isLogin) {
                Object objResult = AccessController.doPrivileged(new PrivilegedAction() {

                    @Override
                    public Object run() {
                        try {
                            return client.signOnlyWithHash(strInput, GepsSecureClient.HASH_SHA1);
                        } catch (Exception e) {
                            log.error("sign Error", e);
                            // Only the client's own error is kept here. No alert is raised until
                            // after logout.
                            errors = client.getError();
                            return null;
                        }
                    }
                });
                if (objResult != null) {
                    strResult = (String) objResult;
                }
            } else {
                strResult = "";
                errors = new Errors(Errors.LOGIN_FAIL, "IC卡密碼錯誤，請重新確認IC卡密碼。");
            }
        } catch (Exception e) {
            // Only logged: errors keeps its current value, so this exception is reported only if
            // something set errors earlier.
            log.error("error signWithHash", e);
        } finally {
            if (client != null) {
                client.logout();
            }
        }
        log.info("signWithHash end");
        if (errors != null) {
            showErrorMsg();
        }
        return strResult;
    }

    /**
     * 驗證PIN碼並解密資料
     *
     * @param strEncInput Base64編碼，需要解密的資料。
     * @param pinCode     IC卡的PIN碼
     * @return strEncInput 解密後行成的明文字串
     */
    public String decrypt(final String strEncInput, final String pinCode) {
        log.info("decrypt begin");
        errors = null;
        initTokenSecure();
        String strResult = null;
        try {
            // Wrong PIN gives the empty string with LOGIN_FAIL, as in sign.
            boolean isLogin = client.login(pinCode, 0);
            if (isLogin) {
                Object objResult = AccessController.doPrivileged(new PrivilegedAction() {

                    @Override
                    public Object run() {
                        JWindow jwindow = null;
                        try {
                            // Popup showing the decrypt image, built the same way as in sign.
                            jwindow = new JWindow(JOptionPane.getRootFrame());
                            jwindow.setAlwaysOnTop(true);
                            jwindow.getContentPane().add(decryptLabel, BorderLayout.SOUTH);
                            jwindow.setSize(new Dimension(150, 150));
                            jwindow.setLocationRelativeTo(null);
                            jwindow.setVisible(true);
                            String temp = client.decryptEnvelopData(strEncInput);
                            // A null plaintext or any error left on the client counts as failure.
                            // The error is alerted, but temp, possibly null, is still returned.
                            if (temp == null || client.getError() != null) {
                                errors = client.getError();
                                showErrorMsg();
                            }
                            return temp;

                        } catch (Exception e) {
                            log.error("decrypt Error", e);
                            errors = client.getError();
                            // An exception returns the empty string. A failed decryption above can
                            // return null instead.
                            return "";
                        } finally {
                            if (jwindow != null) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException ex) {
                                    log.error(ex.getMessage(), ex);
                                }
                                jwindow.dispose();
                            }

                        }

                    }
                });
                if (objResult != null) {
                    strResult = (String) objResult;
                }
            } else {
                strResult = "";
                errors = new Errors(Errors.LOGIN_FAIL, "IC卡密碼錯誤，請重新確認IC卡密碼。");
            }
        } catch (Exception e) {
            log.error("decrypt error", e);
            // Covers exceptions thrown by login before the privileged block runs.
            errors = new Errors(Errors.TOKEN_INIT_EXCEPTION, e.getMessage());
        } finally {
            if (client != null) {
                client.logout();
            }
        }
        log.info("decrypt end");
        if (errors != null) {
            showErrorMsg();
        }

        return strResult;
    }

    /**
     * 回傳某個Token是否存在在目前的電腦裡
     *
     * @param slotId Token 的 slot 編號
     * @return Token 是否存在，如出現錯誤則回傳false
     */
    public boolean isTokenPresent(int slotId) {
        boolean bResult = false;
        errors = null;
        initTokenSecure();
        try {
            // The client's error is copied after every call. A false result may therefore come
            // with or without an error.
            bResult = client.isTokenPresent(slotId);
            errors = client.getError();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // On an exception bResult stays false, as the doc comment promises.
            errors = new Errors(Errors.TOKEN_INIT_EXCEPTION, ex.getMessage());
        } finally {
            if (client != null) {
                client.logout();
            }
        }
        if (errors != null) {
            showErrorMsg();
        }
        return bResult;
    }

    /**
     * 取得Token serial number
     *
     * @param slotId Token 的 slot 編號
     * @return Token Serial Number，如出現例外則回傳null
     */
    public String getTokenSerialNumber(int slotId) {
        String serialNumber = null;
        errors = null;
        initTokenSecure();
        try {
            // The client's error is copied even when a serial number comes back.
            serialNumber = client.getTokenSerialNumber(slotId);
            errors = client.getError();
        } catch (Exception e) {
            // Only logged. serialNumber stays null and errors keeps whatever was set before the
            // exception.
            log.error("getTokenSerialNumber", e);
        } finally {
            if (client != null) {
                client.logout();
            }
        }
        if (errors != null) {
            showErrorMsg();
        }
        return serialNumber;
    }    // 給外部JavaScript 使用的Login 方法

    /**
     * 驗證PIN碼
     *
     * @param pinCode IC卡的PIN碼
     * @return 驗證成功回傳true，失敗回傳false
     */
    public boolean login(final String pinCode) {
        log.info("login begin");
        errors = null;
        initTokenSecure();
        boolean bResult = false;
        try {
            // Only verifies the PIN. The finally block logs out at once, so true does not leave
            // the token logged in for later sign or decrypt calls.
            bResult = client.login(pinCode, 0);
            if (!bResult) {
                errors = new Errors(Errors.LOGIN_FAIL, "IC卡密碼錯誤，請重新確認IC卡密碼。");
            }
        } catch (Exception e) {
            log.error("login", e);
            // Distinguishes a failure to reach the token from a rejected PIN, which sets
            // LOGIN_FAIL above.
            errors = new Errors(Errors.TOKEN_INIT_EXCEPTION, e.getMessage());
        } finally {
            if (client != null) {
                client.logout();
            }
        }
        log.info("login end");
        if (errors != null) {
            showErrorMsg();
        }
        return bResult;
    }

    /**
     * 加密指定的字串
     *
     * @param strInput 需要加密的字串
     * @return 加密後的字串
     */
    public String encrypt(final String strInput) {
        // Needs no PIN. The token's ID_ENCRYPT certificate is read and used as the recipient for
        // envelopData, inside the popup window.
        log.info("encrypt begin");

        errors = null;
        initTokenSecure();
        String strResult = null;
        Object objResult = AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                JWindow jwindow = null;
                try {
                    jwindow = new JWindow(JOptionPane.getRootFrame());
                    jwindow.setAlwaysOnTop(true);
                    jwindow.getContentPane().add(encryptLabel, BorderLayout.SOUTH);
                    jwindow.setSize(new Dimension(150, 150));
                    jwindow.setLocationRelativeTo(null);
                    jwindow.setVisible(true);
                    X509Certificate cert = client.getTokenCert(GepsSecureClient.ID_ENCRYPT, 0);
                    // This local shadows the outer strResult. Only the returned value reaches the
                    // outer one.
                    String strResult = client.envelopData(strInput, cert);
                    log.info("client.getError() result:" + client.getError());
                    // A null result or any client error becomes the empty string. Together with
                    // the checks below, this overload never returns null.
                    if (strResult == null || client.getError() != null) {

                        errors = client.getError();
                        strResult = "";
                        showErrorMsg();

                    }

                    return strResult;
                } catch (Exception e) {
                    // An exception returns the empty string without setting errors, so getErrorMsg
                    // then reports nothing.
                    log.error("encrypt1", e);
                    return "";
                } finally {
                    if (jwindow != null) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            log.error(ex.getMessage(), ex);
                        }
                        jwindow.dispose();
                    }
                    // Logout runs inside the privileged block because this method has no outer
                    // try.
                    if (client != null) {
                        try {
                            client.logout();
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                }
            }
        });
        if (objResult != null) {
            strResult = (String) objResult;
        } else {
            strResult = "";
        }

        log.info("encrypt end");
        return strResult;
    }

    /**
     * 利用指定的憑證加密指定的字串
     *
     * @param strInput 需要加密的字串
     * @param strCert  指定的憑證（Base64編碼）
     * @return String 加密後的字串
     */
    public String encrypt(final String strInput, final String strCert) {
        // Encrypts to a certificate supplied by the caller instead of the token's own encryption
        // certificate.
        log.info("encrypt begin");

        errors = null;
        initTokenSecure();
        String strResult = null;
        final CertHelper cHelper = new CertHelper();
        Object objResult = AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run() {
                JWindow jwindow = null;
                try {
                    jwindow = new JWindow(JOptionPane.getRootFrame());
                    jwindow.setAlwaysOnTop(true);
                    jwindow.getContentPane().add(encryptLabel, BorderLayout.SOUTH);
                    jwindow.setSize(new Dimension(150, 150));
                    jwindow.setLocationRelativeTo(null);
                    jwindow.setVisible(true);
                    X509Certificate cert = null;
                    try {
                        // strCert must be a Base64 certificate that CertHelper can decode. A
                        // decode failure gives error code 901 and the empty string.
                        cert = cHelper.decodeCert(strCert);
                    } catch (CertificateException ex) {
                        log.error(ex.getMessage(), ex);
                        errors = new Errors(901, "解析憑證發生錯誤:" + ex.getMessage());
                        if (errors != null) {
                            showErrorMsg();
                        }
                        return "";
                    }

                    // A certificate that CertHelper reports as unusable for encryption is rejected
                    // with the same 901 code and the empty string.
                    if (!cHelper.isCertCanEncrypt(cert)) {
                        errors = new Errors(901, "此憑證無法用於加密。");
                        if (errors != null) {
                            showErrorMsg();
                        }
                        return "";
                    }
                    // Unlike the other overload, a null envelopData result passes through, so this
                    // method can return null, and client errors are not copied into errors.
                    String result = client.envelopData(strInput, cert);
                    return result;

                } catch (Exception e) {
                    log.error("encrypt2", e);
                    return "";
                } finally {
                    if (jwindow != null) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            log.error(ex.getMessage(), ex);
                        }
                        jwindow.dispose();
                    }
                    // Logout runs inside the privileged block for the same reason as in the other
                    // encrypt overload.
                    if (client != null) {
                        try {
                            client.logout();
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }
                    }

                }

            }
        });

        // objResult is null only when envelopData returned null. strResult then stays null.
        if (objResult != null) {
            strResult = (String) objResult;
        }

        log.info("encrypt end");
        return strResult;
    }

    /**
     * 取得錯誤訊息,如果沒有錯誤 errorMsg 為空字串
     *
     * @return 錯誤訊息或空字串
     */
    public String getErrorMsg() {
        // Never returns null. The empty string means the last call recorded no error.
        String errMsg = null;
        if (errors != null) {
            errMsg = errors.toString();
        } else {
            errMsg = "";
        }
        return errMsg;
    }

    /**
     * @return the TokenType
     */
    public int getTokenType() {
        return tokenType;
    }

    /**
     * @param tokenType the tokenType to set
     */
    public void setTokenType(int tokenType) {
        // Takes effect on the next public call, because initTokenSecure builds a new client each
        // time.
        this.tokenType = tokenType;
    }

    public int getShowJsErroMsg() {
        return showJsErroMsg;
    }

    /**
     * Zero restores the default of alerting only critical errors.
     */
    public void setShowJsErroMsg(int showJsErroMsg) {
        this.showJsErroMsg = showJsErroMsg;
    }
    /********************** end 給外部使用方法 ********************/

    @Override
    public void stop() {
        log.info("stop applet-------");
        super.stop();
    }

    @Override
    public void destroy() {
        log.info("destroy applet -------");
        log.info("unload dll start------");
        // Called before super.destroy so the native library entries are processed while the applet
        // is being torn down.
        unloadNativeLibs();
        log.info("unload dll finish------");
        super.destroy();
    }

    /**
     * Uses reflection to read the private nativeLibraries Vector of the class loader that loaded
     * TokenSecureClientImpl, then invokes the declared finalize method of each entry. Any failure,
     * such as that field not existing in the running JVM, is only logged.
     */
    private static void unloadNativeLibs() {
        try {
            ClassLoader classLoader = TokenSecureClientImpl.class.getClassLoader();
            Field field = ClassLoader.class.getDeclaredField("nativeLibraries");
            field.setAccessible(true);
            Vector libs = (Vector) field.get(classLoader);
            Iterator it = libs.iterator();
            log.info("lib size=" + libs.size());
            while (it.hasNext()) {
                Object o = it.next();
                // getDeclaredMethod looks only at the entry's own class. If that class does not
                // declare finalize, the lookup throws and the catch below ends the loop.
                Method finalize = o.getClass().getDeclaredMethod("finalize");
                finalize.setAccessible(true);
                finalize.invoke(o);
            }
        } catch (Exception ex) {
            log.error("unload dll error", ex);
        }
    }
}
