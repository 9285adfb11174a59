/*
 * STAND-IN for the card vendor's PKCS#11 toolkit (tw.com.norvato), which can't be had:
 * the base class of the project's own Module2.
 */
package tw.com.norvato;

public class Module {
}
