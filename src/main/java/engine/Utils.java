/*
 * Reads a text asset from the APK as UTF-8 and returns its whole content as one string.
 */
package engine;

import android.app.Activity;

import game.UtilLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class Utils {
    public static String getAssetsFile(Activity act, String file) {
        try {
            InputStream input = act.getAssets().open(file);
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            String line;
            // readLine drops line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            UtilLog.sentry("laya", "Utils getAssetsFile error1 " + e.getMessage());
            e.printStackTrace();
        }
        // Any IOException is logged and produces the empty string, so callers cannot tell a
        // missing asset from an empty one.
        return "";
    }
}
