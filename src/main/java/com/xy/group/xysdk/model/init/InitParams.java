/*
 * Parses the flat settings map into typed fields. Numbers fall back to 0 and text falls back to
 * "". The two page urls prefer values that an earlier init saved in the "xygame_prefs" file over
 * the file's own values. InitHandle later overwrites those urls through the setters once an init
 * answer arrives.
 */
package com.xy.group.xysdk.model.init;

import android.content.Context;
import android.text.TextUtils;

import com.xy.group.util.SharePrefController;

import java.util.HashMap;

/**
 * Settings from assets XYgame_sys.json (keys usesdk, isSplashShow, usePlatformExit, debug,
 * appid, appkey, cchid, mdid, api_url) plus the agreement/privacy pages the init answer gave.
 */
public class InitParams {
    /**
     * InitHandle stores page urls under these same keys in "xygame_prefs". If the names ever
     * differ between the two classes, the stored pages are never found.
     */
    static final String KEY_AGREEMENT = "agreement_url";
    static final String KEY_PRIVACY = "privacy_url";

    /**
     * Integer switches from the settings file; a missing or non-numeric value leaves 0.
     */
    private int usesdk;
    private int isSplashShow;
    private int usePlatformExit;
    private int debug;
    private String appid = "";
    private String appkey = "";
    private String cchid = "";
    private String mdid = "";
    private String baseUrl = "";
    private String agreementUrl = "";
    private String privacyUrl = "";

    /** null when the settings file gave nothing. */
    public static InitParams inflactBean(Context context, HashMap<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        InitParams p = new InitParams();
        p.usesdk = toInt(map.get("usesdk"));
        p.isSplashShow = toInt(map.get("isSplashShow"));
        p.usePlatformExit = toInt(map.get("usePlatformExit"));
        p.debug = toInt(map.get("debug"));
        p.appid = text(map.get("appid"));
        p.appkey = text(map.get("appkey"));
        p.cchid = text(map.get("cchid"));
        p.mdid = text(map.get("mdid"));
        p.baseUrl = text(map.get("api_url"));
        // init stores the pages; before that the file's own values (if any) apply
        p.agreementUrl = SharePrefController.getStringData("xygame_prefs", context, KEY_AGREEMENT, text(map.get(KEY_AGREEMENT)));
        p.privacyUrl = SharePrefController.getStringData("xygame_prefs", context, KEY_PRIVACY, text(map.get(KEY_PRIVACY)));
        return p;
    }

    private static int toInt(String s) {
        try {
            // trim lets " 1 " parse as 1. "yes", "1.0" and values beyond the int range throw
            // NumberFormatException and give 0.
            return TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String text(String s) {
        // Turns a missing key into "" so parsed string fields hold no null.
        return s == null ? "" : s;
    }

    public int getUsesdk() {
        return usesdk;
    }

    public void setUsesdk(int usesdk) {
        this.usesdk = usesdk;
    }

    public void setIsSplashShow(int isSplashShow) {
        this.isSplashShow = isSplashShow;
    }

    public void setUsePlatformExit(int usePlatformExit) {
        this.usePlatformExit = usePlatformExit;
    }

    public int getDebug() {
        return debug;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getCchid() {
        return cchid;
    }

    public String getMdid() {
        return mdid;
    }

    /** The account server, e.g. http://127.0.0.1:18090 */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public void setAgreementUrl(String agreementUrl) {
        this.agreementUrl = agreementUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }
}
