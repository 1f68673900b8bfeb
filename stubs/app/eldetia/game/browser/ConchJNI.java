/*
 * Stand-in for the native game engine's JNI bridge (eldetia.game.browser.ConchJNI): there is no
 * native engine here, so script the app hands the engine is logged (tag "engine-standin").
 */
package eldetia.game.browser;

import android.util.Log;

public class ConchJNI {
    /** Runs script in the engine's JavaScript context. */
    public static void RunJS(String js) {
        Log.i("engine-standin", "RunJS " + js);
    }
}
