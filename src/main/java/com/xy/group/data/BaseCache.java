/*
 * Stores the SDK's state in one private preferences file: plain string keys, plus a JSON array of
 * saved login objects, with the uid of the default login kept under its own key. init must run
 * before any other call, because prefs is set only there. Every method is synchronized on the
 * single enum constant, so a read-modify-write of the login list is never interleaved; writes use
 * apply, which saves asynchronously.
 */
package com.xy.group.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's saved state in the app's preferences: plain keys ("user_info", "account_userinfo")
 * and the saved logins, one per uid, newest first. The default login (used for automatic login)
 * is the one saved last, until removePREloginDef clears it.
 */
public enum BaseCache {
    CACHE;

    private static final String PREFS = "xy_base_cache";
    private static final String KEY_LOGINS = "pre_login_all";
    private static final String KEY_DEF = "pre_login_def";
    private SharedPreferences prefs;

    public synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** The stored text, or null. */
    public synchronized String get(String key) {
        return prefs.getString(key, null);
    }

    public synchronized void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /** Saves a login (JSON text) under uid, replacing the uid's earlier one, and makes it the default. */
    public synchronized void addPRElogin(String uid, String loginJson) {
        // A null uid is treated as the empty string, so it matches logins that have no uid field,
        // for which optString gives the empty string.
        uid = uid == null ? "" : uid;
        ArrayList<JSONObject> logins = getPREAllLogin();
        // Dropping the uid's old entry first keeps one entry per uid; for example, the list [B, A]
        // plus a new A gives [A, B].
        removeUid(logins, uid);
        try {
            logins.add(0, new JSONObject(loginJson));
        } catch (JSONException e) {
            e.printStackTrace();
            // Login text that cannot be parsed leaves both the list and the default untouched.
            return;
        }
        prefs.edit().putString(KEY_LOGINS, new JSONArray(logins).toString()).putString(KEY_DEF, uid).apply();
    }

    public synchronized void deletePRElogin(String uid) {
        uid = uid == null ? "" : uid;
        ArrayList<JSONObject> logins = getPREAllLogin();
        removeUid(logins, uid);
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_LOGINS, new JSONArray(logins).toString());
        // The default is cleared only when it is the uid being deleted.
        if (uid.equals(prefs.getString(KEY_DEF, null))) {
            editor.remove(KEY_DEF);
        }
        editor.apply();
    }

    /** The default login, or null when there is none. */
    public synchronized JSONObject getPREloginDef() {
        String uid = prefs.getString(KEY_DEF, null);
        if (uid == null) {
            return null;
        }
        // A default uid with no matching saved login also gives null.
        for (JSONObject login : getPREAllLogin()) {
            if (uid.equals(login.optString("uid"))) {
                return login;
            }
        }
        return null;
    }

    public synchronized void removePREloginDef() {
        prefs.edit().remove(KEY_DEF).apply();
    }

    /** All saved logins, newest first (a new list each call). */
    public synchronized ArrayList<JSONObject> getPREAllLogin() {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            // A missing key reads as an empty array; a corrupt value gives the entries read before
            // the error, possibly none.
            JSONArray array = new JSONArray(prefs.getString(KEY_LOGINS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static void removeUid(ArrayList<JSONObject> logins, String uid) {
        // Walks backwards, so removing index i does not shift the entries still to be checked.
        for (int i = logins.size() - 1; i >= 0; i--) {
            if (uid.equals(logins.get(i).optString("uid"))) {
                logins.remove(i);
            }
        }
    }
}
