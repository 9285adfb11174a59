/*
 * Loads a native token library from the user-home DLL directory once, initializes Token, and then
 * exposes a singleton that lists slot ids and wraps each one in a Token. initialize must return
 * true before getInstance is called.
 */
package tw.com.norvato;

import gov.zalvevel.geps.common.ccgs.common.Installer;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Module2 extends Module {

    private static Logger logger = LoggerFactory.getLogger(Module2.class);

    private static boolean initialized = false;
    private static long handle = 0;

    private static Module2 instance = null;

    public static synchronized boolean initialize() {
        // Repeat calls return here without reloading the library, so the second initialize in main
        // is a no-op.
        if (initialized) {
            return true;
        }
        logger.info("Real initialize");
        System.load(Installer.USER_HOME_DLL
                + File.separator
                + "P11JNI.dll");
        long rv = Token.initialize();
        logger.info("token init  value=" + rv);
        // Only 0 and -1 count as success; any other value leaves initialized false, so a later
        // call loads and initializes again.
        if (rv == 0 || rv == -1) {
            initialized = true;
            return true;
        } else {
            return false;
        }
    }

    public static Module2 getInstance() {
        if (!initialized) {
            throw new RuntimeException("Initialize module first");
        }
        if (instance == null) {
            instance = new Module2();
        }
        return instance;
    }

    public int[] getTokens() {
        return Token.getTokens2(handle);
    }

    /**
     * Builds a fresh Token on every call; nothing is cached per slot.
     */
    public Token getToken(int slot) {
        return new Token(slot);
    }

    public static void main(String[] args) {
        initialize();
        Module2 instance1 = getInstance();
        for (int slotId : instance1.getTokens()) {
            Token token = instance1.getToken(slotId);
            System.out.println(token.getSerialNumber());
        }

        initialize();
        // Returns the same object as instance1.
        Module2 instance2 = getInstance();
        for (int slotId : instance2.getTokens()) {
            Token token = instance2.getToken(slotId);
            System.out.println(token.getSerialNumber());
        }
    }

}
