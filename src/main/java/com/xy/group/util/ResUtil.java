/*
 * Forwards a style lookup by name to JJUtils.getStyleResId and returns its id unchanged.
 */
package com.xy.group.util;

import android.content.Context;

import com.zalbetix.sdk.util.JJUtils;

public class ResUtil {
    public static int getStyleResId(Context context, String name) {
        return JJUtils.getStyleResId(context, name);
    }
}
