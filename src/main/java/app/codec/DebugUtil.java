/*
 * Turns any object into a one-line description of its class and toString text, and sends errors
 * and messages with that description to ErrorFile.instance, printing exception stack traces as
 * well.
 */
package app.codec;

import errorlog.ErrorFile;

public abstract class DebugUtil {
    /**
     * Gives "[null]" for null, so the logging methods accept a null object without a check.
     */
    public static String describe(Object cObj) {
        return cObj == null ? "[null]" : "[cObj.getClass()=\"" + String.valueOf(cObj.getClass()) + "\",cObj.toString()=\"" + cObj.toString() + "\"]";
    }

    public static void logError(Object cObj, Exception cEx) {
        cEx.printStackTrace();
        ErrorFile.instance.log("" + describe(cObj), cEx);
    }

    public static void logErrorWithMessage(Object cObj, Exception cEx, String cString) {
        cEx.printStackTrace();
        ErrorFile.instance.log(describe(cObj) + " | " + cString, cEx);
    }

    public static void logMessage(Object cObj, String cString) {
        ErrorFile.instance.logMessage(describe(cObj) + " | " + cString);
    }
}
