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
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.BeforeClass;
import org.junit.Test;

import tw.com.norvato.Module2;

/** IC-card mode (TOKEN_TYPE=1) on the card stand-in: two card files, PIN 1234. */
public class TokenCardAppletTest {
    static String cards;

    @BeforeClass
    public static void insertCards() throws Exception {
        File folder = Files.createTempDirectory("cards").toFile();
        File first = new File(folder, "card-0001.p12");
        File second = new File(folder, "card-0002.p12");
        for (File card : new File[] {first, second}) {
            InputStream in = TokenCardAppletTest.class.getResourceAsStream("/gov/zalvevel/geps/common/ccgs/common/gtest-soft.p12");
            Files.copy(in, card.toPath());
            in.close();
        }
        cards = first.getPath() + "," + second.getPath();
    }

    Object call(String cardsInserted, String method, String... args) throws Exception {
        System.setProperty("norvato.cards", cardsInserted);
        return AppletHost.call(applet, method, args);
    }

    GepsSecureApplet applet = AppletHost.start(Collections.singletonMap("TOKEN_TYPE", "1"));

    @Test
    public void module2ListsEachCardTwice() throws Exception {
        System.setProperty("norvato.cards", cards);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Module2.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("card-0001\ncard-0002\ncard-0001\ncard-0002\n", printed.toString().replace("\r", ""));
    }

    @Test
    public void tellsTheCardIsPresentAndItsSerialNumber() throws Exception {
        assertEquals(true, call(cards, "isTokenPresent", "0"));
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
        assertEquals(false, call("", "isTokenPresent", "0"));
        assertEquals("", call("", "getTokenCert", "2"));
        assertEquals("[4]無法取得憑證", applet.getErrorMsg());
        assertEquals(false, call("", "login", "1234"));
        assertFalse(applet.getErrorMsg().isEmpty());
    }
}
