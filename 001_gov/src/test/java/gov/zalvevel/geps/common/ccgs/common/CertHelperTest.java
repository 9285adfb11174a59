/*
 * Checks CertHelper against the certificates that TestCertificates provides. The tests cover an
 * encode/decode round trip, issuer verification against the test CA, key-usage answers, and OCSP
 * checks against a responder run as a separate process. Failures are read back as codes through
 * getError.
 */
package gov.zalvevel.geps.common.ccgs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** CertHelper's jobs: encoding, reading, issuer check, key usages and OCSP status. */
public class CertHelperTest {
    CertHelper helper = new CertHelper();

    @Test
    public void encodesAndDecodesACertificate() throws Exception {
        X509Certificate cert = TestCertificates.shipped();
        assertEquals(cert, helper.decodeCert(helper.encodeCert(cert)));
    }

    @Test
    public void verifiesTheIssuer() throws Exception {
        X509Certificate ca = TestCertificates.read("ca.pem");
        assertTrue(ca.getSubjectX500Principal().getName().contains("政府測試憑證管理中心"));
        assertTrue(helper.verifyCert(TestCertificates.shipped(), ca));
        // A certificate that did not issue the shipped one makes verification fail with
        // CERT_VERIFY_CA_ERROR.
        assertFalse(helper.verifyCert(TestCertificates.shipped(), TestCertificates.read("revoked.pem")));
        assertEquals(Errors.CERT_VERIFY_CA_ERROR, helper.getError().getCode());
    }

    @Test
    public void tellsWhatAKeyMayDo() throws Exception {
        X509Certificate ca = TestCertificates.read("ca.pem");
        assertTrue(helper.isCertCanSign(TestCertificates.shipped()));
        assertTrue(helper.isCertCanEncrypt(TestCertificates.shipped()));
        assertFalse(helper.isCertCanSign(ca));
        assertFalse(helper.isCertCanEncrypt(ca));
        // certOfType with a null type builds a certificate with no extensions at all, so it has no
        // key usage allowing either use.
        X509Certificate noKeyUsage = CertInfoTest.certOfType(KeyPairGenerator.getInstance("RSA").generateKeyPair(), null);
        assertFalse(helper.isCertCanSign(noKeyUsage));
        assertFalse(helper.isCertCanEncrypt(noKeyUsage));
    }

    @Test
    public void asksTheOcspResponder() throws Exception {
        Process responder = TestCertificates.startOcspResponder();
        try {
            assertTrue(helper.verifyOCSPCRL(TestCertificates.shipped()));
            assertFalse(helper.verifyOCSPCRL(TestCertificates.read("revoked.pem")));
            assertEquals(Errors.CERT_CRL_ERROR, helper.getError().getCode());
        } finally {
            // The responder process is killed and awaited even when an assertion fails, so it does
            // not outlive the test.
            responder.destroy();
            responder.waitFor();
        }
        // Once the responder is gone, getting no answer must count as a failed check, not a pass.
        assertFalse("no answer is not good", helper.verifyOCSPCRL(TestCertificates.shipped()));
    }
}
