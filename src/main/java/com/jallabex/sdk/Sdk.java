/*
 * Adapts the game's BaseSdk calls to the XY SDK and the ad SDK, and turns every result into a
 * (type, ok, text) event for one SdkListener. initSdk must come first: it stores the activity and
 * listener that all later calls use, registers this object as the SDK's GameListener and starts
 * init, whose outcome arrives as sdk_load. Login, pay, real name and exit are started here but
 * finish asynchronously through the GameListener methods at the end, which build the page's JSON.
 * Lifecycle calls are forwarded with the stored activity.
 */
package com.jallabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.jallabex.GameProxyApplication;
import com.jallabex.base.BaseSdk;
import com.jallabex.base.SdkListener;
import com.jallabex.csjSdk.AdSdk;
import com.xy.group.XYGameSDK;
import com.xy.group.http.api.HttpManager;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;
import com.xy.group.xysdk.callback.XYResultListener;
import com.xy.group.xysdk.model.init.SDKDataConfig;
import com.xy.group.xysdk.pay.MPayInfo;

import game.UtilLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's side of the SDK (XYGameSDK): page calls come in here, and the SDK's results go to the
 * activity as SdkListener events.
 */
public class Sdk implements BaseSdk, XYGameSDK.GameListener {
    /**
     * Created lazily on the first getInstance; each initSdk replaces the activity and listener it
     * holds.
     */
    private static Sdk ms_sdk;
    private Activity mAct;
    private SdkListener mListener;
    /** The running login was an automatic one: its failure is reported as "closeauto". */
    private boolean mAutoLogin = false;

    private Sdk() {
    }

    public static Sdk getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new Sdk();
        }
        return ms_sdk;
    }

    /**
     * Events sent before initSdk, or while the listener is null, are dropped.
     */
    private void event(String type, boolean result, String params) {
        if (mListener != null) {
            mListener.onSdkEvent(type, result, params);
        }
    }

    /** Nothing reads the values: they are not kept. */
    @Override
    public void setData(String key, String value) {
    }

    /**
     * Inits the SDK and reports sdk_load; the app's foreground/background changes go to the page as
     * "evt" events (onAppResume / onAppPause).
     */
    @Override
    public void initSdk(Activity activity, SdkListener cb, HashMap<String, String> baseInfo) {
        mAct = activity;
        mListener = cb;
        if (baseInfo != null) {
            String sim = baseInfo.get("isSimulator");
            // A missing isSimulator entry is stored as an empty string.
            SDKDataConfig.putIsSimulator(activity, sim == null ? "" : sim);
        }
        // The foreground and background events exist only when the app's Application is a
        // GameProxyApplication; otherwise none are sent.
        if (activity.getApplication() instanceof GameProxyApplication) {
            ((GameProxyApplication) activity.getApplication()).setLifeCallback(new GameProxyApplication.ActivityLifeCallBack() {
                @Override
                public void resume() {
                    event(SdkListener.Evt, true, "onAppResume");
                }

                @Override
                public void pause() {
                    event(SdkListener.Evt, true, "onAppPause");
                }
            });
        }
        AdSdk.getInstance().initActivity(activity);
        // Registered before init, so the channel created on success can report to this object from
        // the start.
        XYGameSDK.getInstance().setListener(this);
        XYGameSDK.getInstance().init(activity, new XYResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                // A successful load carries an empty text; a failed one carries the SDK's message.
                event(SdkListener.SDK__LOAD, true, "");
            }

            @Override
            public void onFail(int code, String msg) {
                UtilLog.d("laya", "sdk init fail " + code + " " + msg);
                event(SdkListener.SDK__LOAD, false, msg);
            }
        });
    }

    @Override
    public void loadAd(String codeId, int loadNum, boolean isExpressAd) {
        // Ad load results become AD events that carry the ad SDK's ok flag and message unchanged.
        AdSdk.getInstance().loadAd(codeId, loadNum, isExpressAd, (ok, msg) -> event(SdkListener.AD, ok, msg));
    }

    @Override
    public void showAd(boolean isAppLoad, String codeId, int showNum) {
        AdSdk.getInstance().showAd(isAppLoad, codeId, showNum, (ok, msg) -> event(SdkListener.AD, ok, msg));
    }

    public boolean getAdInit() {
        return AdSdk.getInstance().getAdInit();
    }

    @Override
    public void login(boolean auto) {
        // Stored before the call, so that onLogin, which arrives later, knows which kind of login
        // it answers.
        mAutoLogin = auto;
        XYGameSDK.getInstance().login(mAct);
    }

    /**
     * Logs the account out: the SDK switches account (the page gets "logout") and shows the login
     * panel. Page calls come on the bridge's thread; the float ball goes away on the UI thread.
     */
    @Override
    public void logout(String busstr) {
        UtilLog.d("laya", "sdk logout " + busstr);
        mAct.runOnUiThread(() -> XYGameSDK.getInstance().switchAccount(mAct));
    }

    /**
     * The game's order JSON uses the SDK's own names: doid (order no.), dmoney (yuan), dpt (product
     * name), product_id, product_desc, product_amount, drid, drname, drlevel, dsid, dsname, dext, ext.
     */
    @Override
    public void pay(String jsonStr) {
        try {
            // Missing keys fall back: optString gives an empty string, dmoney and drlevel give 0
            // and product_amount gives 1. For example, {"doid":"A1","dmoney":6} pays 6.0 for one
            // item with an empty product name.
            JSONObject o = new JSONObject(jsonStr);
            MPayInfo info = new MPayInfo();
            info.setDoid(o.optString("doid"));
            // dmoney is narrowed to float; XYGameSDK.pay later formats it with two decimals.
            info.setDmoney((float) o.optDouble("dmoney", 0));
            info.setProductName(o.optString("dpt"));
            info.setProductId(o.optString("product_id"));
            info.setProductDesc(o.optString("product_desc"));
            info.setProductNum(o.optInt("product_amount", 1));
            info.setDrid(o.optString("drid"));
            info.setDrname(o.optString("drname"));
            info.setDrlevel(o.optInt("drlevel"));
            info.setDsid(o.optString("dsid"));
            info.setDsname(o.optString("dsname"));
            info.setDext(o.optString("dext"));
            info.setExt(o.optString("ext"));
            // The result arrives later through onPay.
            XYGameSDK.getInstance().pay(mAct, info);
        } catch (JSONException e) {
            UtilLog.sentry("laya", "sdk pay error1 " + e.getMessage());
            // Only text that is not a JSON object gets here; the page then receives a PAY failure
            // with the text "fail".
            event(SdkListener.PAY, false, "fail");
        }
    }

    @Override
    public void realNameRegister() {
        XYGameSDK.getInstance().showRealName(mAct);
    }

    @Override
    public void report(String jsonStr) {
        try {
            directReport(new JSONObject(jsonStr));
        } catch (JSONException e) {
            // Bad JSON is only logged, and the page gets no event for role reports.
            UtilLog.sentry("laya", "sdk report error1 " + e.getMessage());
        }
    }

    /**
     * Sends the role data (every key of obj as it is, e.g. server_id, server_name, role_id,
     * role_name, role_level) to the account server; HttpManager adds the user's access_token.
     */
    @Override
    public void directReport(JSONObject obj) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            // getString turns non-string values into their text; for example, role_level 12
            // becomes "12".
            params.put(key, obj.getString(key));
        }
        // Both outcomes are only logged; nothing goes to the page.
        new HttpManager(mAct).roleReportRequest(params, new OpenCallBack() {
            @Override
            public void onFail(int code, String msg) {
                UtilLog.d("laya", "role report fail " + code + " " + msg);
            }

            @Override
            public void onSuccess(ResponseData data) {
                UtilLog.d("laya", "role report " + data.getCode() + " " + data.getMsg());
            }
        });
    }

    @Override
    public void engineLoaded() {
        UtilLog.d("laya", "sdk engineLoaded");
    }

    @Override
    public void onResume(boolean justDownload) {
        XYGameSDK.getInstance().onResume(mAct);
    }

    @Override
    public void onPause(boolean justDownload) {
        XYGameSDK.getInstance().onPause(mAct);
    }

    // onStart, onNewIntent, onConfigurationChanged, onRestart, onStop and the permission result:
    // the SDK has nothing to do on them.
    @Override
    public void onStart() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityDestroy(boolean justDownload) {
        XYGameSDK.getInstance().onDestroy(mAct);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Opens the new package's address in the browser; true keeps the update prompt up.
     */
    @Override
    public boolean updateApk(String url) {
        // Any app that handles ACTION_VIEW for the address may open it.
        mAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, whatever its request code.
        XYGameSDK.getInstance().onActivityResult(mAct, requestCode, resultCode, data);
    }

    /** Back key: the SDK's exit panel. */
    @Override
    public void onKeyBack() {
        // The answer comes back through onExit(int).
        XYGameSDK.getInstance().exit(mAct);
    }

    /** Exit without the panel: the page is told and the app closes. */
    @Override
    public void onExit() {
        // Sends the same EXIT event as a confirmed exit from the panel.
        event(SdkListener.EXIT, true, "");
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The channel id the SDK init stored. */
    @Override
    public String getChannel() {
        // Reads through the SDK's stored context, which initApp or init sets.
        return SDKDataConfig.getCCHID(XYGameSDK.getInstance().getContext());
    }

    /** No update service of its own: the address stays. */
    @Override
    public String getUpdateUrl(String oldUrl) {
        return oldUrl;
    }

    // ---- XYGameSDK.GameListener ----

    /**
     * A login with a uid reaches the page as {"code":0,"uid","access_token","uname","cchid","appid"};
     * anything else is a failure ("closeauto" for an automatic login, else the SDK's message).
     */
    @Override
    public void onLogin(int code, JSONObject data) {
        // The flag is read and cleared first, so a later manual login is not reported as
        // automatic.
        boolean auto = mAutoLogin;
        mAutoLogin = false;
        String uid = data == null ? "" : data.optString("uid");
        // Success needs code 0 and a non-empty uid. For example, code 0 with no uid is still a
        // failure, reported as "closeauto" when the login was automatic.
        if (code != 0 || uid.isEmpty()) {
            event(SdkListener.LOGIN, false, auto ? "closeauto" : (data == null ? "" : data.optString("msg")));
            return;
        }
        JSONObject ret = new JSONObject();
        try {
            String uinfo = data.optString("uinfo");
            ret.put("code", 0);
            ret.put("uid", uid);
            ret.put("access_token", data.optString("access_token"));
            // uinfo is parsed only when it starts like a JSON object: uinfo {"uname":"p1"} gives
            // p1, and any other text gives an empty uname.
            ret.put("uname", uinfo.startsWith("{") ? new JSONObject(uinfo).optString("uname") : "");
            ret.put("cchid", SDKDataConfig.getCCHID(mAct));
            ret.put("appid", SDKDataConfig.getAppID(mAct));
        } catch (JSONException e) {
            UtilLog.sentry("laya", "sdk login error1 " + e.getMessage());
        }
        event(SdkListener.LOGIN, true, ret.toString());
    }

    @Override
    public void onLogout() {
        event(SdkListener.LOGOUT, true, "");
    }

    @Override
    public void onPay(int code, String msg) {
        // Only code 0 counts as paid; for example, the 203 that XYGameSDK.pay sends before init
        // gives a PAY failure carrying its message.
        event(SdkListener.PAY, code == 0, msg);
    }

    /** The page gets {"code":0|-1,"data":{…server data…}}. */
    @Override
    public void onRealName(boolean isReal, JSONObject data) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", isReal ? 0 : -1);
            // Null server data becomes an empty object; for example, an unverified user with no
            // data gives {"code":-1,"data":{}}.
            ret.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            UtilLog.sentry("laya", "sdk real name error1 " + e.getMessage());
        }
        event(SdkListener.REAL_NAME, isReal, ret.toString());
    }

    /** 0 closes the game; a cancel (203) keeps it running. */
    @Override
    public void onExit(int code) {
        // Any non-zero code, such as the cancel, sends nothing.
        if (code == 0) {
            event(SdkListener.EXIT, true, "");
        }
    }
}
