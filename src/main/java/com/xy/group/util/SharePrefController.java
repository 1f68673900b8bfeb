/*
 * Thin static wrappers that open a private SharedPreferences file by name on every call and read
 * or write one string or long value.
 */
package com.xy.group.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to named preference files.
 */
public class SharePrefController {
    private static SharedPreferences prefs(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getStringData(String name, Context context, String key, String defValue) {
        return prefs(name, context).getString(key, defValue);
    }

    public static void putStringData(String name, Context context, String key, String value) {
        // apply() makes the value visible to later reads of the same file at once but writes it to
        // disk in the background, so a process kill just after it can lose the value.
        prefs(name, context).edit().putString(key, value).apply();
    }

    public static long getLongData(String name, Context context, String key, long defValue) {
        return prefs(name, context).getLong(key, defValue);
    }

    public static void putLongData(String name, Context context, String key, long value) {
        prefs(name, context).edit().putLong(key, value).apply();
    }
}
