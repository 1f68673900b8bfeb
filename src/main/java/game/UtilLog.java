/*
 * Static logcat helpers at debug and error level; sentry also hands Sentry one message joined as
 * "tag: msg".
 */
package game;

import android.util.Log;

import io.sentry.Sentry;

/**
 * Log helper of the shell: d and e go to logcat; sentry also sends the message as an error report.
 */
public class UtilLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs as an error and reports the message to Sentry (a no-op while Sentry is not initialised).
     */
    public static void sentry(String tag, String msg) {
        Log.e(tag, msg);
        // GameProxyApplicationTest matches this joined form, e.g. "laya: sample report".
        Sentry.captureMessage(tag + ": " + msg);
    }
}
