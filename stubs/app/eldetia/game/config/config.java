/*
 * Stand-in for the native game engine's configuration (eldetia.game.config.config): keeps the
 * key=value lines of assets/config.ini.
 */
package eldetia.game.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class config {
    private static config ms_instance;
    private final Properties mValues = new Properties();

    public static config GetInstance() {
        if (ms_instance == null) {
            ms_instance = new config();
        }
        return ms_instance;
    }

    /** Reads the settings; a missing file (null) leaves the defaults. */
    public void init(InputStream in) {
        if (in == null) {
            Log.i("engine-standin", "config.ini missing, defaults kept");
            return;
        }
        try {
            mValues.load(in);
            in.close();
        } catch (IOException e) {
            Log.e("engine-standin", "config.ini read error " + e.getMessage());
        }
        Log.i("engine-standin", "config " + mValues);
    }
}
