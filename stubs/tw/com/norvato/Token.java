/*
 * STAND-IN for the card vendor's PKCS#11 toolkit (tw.com.norvato) and its native P11JNI.dll:
 * Token is the IC card reader with its card, a device that can't be had here. It is a plain
 * stand-in that lets the project's code run.
 *
 * The cards are PKCS#12 files that the system property norvato.cards names, comma-separated,
 * one per slot (an empty name is an empty slot). A card's serial number is its file's name
 * without the extension and its PIN is the file's password. As on a card, its certificates can
 * be read before login (the file keeps them unencrypted: openssl pkcs12 -export -certpbe NONE),
 * its keys only after. A card's certificate for signing is the first whose key usage allows
 * signing, the one for encryption the first that allows encipherment.
 */
package tw.com.norvato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Token {

    private static final String CARDS_PROPERTY = "norvato.cards";

    /** The key types of GepsSecureClient: 1 encryption, 2 signing. */
    private static final int TYPE_ENCRYPT = 1;
    private static final int TYPE_SIGN = 2;

    private final File m_cardFile;
    private KeyStore m_keys;
    private char[] m_pin;

    /** Initializes the driver; 0 is success. */
    public static long initialize() {
        return 0;
    }

    /** The slots that hold a card. */
    public static int[] getTokens2(long handle) {
        List<Integer> slots = new ArrayList<Integer>();
        for (int slot = 0; slot < cardFiles().length; slot++) {
            if (new Token(slot).isTokenPresent()) {
                slots.add(slot);
            }
        }
        int[] result = new int[slots.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = slots.get(i);
        }
        return result;
    }

    private static String[] cardFiles() {
        return System.getProperty(CARDS_PROPERTY, "").split(",", -1);
    }

    public Token(int slot) {
        String[] cards = cardFiles();
        boolean inserted = slot >= 0 && slot < cards.length && cards[slot].trim().length() > 0;
        m_cardFile = inserted ? new File(cards[slot].trim()) : null;
    }

    protected Token(File cardFile) {
        m_cardFile = cardFile;
    }

    public boolean isTokenPresent() {
        return m_cardFile != null && m_cardFile.isFile();
    }

    public String getSerialNumber() {
        if (!isTokenPresent()) {
            return null;
        }
        String name = m_cardFile.getName();
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** Opens the card with its PIN; a wrong PIN returns false. */
    public boolean login(String pin) throws TokenException {
        logout();
        if (!isTokenPresent()) {
            throw new TokenException("No card in the reader");
        }
        if (pin == null) {
            return false;
        }
        try {
            m_keys = load(pin.toCharArray());
            m_pin = pin.toCharArray();
            return true;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                return false;
            }
            throw new TokenException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new TokenException(e.getMessage());
        }
    }

    public void logout() {
        m_keys = null;
        m_pin = null;
    }

    /** The certificate of a key type (1 encryption, 2 signing); readable without login. */
    public X509Certificate getCert(int type) throws CertificateException {
        if (!isTokenPresent()) {
            throw new CertificateException("No card in the reader");
        }
        try {
            KeyStore store = (m_keys != null) ? m_keys : load(null);
            String alias = alias(store, type);
            return (alias == null) ? null : (X509Certificate) store.getCertificate(alias);
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException("Unable to read the card: " + e.getMessage(), e);
        }
    }

    /** The private key of a key type, or null before login. */
    public PrivateKey getPrivateKey(int type) throws TokenException {
        if (m_keys == null) {
            return null;
        }
        try {
            String alias = alias(m_keys, type);
            return (alias == null) ? null : (PrivateKey) m_keys.getKey(alias, m_pin);
        } catch (GeneralSecurityException e) {
            throw new TokenException(e.getMessage());
        }
    }

    /** The entry that holds the key of a type. */
    protected String alias(KeyStore store, int type) throws GeneralSecurityException {
        for (String alias : Collections.list(store.aliases())) {
            X509Certificate cert = (X509Certificate) store.getCertificate(alias);
            boolean[] usage = (cert == null) ? null : cert.getKeyUsage();
            if (cert != null && (usage == null
                    || (type == TYPE_SIGN && (usage[0] || usage[1]))
                    || (type == TYPE_ENCRYPT && (usage[2] || usage[3])))) {
                return alias;
            }
        }
        return null;
    }

    private KeyStore load(char[] pin) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(m_cardFile);
        try {
            store.load(in, pin);
        } finally {
            in.close();
        }
        return store;
    }
}
