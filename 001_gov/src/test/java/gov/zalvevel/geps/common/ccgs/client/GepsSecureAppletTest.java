/*
 * Drives the applet in soft-certificate mode (TOKEN_TYPE 2) through AppletHost, invoking its
 * methods by name with string arguments the way page script would. JUnit builds a new instance for
 * each test, so each test starts with a fresh applet. Failures show up as "" or false from the
 * call, with a bracketed code at the start of getErrorMsg. Success leaves that message empty.
 */
package gov.zalvevel.geps.common.ccgs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.zalvevel.geps.common.ccgs.common.Base64Coder;
import gov.zalvevel.geps.common.ccgs.common.CertHelper;
import gov.zalvevel.geps.common.ccgs.example.AppletHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

/** The applet's jobs with the shipped soft certificate (TOKEN_TYPE=2), called as the page's JavaScript calls them. */
public class GepsSecureAppletTest {

    GepsSecureApplet applet = AppletHost.start(Collections.singletonMap("TOKEN_TYPE", "2"));

    /**
     * Returns whatever the applet method returns, boxed; text-returning methods give "" rather
     * than null when they fail.
     */
    Object call(String method, String... args) throws Exception {
        return AppletHost.call(applet, method, args);
    }

    @Test
    public void loginChecksThePin() throws Exception {
        assertEquals(true, call("login", "1234"));
        assertEquals("", applet.getErrorMsg());
        // A wrong PIN returns false and reports code 5.
        assertEquals(false, call("login", "0000"));
        assertTrue(applet.getErrorMsg().startsWith("[5]"));
    }

    @Test
    public void signGivesPkcs7OfTheInput() throws Exception {
        CMSSignedData signed = new CMSSignedData(Base64Coder.decode((String) call("sign", "標案文件", "1234")));
        assertArrayEquals("標案文件".getBytes(), (byte[]) signed.getSignedContent().getContent());
        assertEquals("", call("sign", "標案文件", "0000"));
        assertTrue(applet.getErrorMsg().startsWith("[5]"));
    }

    @Test
    public void decryptOpensWhatEncryptSealed() throws Exception {
        String sealed = (String) call("encrypt", "底價 1,000,000");
        assertEquals("底價 1,000,000", call("decrypt", sealed, "1234"));
        assertEquals("", applet.getErrorMsg());
    }

    @Test
    public void encryptsForAGivenCertificate() throws Exception {
        // getTokenCert returns the certificate as a string that encrypt accepts as its recipient,
        // so sealing for the token's own certificate round-trips through decrypt.
        String sealed = (String) call("encrypt", "x", (String) call("getTokenCert", "1"));
        assertEquals("x", call("decrypt", sealed, "1234"));

        X509Certificate ca = new CertHelper().readCertFromFile(
                new File(getClass().getResource("/pki/ca.pem").toURI()).getPath());
        // The CA certificate is refused with code 901 as unusable for encryption, which matches
        // isCertCanEncrypt being false for it in CertHelperTest.
        assertEquals("", call("encrypt", "x", new CertHelper().encodeCert(ca)));
        assertEquals("[901]此憑證無法用於加密。", applet.getErrorMsg());
        // A Base64 string that is not a certificate also gives code 901, this time with a parse
        // message.
        assertEquals("", call("encrypt", "x", "aGVsbG8="));
        assertTrue(applet.getErrorMsg().startsWith("[901]解析憑證發生錯誤"));
    }

    @Test
    public void readsTheCertificateDetails() throws Exception {
        X509Certificate cert = new CertHelper().decodeCert((String) call("getTokenCert", "2"));
        assertEquals("2", call("getDetailType", "2"));
        assertEquals("2", call("getCardType", "2"));
        // The expiry comes back as epoch milliseconds in a Long, which is compared with the
        // decoded certificate's notAfter.
        assertEquals(cert.getNotAfter().getTime(), call("getCertNotAfter", "2"));
        assertEquals("2001", call("getSerialNumber", "2"));
        assertEquals("1234", call("getPersonId", "2"));
        assertEquals("12345678", call("getEnterpriseId", "2"));
        assertEquals("2.16.886.101.20003", call("getOrgOID", "2"));
        assertEquals(cert.getSubjectDN().toString(), call("getSubjectDN", "2"));
        assertTrue(((String) call("getIssueDN", "1")).contains("OU=政府測試憑證管理中心"));
        assertEquals("採購部", call("getName", "2"));
        assertEquals(true, call("isTokenPresent", "0"));
        assertEquals("", applet.getErrorMsg());
    }

    @Test
    public void errorIsShownThroughTheWindowsAlertWhenAsked() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // Standard output is captured because the alert text is printed there. The finally
        // restores it so later tests print normally.
        System.setOut(new PrintStream(page, true, "UTF-8"));
        try {
            call("login", "0000");
            assertFalse(page.toString("UTF-8").contains("[window.alert]"));
            Map<String, String> params = new HashMap<String, String>();
            params.put("TOKEN_TYPE", "2");
            params.put("SHOW_JS_MSG", "1");
            // The applet is replaced by one started with SHOW_JS_MSG 1; only this one is expected
            // to print the alert line.
            applet = AppletHost.start(params);
            call("login", "0000");
        } finally {
            System.setOut(out);
        }
        assertTrue(page.toString("UTF-8").contains("[window.alert] [5]IC卡密碼錯誤"));
    }
}
