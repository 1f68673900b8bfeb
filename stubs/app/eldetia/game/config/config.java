/*
 * Stand-in for the native game engine's configuration (eldetia.game.config.config): takes
 * assets/config.ini; nothing reads its key=value lines, so they are not kept.
 */
package eldetia.game.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class config {
    private static config ms_instance;

    public static config GetInstance() {
        if (ms_instance == null) {
            ms_instance = new config();
        }
        return ms_instance;
    }

    /** Takes the settings and closes the stream; a missing file (null) leaves the defaults. */
    public void init(InputStream in) {
        if (in == null) {
            Log.i("engine-standin", "config.ini missing, defaults kept");
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            Log.e("engine-standin", "config.ini read error " + e.getMessage());
        }
    }
}
