/*
 * Writes debug and warning lines under one tag. In debug mode each line gets a prefix naming its
 * caller.
 */
package com.xy.group.util;

import android.util.Log;

/**
 * The SDK's log (com.zalbetix.sdk.util.LogUtils hands on to it). Messages always go to the log;
 * with is_debug (XYgame_sys.json "debug": 1) each line also names the class, method and line
 * that wrote it.
 */
public class LogUtils {
    private static final String TAG = "XYSDK";
    public static boolean is_debug = false;

    public static void d(String msg) {
        Log.d(TAG, where() + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, where() + msg);
    }

    private static String where() {
        if (!is_debug) {
            return "";
        }
        // Walks a new stack trace from the innermost frame outward and stops at the first class
        // not ending in ".LogUtils". That skips where(), d(), w() and the forwarding LogUtils,
        // giving a prefix such as "[PayThread.run:42] ".
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (StackTraceElement e : trace) {
            String cls = e.getClassName();
            if (!cls.endsWith(".LogUtils")) {
                return "[" + cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ":" + e.getLineNumber() + "] ";
            }
        }
        return "";
    }
}
