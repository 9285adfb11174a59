/*
 * Exercises the soft-certificate client directly. One static client, opened once before all tests,
 * is shared by every test, together with own, its signing certificate. Signatures are parsed back
 * with Bouncy Castle and checked against own. Envelopes are sealed for own and opened by the same
 * client. Because the client is shared and test order is not fixed, tests that change its login
 * state leave it logged in.
 */
package gov.zalvevel.geps.common.ccgs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.zalvevel.geps.common.ccgs.client.impl.SoftTokenSecureClientImpl;
import gov.zalvevel.geps.common.ccgs.common.Base64Coder;
import gov.zalvevel.geps.common.ccgs.common.CertInfo;
import gov.zalvevel.geps.common.ccgs.common.Errors;

import java.io.File;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The soft-token client's jobs, as the applet calls them, with the shipped soft certificate. */
public class SoftTokenSecureClientTest {
    static final String PIN = "1234";
    static SoftTokenSecureClientImpl client;
    static X509Certificate own;

    @BeforeClass
    public static void openShippedCertificate() {
        client = new SoftTokenSecureClientImpl();
        // Every signature in these tests is verified against this certificate; the second argument
        // is 0 in all calls shown.
        own = client.getTokenCert(GepsSecureClient.ID_SIGN, 0);
    }

    /**
     * Signatures come back as Base64 text and must be decoded to DER before Bouncy Castle can
     * parse them.
     */
    static CMSSignedData signedData(String base64) throws Exception {
        return new CMSSignedData(Base64Coder.decode(base64));
    }

    static void assertSignedBy(X509Certificate cert, SignerInformation signer) throws Exception {
        // Verifies the signature cryptographically with the certificate's public key, rather than
        // only checking that a signer is listed.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    @Test
    public void loginChecksThePin() {
        assertTrue(client.login(PIN, 0));
        assertNull(client.getError());
        assertFalse(client.login("0000", 0));
        assertEquals(Errors.LOGIN_FAIL, client.getError().getCode());
        // Logs in again after the wrong PIN so the shared client stays logged in for whichever
        // test runs next.
        assertTrue(client.login(PIN, 0));
    }

    @Test
    public void tokenGivesItsCertificatesAndIsPresent() {
        // Both key roles return the same certificate, which is why envelopes sealed for own open
        // with the client's decryption key.
        assertEquals(own, client.getTokenCert(GepsSecureClient.ID_ENCRYPT, 0));
        assertTrue(own.getIssuerX500Principal().getName().contains("政府測試憑證管理中心"));
        assertTrue(client.isTokenPresent(0));
    }

    @Test
    public void signatureCarriesContentAndSigner() throws Exception {
        String signature = client.sign("標案文件");
        CMSSignedData signed = signedData(signature);
        assertArrayEquals("標案文件".getBytes(), (byte[]) signed.getSignedContent().getContent());
        assertSignedBy(own, signed.getSignerInfos().getSigners().iterator().next());

        X509Certificate[] signers = client.parseCert(signature);
        assertEquals(1, signers.length);
        assertEquals(own, signers[0]);
        CertInfo[] info = client.getCertInfo(signature);
        // CertInfo gives the serial number in lowercase hexadecimal, as BigInteger.toString(16)
        // produces it.
        assertEquals(own.getSerialNumber().toString(16), info[0].getSerialNumber());
        // Base64 that is not a PKCS#7 message gives null and TOKEN_DECODE_EXCEPTION instead of
        // throwing.
        assertNull(client.getCertInfo("aGVsbG8="));
        assertEquals(Errors.TOKEN_DECODE_EXCEPTION, client.getError().getCode());
    }

    @Test
    public void signsBytes() throws Exception {
        byte[] data = {0, 1, 2, (byte) 0xff};
        // The byte[] overload returns raw DER, not Base64, so its result is parsed without
        // decoding.
        CMSSignedData signed = new CMSSignedData(client.sign(data));
        assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
        assertSignedBy(own, signed.getSignerInfos().getSigners().iterator().next());
    }

    @Test
    public void signsOnlyTheHashWithMd5OrSha1() throws Exception {
        // Each row pairs a hash constant with the standard digest OID expected in the signer info:
        // MD5 first, then SHA-1.
        String[][] cases = {{"" + GepsSecureClient.HASH_MD5, "1.2.840.113549.2.5"}, {"" + GepsSecureClient.HASH_SHA1, "1.3.14.3.2.26"}};
        for (String[] hash : cases) {
            CMSSignedData detached = signedData(client.signOnlyWithHash("data", Integer.parseInt(hash[0])));
            assertNull(detached.getSignedContent());
            // The detached signature has no content, so it is parsed again together with the
            // original bytes to make verification possible.
            SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray("data".getBytes()), detached.getEncoded())
                    .getSignerInfos().getSigners().iterator().next();
            assertEquals(hash[1], signer.getDigestAlgOID());
            assertSignedBy(own, signer);
        }
    }

    @Test
    public void envelopedDataOpensWithTheOwnKey() {
        String sealed = client.envelopData("底價 1,000,000", own);
        assertNotEquals("底價 1,000,000", sealed);
        assertEquals("底價 1,000,000", client.decryptEnvelopData(sealed));
        byte[] bytes = {9, 8, 7};
        assertArrayEquals(bytes, client.decryptEnvelopData(client.envelopData(bytes, own)));
    }

    @Test
    public void signedEnvelopedDataHoldsTheSignature() throws Exception {
        String sealed = client.signedEnvelopData("投標", own);
        // The Base64 envelope is decoded and opened with the byte overload, which yields the DER
        // of the signed message inside it.
        CMSSignedData signed = new CMSSignedData(client.decryptEnvelopData(Base64Coder.decode(sealed)));
        assertArrayEquals("投標".getBytes(), (byte[]) signed.getSignedContent().getContent());
        assertSignedBy(own, signed.getSignerInfos().getSigners().iterator().next());
    }

    @Test
    public void keyStoreConstructorOpensTheGivenFile() {
        String keyStore = System.getProperty("java.io.tmpdir") + File.separator + "gtest-soft.p12";
        // Opens the key store file at this temporary-directory path with the PIN and "geps". The
        // same file opened with a wrong PIN makes sign return null.
        SoftTokenSecureClientImpl named = new SoftTokenSecureClientImpl(keyStore, PIN, "geps");
        assertEquals("x", named.decryptEnvelopData(client.envelopData("x", own)));
        assertNull(new SoftTokenSecureClientImpl(keyStore, "0000", "geps").sign("x"));
    }
}
