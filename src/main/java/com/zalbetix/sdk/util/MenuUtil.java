/*
 * Puts windows into immersive sticky mode with one flag set shared by both methods. The flags go
 * straight onto an activity's decor view, or onto window params before that window is shown.
 */
package com.zalbetix.sdk.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the navigation and status bars (immersive sticky), for activities and for window params.
 */
public class MenuUtil {
    /**
     * In sticky mode a swipe shows the bars for a moment, and they hide again without the app
     * acting.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void hideBottomUIMenu(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    /** For a window about to be shown over the activity (dialog, floating window): set on its params. */
    public static void hideBottomUIMenu(Activity activity, WindowManager.LayoutParams params) {
        params.systemUiVisibility = IMMERSIVE_FLAGS;
    }
}
