/*
 * Declares the operations a platform SDK bridge offers the game. These cover setup, ads, login and
 * payment, reporting, Activity lifecycle and system callbacks, and channel and update-URL queries.
 */
package com.jallabex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 接口文件
 * 实现跨平台接口定义
 */
public interface BaseSdk {
    void setData(String key, String value);
    /**
     * Takes the host activity, the listener for results, and a map of string settings.
     */
    void initSdk(Activity activity, SdkListener cb, HashMap<String,String> baseInfo);

    void loadAd(String codeId, int loadNum, boolean isExpressAd);

    void showAd(boolean isAppLoad, String codeId, int showNum);

    void login(boolean auto);

    void logout(String busstr);

    void pay(String jsonStr);

    void realNameRegister();

    void report(String jsonStr);

    /**
     * Unlike report, takes an already parsed JSON object and may pass JSONException to the caller.
     */
    void directReport(JSONObject obj) throws JSONException;


    void engineLoaded();

    void onResume(boolean justDownload);



    void onPause(boolean justDownload);

    void onStart();

    void onNewIntent(Intent intent);

    void onActivityDestroy(boolean justDownload);

    void onConfigurationChanged(Configuration newConfig);

    boolean updateApk(String url);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onKeyBack();

    void onExit();





    void onRestart();
    void onStop();
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    String getChannel();
    String getUpdateUrl(String oldUrl);


}
