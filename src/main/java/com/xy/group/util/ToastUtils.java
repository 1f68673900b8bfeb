/*
 * Shows a short toast from any thread, logging each message first.
 */
package com.xy.group.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /** Shows a short toast; from a background thread it is posted to the main thread. */
    public static void show(final Context context, final String msg) {
        LogUtils.d("toast: " + msg);
        // Off the main thread the toast is posted to a main-looper Handler, and the context stays
        // referenced until that post runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
