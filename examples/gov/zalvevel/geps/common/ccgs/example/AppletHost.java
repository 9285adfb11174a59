package gov.zalvevel.geps.common.ccgs.example;

import gov.zalvevel.geps.common.ccgs.client.GepsSecureApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the browser's Java Plug-in's part for GepsSecureApplet, and no more: creates the applet
 * with the params of its tag, calls init(), then calls one public method as the page's
 * JavaScript would, converting each argument to the method's parameter type (int or String)
 * as LiveConnect does, and prints what it returns, then getErrorMsg().
 * <p>
 * Usage: AppletHost [NAME=VALUE ...] method [argument ...], for instance
 * AppletHost TOKEN_TYPE=2 SHOW_JS_MSG=1 sign "text" 1234
 */
public class AppletHost {

    /** Creates the applet with its params, as the plug-in does from the applet tag, and calls init(). */
    public static GepsSecureApplet start(final Map<String, String> params) {
        // Anything asking for the document base, code base or applet context gets null; only
        // getParameter answers, from the map.
        GepsSecureApplet applet = new GepsSecureApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return params.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        applet.init();
        return applet;
    }

    /** Calls a public method of the applet by name, converting the arguments as LiveConnect does. */
    public static Object call(GepsSecureApplet applet, String name, String... args) throws Exception {
        // getMethods includes inherited public methods, in no fixed order, so which of two
        // overloads with the same argument count runs is not determined.
        for (Method method : GepsSecureApplet.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Integer.valueOf throws NumberFormatException on non-numeric text before the
                    // call; invoke unboxes the Integer to int.
                    values[i] = (type == int.class) ? Integer.valueOf(args[i]) : args[i];
                }
                return method.invoke(applet, values);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        int i = 0;
        // Each NAME=VALUE splits at the first '=', so A=b=c sets A to "b=c", and a repeated name
        // keeps its last value.
        while (i < args.length && args[i].contains("=")) {
            params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            i++;
        }
        if (i == args.length) {
            System.err.println("usage: AppletHost [NAME=VALUE ...] method [argument ...]");
            System.exit(2);
        }
        GepsSecureApplet applet = start(params);
        Object result = call(applet, args[i], Arrays.copyOfRange(args, i + 1, args.length));
        System.out.println("result: " + result);
        System.out.println("getErrorMsg: " + applet.getErrorMsg());
        // exit ends the JVM even if other non-daemon threads are still running.
        System.exit(0);
    }
}
