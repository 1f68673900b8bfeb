/*
 * Typed accessors over the single "xygame_prefs" preferences file, each pairing a reader and a
 * writer on one fixed key through SharePrefController's static helpers. Every reader passes the
 * default to return when the key holds nothing: an empty string for most keys, "0" for login_cdata
 * and 0 for permission_tm. A reader and writer stay linked only by sharing the same key string, so
 * renaming the key in one of them splits the value. The pairs are not always named alike: putAppId
 * pairs with getAppID, and setCdata pairs with getCdata.
 */
package com.xy.group.xysdk.model.init;

import android.content.Context;

import com.xy.group.util.SharePrefController;

public class SDKDataConfig extends SharePrefController {
    public static String getAppID(Context context) {
        return getStringData("xygame_prefs", context, "appid", "");
    }

    public static String getAppKey(Context context) {
        return getStringData("xygame_prefs", context, "appkey", "");
    }

    public static String getOIAD(Context context) {
        return getStringData("xygame_prefs", context, "oiad", "");
    }

    public static String getCCHID(Context context) {
        return getStringData("xygame_prefs", context, "cchid", "");
    }

    /**
     * Unlike the other string keys, an unwritten login_cdata reads as "0" rather than an empty
     * string.
     */
    public static String getCdata(Context context) {
        return getStringData("xygame_prefs", context, "login_cdata", "0");
    }

    public static String getDeviceID(Context context) {
        return getStringData("xygame_prefs", context, "dev", "");
    }

    public static String getDeviceIMEI(Context context) {
        return getStringData("xygame_prefs", context, "device_imei", "");
    }

    public static String getDeviceMac(Context context) {
        return getStringData("xygame_prefs", context, "device_mac", "");
    }

    public static String getMDID(Context context) {
        return getStringData("xygame_prefs", context, "mdid", "");
    }

    public static void putAppId(Context context, String value) {
        putStringData("xygame_prefs", context, "appid", value);
    }

    public static void putAppKey(Context context, String value) {
        putStringData("xygame_prefs", context, "appkey", value);
    }

    public static void putOIAD(Context context, String value) {
        putStringData("xygame_prefs", context, "oiad", value);
    }

    public static void putCCHID(Context context, String value) {
        putStringData("xygame_prefs", context, "cchid", value);
    }

    public static void putDeviceID(Context context, String value) {
        putStringData("xygame_prefs", context, "dev", value);
    }

    public static void putDeviceIMEI(Context context, String value) {
        putStringData("xygame_prefs", context, "device_imei", value);
    }

    public static void putDeviceMac(Context context, String value) {
        putStringData("xygame_prefs", context, "device_mac", value);
    }

    public static void putMDID(Context context, String value) {
        putStringData("xygame_prefs", context, "mdid", value);
    }

    /**
     * Named "set" rather than "put", but it writes the same login_cdata key that getCdata reads.
     */
    public static void setCdata(Context context, String value) {
        putStringData("xygame_prefs", context, "login_cdata", value);
    }

    /**
     * MSDKInitManager writes this from a background task, so a read right after getGameConfig may
     * still return the empty default.
     */
    public static void putGoogleAdId(Context context, String value){
        putStringData("xygame_prefs", context, "google_id", value);
    }

    public static String getGoogleAdId(Context context){
        return getStringData("xygame_prefs", context, "google_id", "");
    }

    public static void putAndroidId(Context context, String value){
        putStringData("xygame_prefs", context, "android_id", value);
    }

    /**
     * MSDKInitManager treats an empty value here as not cached yet and queries the system setting
     * again.
     */
    public static String getAndroidId(Context context){
        return getStringData("xygame_prefs", context, "android_id", "");
    }

    public static void putOutIp(Context context, String value){
        putStringData("xygame_prefs", context, "out_ip", value);
    }

    public static String getOutIp(Context context){
        return getStringData("xygame_prefs", context, "out_ip", "");
    }

    /**
     * Stored as a long; getPermissionTM returns it boxed as a Long, with 0 when the key was never
     * written.
     */
    public static void putPermissionTM(Context context, long value){
        putLongData("xygame_prefs", context, "permission_tm", value);
    }

    public static Long getPermissionTM(Context context){
        return getLongData("xygame_prefs", context, "permission_tm", 0L);
    }


    public static void putIsSimulator(Context context, String value){
        putStringData("xygame_prefs", context, "simulator", value);
    }

    /**
     * Holds whatever string the caller stored; an unwritten key reads as empty.
     */
    public static String getIsSimulator(Context context){
        return getStringData("xygame_prefs", context, "simulator", "");
    }

}
