/*
 * Reads and writes three per-user strings in the "xygame_user" prefs file. Each key is the field
 * name plus the current uid from XYData, computed on every call. The values therefore follow
 * whoever is logged in at that moment.
 */
package com.zalbetix.sdk.api.bean;

import android.content.Context;

import com.xy.group.util.SharePrefController;
import com.zalbetix.sdk.api.network.XYData;

import org.json.JSONObject;

/**
 * Real name, ID number and bound phone the user entered on this device, kept per logged-in uid.
 */
public class UserDataConfig {
    private static final String PREFS = "xygame_user";

    private static String key(String name) {
        JSONObject user = XYData.getAccountUserinfo();
        // With nobody logged in the uid part is empty, so keys such as "phone_" form one shared
        // slot for all logged-out calls; for uid 42 the key is "phone_42".
        return name + "_" + (user == null ? "" : user.optString("uid"));
    }

    public static String getUserIdName(Context context) {
        return SharePrefController.getStringData(PREFS, context, key("id_name"), "");
    }

    public static void putUserIdName(Context context, String value) {
        SharePrefController.putStringData(PREFS, context, key("id_name"), value);
    }

    public static String getUserIdCard(Context context) {
        return SharePrefController.getStringData(PREFS, context, key("id_card"), "");
    }

    public static void putUserIdCard(Context context, String value) {
        SharePrefController.putStringData(PREFS, context, key("id_card"), value);
    }

    public static String getUserPhone(Context context) {
        return SharePrefController.getStringData(PREFS, context, key("phone"), "");
    }

    public static void putUserPhone(Context context, String value) {
        SharePrefController.putStringData(PREFS, context, key("phone"), value);
    }
}
