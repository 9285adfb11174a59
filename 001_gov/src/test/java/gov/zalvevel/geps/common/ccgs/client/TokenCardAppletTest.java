/*
 * Runs the applet in IC-card mode (TOKEN_TYPE 1) against card files. The shipped PKCS#12 is copied
 * into two files in a temporary folder, and the norvato.cards system property lists the files that
 * count as inserted. Every call sets that property first, so each call decides which cards are
 * present; an empty string means none. The last tests drive TokenSecureClientImpl directly after
 * logging in with PIN 1234.
 */
package gov.zalvevel.geps.common.ccgs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.zalvevel.geps.common.ccgs.client.impl.TokenSecureClientImpl;
import gov.zalvevel.geps.common.ccgs.common.Base64Coder;
import gov.zalvevel.geps.common.ccgs.common.CertHelper;
import gov.zalvevel.geps.common.ccgs.common.CertInfoTest;
import gov.zalvevel.geps.common.ccgs.common.Errors;
import gov.zalvevel.geps.common.ccgs.example.AppletHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.BeforeClass;
import org.junit.Test;

import tw.com.norvato.Module2;

/** IC-card mode (TOKEN_TYPE=1) on the card stand-in: two card files, PIN 1234. */
public class TokenCardAppletTest {
    /**
     * Comma-separated paths of both card files, in the form the norvato.cards property takes.
     */
    static String cards;

    @BeforeClass
    public static void insertCards() throws Exception {
        File folder = Files.createTempDirectory("cards").toFile();
        File first = new File(folder, "card-0001.p12");
        File second = new File(folder, "card-0002.p12");
        for (File card : new File[] {first, second}) {
            // Both files are copies of the same key store, so the two cards hold the same key and
            // certificate and differ only in file name.
            InputStream in = TokenCardAppletTest.class.getResourceAsStream("/gov/zalvevel/geps/common/ccgs/common/gtest-soft.p12");
            Files.copy(in, card.toPath());
            in.close();
        }
        cards = first.getPath() + "," + second.getPath();
    }

    /**
     * The property is global to the JVM, so it stays set after the call and is seen by any later
     * code in the same run.
     */
    Object call(String cardsInserted, String method, String... args) throws Exception {
        System.setProperty("norvato.cards", cardsInserted);
        return AppletHost.call(applet, method, args);
    }

    GepsSecureApplet applet = AppletHost.start(Collections.singletonMap("TOKEN_TYPE", "1"));

    @Test
    public void module2ListsEachCardTwice() throws Exception {
        // Module2 reads the same property directly, without going through the applet.
        System.setProperty("norvato.cards", cards);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Module2.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Expects each file name without its .p12 suffix, with the whole list printed twice.
        // Carriage returns are dropped so the comparison also holds with Windows line endings.
        assertEquals("card-0001\ncard-0002\ncard-0001\ncard-0002\n", printed.toString().replace("\r", ""));
    }

    @Test
    public void tellsTheCardIsPresentAndItsSerialNumber() throws Exception {
        assertEquals(true, call(cards, "isTokenPresent", "0"));
        // The serial number reported is the first listed card's file name without its suffix.
        assertEquals("card-0001", call(cards, "getTokenSerialNumber", "0"));
        assertEquals("", applet.getErrorMsg());
    }

    @Test
    public void loginChecksThePin() throws Exception {
        assertEquals(true, call(cards, "login", "1234"));
        assertEquals(false, call(cards, "login", "0000"));
        assertTrue(applet.getErrorMsg().startsWith("[5]"));
    }

    @Test
    public void signsWithTheCardsKey() throws Exception {
        X509Certificate cert = new CertHelper().decodeCert((String) call(cards, "getTokenCert", "2"));
        CMSSignedData signed = new CMSSignedData(Base64Coder.decode((String) call(cards, "sign", "投標", "1234")));
        assertArrayEquals("投標".getBytes(), (byte[]) signed.getSignedContent().getContent());
        // Compares the serial number in the signer identifier with that of the card's signing
        // certificate, which ties the signature to the card's key.
        assertEquals(cert.getSerialNumber(), signed.getSignerInfos().getSigners().iterator().next().getSID().getSerialNumber());
    }

    @Test
    public void decryptOpensWhatEncryptSealed() throws Exception {
        String sealed = (String) call(cards, "encrypt", "底價");
        assertEquals("底價", call(cards, "decrypt", sealed, "1234"));
    }

    @Test
    public void readsTheCardsCertificate() throws Exception {
        X509Certificate cert = new CertHelper().decodeCert((String) call(cards, "getTokenCert", "1"));
        assertEquals(cert.getSubjectDN().toString(), call(cards, "getSubjectDN", "1"));
        assertEquals("2", call(cards, "getCardType", "1"));
        assertEquals("12345678", call(cards, "getEnterpriseId", "2"));
        assertEquals("", applet.getErrorMsg());
    }

    @Test
    public void withNoCardTheAppletReportsErrors() throws Exception {
        // With no card listed, presence is false, reading a certificate gives "" with code 4, and
        // login fails with a non-empty message.
        assertEquals(false, call("", "isTokenPresent", "0"));
        assertEquals("", call("", "getTokenCert", "2"));
        assertEquals("[4]無法取得憑證", applet.getErrorMsg());
        assertEquals(false, call("", "login", "1234"));
        assertFalse(applet.getErrorMsg().isEmpty());
    }

    @Test
    public void nameOfAPersonsCertificateIsItsCommonName() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The certificate carries the personal type OID, so getName is expected to give its common
        // name "test". The organisation certificate in GepsSecureAppletTest yields the OU value
        // instead.
        X509Certificate person = CertInfoTest.certOfType(keys, "2.16.886.1.100.3.1.1");
        KeyStore card = KeyStore.getInstance("PKCS12");
        card.load(null, null);
        card.setKeyEntry("person", keys.getPrivate(), "1234".toCharArray(), new Certificate[] {person});
        File file = new File(new File(cards.split(",")[0]).getParentFile(), "card-person.p12");
        // This JDK property makes PKCS12 store the certificate unencrypted. It is set for the
        // whole JVM and stays for the rest of the run.
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        OutputStream out = new FileOutputStream(file);
        card.store(out, "1234".toCharArray());
        out.close();
        // Only the new file is listed as inserted for this call.
        assertEquals("test", call(file.getPath(), "getName", "2"));
    }

    @Test
    public void cardIsReachedAfterTheAppletIsStoppedAndStartedAgain() throws Exception {
        // After a stop and a start, the applet must still be able to reach the cards.
        applet.stop();
        applet.start();
        assertEquals(true, call(cards, "isTokenPresent", "0"));
    }

    TokenSecureClientImpl loggedInClient() {
        // Set before construction so the client sees both cards when it logs in.
        System.setProperty("norvato.cards", cards);
        TokenSecureClientImpl client = new TokenSecureClientImpl();
        assertTrue(client.login("1234", 0));
        return client;
    }

    @Test
    public void loggedInClientSignsAfterReadingACertificate() throws Exception {
        TokenSecureClientImpl client = loggedInClient();
        // Reading a certificate in between must not prevent the later signature.
        assertNotNull(client.getTokenCert(GepsSecureClient.ID_ENCRYPT, 0));
        assertNotNull(client.sign("投標"));
    }

    @Test
    public void certInfoIsOfTheSignatureGiven() throws Exception {
        TokenSecureClientImpl client = loggedInClient();
        assertEquals(1, client.getCertInfo(client.sign("投標")).length);
        // Base64 that is not a signature gives null and TOKEN_DECODE_EXCEPTION.
        assertNull(client.getCertInfo("aGVsbG8="));
        assertEquals(Errors.TOKEN_DECODE_EXCEPTION, client.getError().getCode());
    }
}
