/*
 * STAND-IN for the browser plug-in's netscape.javascript.JSObject, which the Java Plug-in
 * supplied and JDK 17's jdk.jsobject no longer has: the page's window, on which call("alert",
 * message) prints the message, as the page would show it.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * Only alert does anything here, and null is always returned; the plug-in's JSObject ran any
     * named method and returned its result.
     */
    public Object call(String methodName, Object[] args) {
        if ("alert".equals(methodName)) {
            System.out.println("[window.alert] " + (args.length > 0 ? args[0] : ""));
        }
        return null;
    }
}
