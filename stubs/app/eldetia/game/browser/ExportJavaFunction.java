/*
 * Stand-in for the native game engine's Java-to-script callback entry
 * (eldetia.game.browser.ExportJavaFunction): logs each callback (tag "engine-standin").
 */
package eldetia.game.browser;

import android.util.Log;

public class ExportJavaFunction {
    /** Answers a script call: its sign, the error and the result. */
    public static void CallBackToJS(String sign, String error, String result) {
        Log.i("engine-standin", "CallBackToJS " + sign + " " + error + " " + result);
    }
}
