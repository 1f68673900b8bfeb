/*
 * Loads asset files either as Properties or as a flat string map. Any read or parse failure logs a
 * warning and returns null. A null or empty map is what makes InitParams.inflactBean and
 * InitEvent.inEventBean return null.
 */
package com.xy.group.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the SDK's settings files from assets.
 */
public class SDKUtils {
    /** The asset as Properties, or null when it is missing or unreadable. */
    public static Properties readPropertites(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            Properties properties = new Properties();
            // Properties.load(InputStream) would read the bytes as ISO-8859-1, so wrapping the
            // stream in a UTF-8 reader keeps non-Latin text intact.
            properties.load(new InputStreamReader(in, "UTF-8"));
            return properties;
        } catch (IOException e) {
            LogUtils.w("readPropertites " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * A JSON-object asset as name → value text (nested objects as their JSON), or null when it is
     * missing or not a JSON object.
     */
    public static HashMap<String, String> readMap(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies until read returns -1 at end of stream. Stopping on 0 as well is harmless
            // here, because read with a non-empty buffer blocks rather than returning 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Decoding the whole buffer at once avoids splitting a multi-byte UTF-8 character
            // across two 4096-byte reads.
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // optString turns numbers and booleans into text, so {"debug":1} is stored as "1"
                // and later parsed back by InitParams.
                map.put(key, json.optString(key));
            }
            return map;
        } catch (IOException | JSONException e) {
            LogUtils.w("readMap " + fileName + ": " + e);
            return null;
        }
    }
}
