/*
 * Checks the error codes SecurityHelper records. It uses a SoftToken opened from the key store
 * that loggedIn extracts from the JAR into the temporary directory.
 */
package gov.zalvevel.geps.common.ccgs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

import tw.com.norvato.SoftToken;

/** SecurityHelper's error codes. */
public class SecurityHelperTest {
    SecurityHelper helper = new SecurityHelper();

    SoftToken loggedIn() throws Exception {
        // Extracts on every call, overwriting any earlier copy at the path the SoftToken
        // constructor opens next.
        new FileUtil().extractFromJAR("gtest-soft.p12", System.getProperty("java.io.tmpdir"));
        SoftToken token = new SoftToken(System.getProperty("java.io.tmpdir") + File.separator + "gtest-soft.p12", "geps");
        token.login("1234");
        return token;
    }

    @Test
    public void envelopeForAnotherKeyDoesNotOpen() throws Exception {
        // Sealed for a certificate other than the token's own, so no recipient matches and
        // DECRYPT_CERT_ERROR follows.
        String sealed = helper.envelop("secret", TestCertificates.read("revoked.pem"));
        assertNull(helper.decryptEnvelop(sealed, loggedIn()));
        assertEquals(Errors.DECRYPT_CERT_ERROR, helper.getError().getCode());
    }

    @Test
    public void badBase64IsRefused() throws Exception {
        assertNull(helper.decryptEnvelop("not base64 ###", loggedIn()));
        assertEquals(Errors.BASE64_DECODE_ERR, helper.getError().getCode());
        assertNull(helper.readCerts("###", 0));
        assertEquals(Errors.TOKEN_DECODE_EXCEPTION, helper.getError().getCode());
    }

    @Test
    public void envelopeNeedsARecipient() {
        assertNull(helper.envelop("secret", null));
        assertEquals(Errors.ENCRYPT_NO_CERTIFICATE, helper.getError().getCode());
    }

    @Test
    public void signingNeedsLogin() throws Exception {
        SoftToken token = loggedIn();
        // After logout, signing is expected to fail with TOKEN_SIGN_EXCEPTION.
        token.logout();
        assertNull(helper.signTLSignData(token, "data"));
        assertEquals(Errors.TOKEN_SIGN_EXCEPTION, helper.getError().getCode());
    }
}
