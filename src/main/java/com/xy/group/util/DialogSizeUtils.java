/*
 * Limits a dialog window's pixel size to the screen of the activity that shows it.
 */
package com.xy.group.util;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class DialogSizeUtils {
    /** Sizes a shown dialog's window to width x height pixels, at most the activity's screen. */
    public static void setDialog(Activity activity, Dialog dialog, int width, int height) {
        Window window = dialog.getWindow();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sizes are raw pixels, so width 1200 on a 1080-pixel-wide screen becomes 1080. A negative
        // constant such as MATCH_PARENT (-1) is below any screen size and passes through
        // unchanged.
        lp.width = Math.min(width, dm.widthPixels);
        lp.height = Math.min(height, dm.heightPixels);
        window.setAttributes(lp);
    }
}
