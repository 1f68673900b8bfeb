/*
 * Turns the server's init answer into stored SDK state. On code 200 it parses the data object,
 * saves non-empty ids through SDKDataConfig and page urls to prefs, overwrites ApiUrl's static
 * urls and the given InitParams, then reports the ids in a Bundle. Any other code, or data that is
 * not a JSON object, goes to listener.onFail before anything is stored. Exactly one listener
 * method runs per call.
 */
package com.xy.group.xysdk.model.init;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.util.LogUtils;
import com.xy.group.util.SharePrefController;
import com.xy.group.xysdk.callback.XYResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores what the init answer hands out (ids, switches, pages, pay methods) and reports the
 * result.
 */
public class InitHandle {
    public static void handleInitRsp(Context context, InitParams initParams, ResponseData rsp, XYResultListener listener) {
        // Codes other than 200 reach the game unchanged, together with the server's own message.
        if (rsp.getCode() != 200) {
            LogUtils.d("init answer " + rsp.getCode() + ": " + rsp.getMsg());
            listener.onFail(rsp.getCode(), rsp.getMsg());
            return;
        }
        JSONObject data;
        try {
            // Data that was absent or null arrives as "", and that fails here just like an array
            // or bad text, giving 203.
            data = new JSONObject(rsp.getData());
        } catch (JSONException e) {
            listener.onFail(203, "初始化数据错误");
            return;
        }
        // Empty ids are not passed to SDKDataConfig, so an answer without "appid" leaves any
        // earlier value in place.
        if (!TextUtils.isEmpty(data.optString("appid"))) {
            SDKDataConfig.putAppId(context, data.optString("appid"));
        }
        if (!TextUtils.isEmpty(data.optString("cchid"))) {
            SDKDataConfig.putCCHID(context, data.optString("cchid"));
        }
        if (!TextUtils.isEmpty(data.optString("mdid"))) {
            SDKDataConfig.putMDID(context, data.optString("mdid"));
        }
        keepPage(data, context, InitParams.KEY_AGREEMENT);
        keepPage(data, context, InitParams.KEY_PRIVACY);
        // The fallback applies only when the key is absent; a key that is present but empty
        // replaces the url with "".
        ApiUrl.XY_SERVICE_CENTER = data.optString("service_url", ApiUrl.XY_SERVICE_CENTER);
        ApiUrl.XY_BOL_USER_BALL = data.optString("float_ball", ApiUrl.XY_BOL_USER_BALL);
        ApiUrl.XY_REAL_NAME_SWITCH = data.optString("real_name_switch", ApiUrl.XY_REAL_NAME_SWITCH);
        ApiUrl.XY_PAYMENT = data.optString("payment", ApiUrl.XY_PAYMENT);
        // InitParams gets the page urls from the answer itself, so the caller's instance matches
        // what keepPage just stored.
        initParams.setAgreementUrl(data.optString(InitParams.KEY_AGREEMENT, initParams.getAgreementUrl()));
        initParams.setPrivacyUrl(data.optString(InitParams.KEY_PRIVACY, initParams.getPrivacyUrl()));

        Bundle bundle = new Bundle();
        // The ids are read back from SDKDataConfig rather than from the answer, so the Bundle
        // carries earlier values wherever this answer left an id empty.
        bundle.putString("appid", SDKDataConfig.getAppID(context));
        bundle.putString("cchid", SDKDataConfig.getCCHID(context));
        bundle.putString("mdid", SDKDataConfig.getMDID(context));
        LogUtils.d("init ok: " + bundle);
        listener.onSuccess(bundle);
    }

    /** Pages are kept in prefs so every InitParams read from the settings file carries them. */
    private static void keepPage(JSONObject data, Context context, String key) {
        String value = data.optString(key);
        if (!TextUtils.isEmpty(value)) {
            SharePrefController.putStringData("xygame_prefs", context, key, value);
        }
    }
}
