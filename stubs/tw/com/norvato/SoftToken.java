/*
 * STAND-IN for the card vendor's PKCS#11 toolkit (tw.com.norvato), which can't be had:
 * a Token over a PKCS#12 soft certificate file, using the one entry that its alias names
 * for signing and for encryption. login(pin) opens the file; a wrong PIN returns false.
 */
package tw.com.norvato;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class SoftToken extends Token {

    private final String m_alias;

    public SoftToken(String keyStore, String alias) {
        super(new File(keyStore));
        m_alias = alias;
    }

    @Override
    protected String alias(KeyStore store, int type) throws GeneralSecurityException {
        return store.containsAlias(m_alias) ? m_alias : null;
    }
}
