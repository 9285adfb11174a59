/*
 * STAND-IN for the card vendor's PKCS#11 toolkit (tw.com.norvato), which can't be had:
 * the checked exception of a failed card or PKCS#7 operation.
 */
package tw.com.norvato;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}
