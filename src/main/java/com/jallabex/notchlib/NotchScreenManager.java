/*
 * Sets whether an activity's or dialog's window lays out into the display cutout, and reports the
 * cutout rects through a callback. Both paths use the platform cutout API and do nothing special
 * below Android P: the mode setters return without a change, and the query answers at once with no
 * notch. The singleton holds no state, so its methods may be called in any order.
 */
package com.jallabex.notchlib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Notch handling through the platform display cutout API (API 28+). Below that there is no notch
 * and the window mode is left as it is.
 */
public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();

    private NotchScreenManager() {
    }

    public static NotchScreenManager getInstance() {
        return instance;
    }

    /** Lets the activity's content extend into the notch area. */
    public void setDisplayInNotch(Activity activity) {
        setCutoutMode(activity.getWindow(), true);
    }

    public void setDisplayInNotch(Dialog dialog) {
        setCutoutMode(dialog.getWindow(), true);
    }

    /** Keeps the dialog's content out of the notch area. */
    public void setNotDisplayInNotch(Dialog dialog) {
        setCutoutMode(dialog.getWindow(), false);
    }

    private void setCutoutMode(Window window, boolean inNotch) {
        // A null window is skipped, and so is any SDK below P, where the cutout mode field does
        // not exist.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        // SHORT_EDGES lets content reach into cutouts on the short screen edges; NEVER keeps the
        // window out of the cutout area.
        lp.layoutInDisplayCutoutMode = inNotch
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        // The changed attributes take effect only once they are written back.
        window.setAttributes(lp);
    }

    /**
     * Reports the cutout of the activity's window. The insets exist only once the decor view is
     * attached, so the query runs posted to the decor view; the callback is called exactly once.
     */
    public void getNotchInfo(Activity activity, INotchScreen.INotchScreenCallback callback) {
        final INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        info.notchRects = new ArrayList<>();
        // Below P the callback fires synchronously, with hasNotch false and an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onResult(info);
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        decor.post(() -> {
            WindowInsets insets = decor.getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            // Null insets (decor not attached yet), a null cutout or an empty rect list all leave
            // hasNotch false.
            if (cutout != null && !cutout.getBoundingRects().isEmpty()) {
                info.hasNotch = true;
                info.notchRects.addAll(cutout.getBoundingRects());
            }
            callback.onResult(info);
        });
    }
}
