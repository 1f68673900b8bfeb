/*
 * Two static pass-throughs, so SDK UI code can log without importing the group library's class.
 */
package com.zalbetix.sdk.util;

/**
 * The SDK UI's log name; hands on to {@link com.xy.group.util.LogUtils}, which holds the debug switch.
 */
public class LogUtils {

    public static void d(String msg) {
        com.xy.group.util.LogUtils.d(msg);
    }

    public static void w(String msg) {
        com.xy.group.util.LogUtils.w(msg);
    }
}
