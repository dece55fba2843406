package org.prinevik.commons.util;

/**
 * Stand-in for the host platform's log (the host is not on these machines): writes each message to the console.
 */
public class LogUtil {

    public static void info(String className, String message) {
        System.out.println("INFO  " + className + " - " + message);
    }

    public static void error(String className, Throwable e, String message) {
        System.err.println("ERROR " + className + " - " + message);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
