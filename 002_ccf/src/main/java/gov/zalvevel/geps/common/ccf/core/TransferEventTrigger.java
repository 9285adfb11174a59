/*
 * Calls user-supplied event handlers by class name at points in a transfer: preparing, starting
 * and completed. Each trigger skips a null class name. Otherwise it loads the class through this
 * class's loader, creates a fresh instance with the no-argument constructor and calls the public
 * method of that name that takes a TransferFileEntry. Any failure along the way is printed and
 * logged, never thrown, so a failing handler does not stop the caller.
 */
package gov.zalvevel.geps.common.ccf.core;

import gov.zalvevel.geps.common.ccf.FileEntry;
import gov.zalvevel.geps.common.ccf.TransferFileEntry;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.lang.reflect.Method;

/**
 * invokes user defined event handler classes by reflection
 */

public class TransferEventTrigger {
    private static String LOGGER_NAME = "gov.zalvevel.geps.common.ccf.core.TransferEventTrigger";

    private static void invokeTriggerClass(TransferFileEntry argEntry, String sClass, String sFunction) {
        Class cHandlerClass = null;
        try {
            // With initialize set to false, static initialisation waits until the instance is
            // created below.
            cHandlerClass = Class.forName(sClass, false, TransferEventTrigger.class.getClassLoader());
            Method invokerMethod = cHandlerClass.getMethod(sFunction, TransferFileEntry.class);

            Object objHandler = cHandlerClass.newInstance();
            invokerMethod.invoke(objHandler, argEntry);

        } catch (Exception e) {
            e.printStackTrace();
            FileTransferLogger.error("invokeTriggerClass() failed:" + e.getMessage(), LOGGER_NAME);
        }
    }

    private static void invokeTriggerClass(TransferFileEntry argEntry, FileEntry argFileEntry, String sClass, String sFunction) {
        Class cHandlerClass = null;
        try {
            cHandlerClass = Class.forName(sClass, false, TransferEventTrigger.class.getClassLoader());
            // Both methods are looked up before an instance is made, so a handler without a public
            // setFileEntry(FileEntry) fails before anything is called.
            Method setFileEntryMethod = cHandlerClass.getMethod("setFileEntry", FileEntry.class);
            Method invokerMethod = cHandlerClass.getMethod(sFunction, TransferFileEntry.class);

            Object objHandler = cHandlerClass.newInstance();
            // The FileEntry is set first, so the handler already holds it when the event method
            // runs.
            setFileEntryMethod.invoke(objHandler, argFileEntry);

            invokerMethod.invoke(objHandler, argEntry);

        } catch (Exception e) {
            e.printStackTrace();
            FileTransferLogger.error("invokeTriggerClass() failed:" + e.getMessage(), LOGGER_NAME);
        }
    }

    public static void triggerPreparing(TransferFileEntry argEntry, String sClass) {
        if (sClass != null) {
            invokeTriggerClass(argEntry, sClass, "preparing");
        }
    }

    public static void triggerStarting(TransferFileEntry argEntry, String sClass) {
        if (sClass != null) {
            invokeTriggerClass(argEntry, sClass, "starting");
        }        
    }

    public static void triggerCompleted(TransferFileEntry argEntry, String sClass) {
        if (sClass != null) {
            invokeTriggerClass(argEntry, sClass, "completed");
        }        
    }

    /**
     * Overload for handlers that also need the FileEntry; only the completed event has this form.
     */
    public static void triggerCompleted(TransferFileEntry argEntry, FileEntry argFileEntry, String sClass) {
        if (sClass != null) {
            invokeTriggerClass(argEntry, argFileEntry, sClass, "completed");
        }
    }
}
