/*
 * Static helpers shared by the SDK UI. Resource ids are found by name and type in the host app's
 * own package, so SDK layouts and drawables merged into the app can be reached without generated R
 * fields. The other helpers hash text, format dates and throttle clicks through one shared
 * timestamp.
 */
package com.zalbetix.sdk.util;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK helpers: resources looked up by name in the app's package, MD5, dates, click throttling.
 */
public class JJUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long FAST_CLICK_MS = 500;
    /**
     * Time of the last accepted click, shared by every caller in the process.
     */
    private static long lastClickTime;

    private static int getResId(Context context, String name, String type) {
        // getIdentifier returns 0 when the name has no resource of that type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIDResId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getLayoutResId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getDrawableResId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getStringResId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int getStyleResId(Context context, String name) {
        return getResId(context, name, "style");
    }

    public static int getColorResId(Context context, String name) {
        return getResId(context, name, "color");
    }

    public static int getAnimResId(Context context, String name) {
        return getResId(context, name, "anim");
    }

    /** Lower-case hex MD5 of the UTF-8 bytes (passwords are sent this way). */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff formats a negative byte as two digits, so byte -1 gives "ff";
                // 16 bytes make 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Current time as "yyyy-MM-dd HH:mm:ss", stored as the "time" of a saved login. */
    public static String getSimpleDate() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; the device's
        // default time zone applies.
        return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date());
    }

    /** A getSimpleDate() value cut to "yyyy-MM-dd HH:mm"; text in another form is returned as it is. */
    public static String getDateHHMM(String time) {
        if (time == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(time);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
        } catch (ParseException e) {
            // Text that does not parse, such as a value already cut to minutes, is handed back
            // unchanged.
            return time;
        }
    }

    /** True when called again within 500 ms of the last accepted click. */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // A negative gap, when the clock moved back, counts as a new click. Rejected clicks do not
        // move lastClickTime: taps at 0, 300 and 600 ms give false, true and false.
        if (now - lastClickTime >= 0 && now - lastClickTime < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isEmpty(String text) {
        // Text with only whitespace counts as empty.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isFinishing(Activity activity) {
        // null counts as finishing, so one check lets callers skip UI work.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
