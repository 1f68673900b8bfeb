/*
 * Parses the cached account JSON on every call. Each caller gets a new JSONObject, and changes to
 * it never reach the cache.
 */
package com.zalbetix.sdk.api.network;

import android.text.TextUtils;

import com.xy.group.data.BaseCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account as LoginBaseCallback saved it ("account_userinfo": access_token, uid,
 * user_name, mobile, ...).
 */
public class XYData {
    /** null when nobody is logged in. */
    public static JSONObject getAccountUserinfo() {
        String info = BaseCache.CACHE.get("account_userinfo");
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        try {
            // Cached text that is not valid JSON is logged and treated the same as nobody logged
            // in.
            return new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
