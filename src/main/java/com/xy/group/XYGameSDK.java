/*
 * Keeps one instance between the game and the channel object. init loads the local configs and
 * asks MSDKInitManager to init; only on success does it create the XYChannel, so every call made
 * before that is dropped, except pay, which is answered with code 203. Game-side calls are
 * forwarded to the channel together with the activity. The channel calls the notify and exitGame
 * methods back, and they pass each result on to the single GameListener. The listener must be set
 * before the channel reports anything, or those results are lost.
 */
package com.xy.group;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xy.group.data.BaseCache;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.util.LogUtils;
import com.xy.group.xysdk.callback.XYResultListener;
import com.xy.group.xysdk.model.init.InitParams;
import com.xy.group.xysdk.model.init.MSDKInitManager;
import com.xy.group.xysdk.model.init.SDKDataConfig;
import com.xy.group.xysdk.pay.MPayInfo;
import com.zalbetix.group.XYChannel;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the account and payment SDK for the game: init, login, switch account, pay, real name
 * and the exit panel go to the channel; the channel's notifications come back here and go on to
 * the game's {@link GameListener}.
 */
public class XYGameSDK {
    /**
     * volatile, so the double-checked getInstance never hands out a partly constructed object.
     */
    private static volatile XYGameSDK instance;
    /**
     * The application context: set by initApp, or by init from the activity if initApp was never
     * called.
     */
    private Context mContext;
    /**
     * Null until init succeeds; every forwarding method checks it.
     */
    private XYChannel mChannel;
    private GameListener mListener;

    /**
     * What the SDK tells the game.
     */
    public interface GameListener {
        /** Login result: code 0 with the login data (uid, access_token, uinfo, auth_info), else a failure. */
        void onLogin(int code, JSONObject data);

        /** The account was switched or logged out. */
        void onLogout();

        /** Pay result: code 0 paid, else failed; msg is the SDK's text. */
        void onPay(int code, String msg);

        /** Real-name result with the server's data (may be null). */
        void onRealName(boolean isReal, JSONObject data);

        /** Exit panel result: 0 exit the game, 203 cancelled. */
        void onExit(int code);
    }

    private XYGameSDK() {
    }

    public static XYGameSDK getInstance() {
        if (instance == null) {
            synchronized (XYGameSDK.class) {
                if (instance == null) {
                    instance = new XYGameSDK();
                }
            }
        }
        return instance;
    }

    /** Keeps the application context; called from Application.onCreate. */
    public void initApp(Application app) {
        mContext = app.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void setListener(GameListener listener) {
        mListener = listener;
    }

    /**
     * Reads the settings (XYgame_sys.json, XYgame_event.json, device ids, version file) and sends
     * the init request; on success the channel is set up on the activity. The listener gets the
     * result.
     */
    public void init(final Activity activity, final XYResultListener listener) {
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        MSDKInitManager manager = MSDKInitManager.getInstance();
        manager.getGameConfig(activity, listener);
        // Event reporting is on only when the event config says "1"; any other value, including
        // null, turns it off.
        MSDKInitManager.isEvent = "1".equals(manager.getEventConfig(activity).getIsEvent());
        // The app key from SDKDataConfig selects the config, and init then uses the appkey of the
        // returned params.
        InitParams params = manager.getMultiConfig(activity, SDKDataConfig.getAppKey(activity));
        manager.init(activity, params.getAppkey(), params, new XYResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                LogUtils.d("XYGameSDK init success");
                // Each successful init creates a new channel, replacing any earlier one.
                mChannel = new XYChannel();
                mChannel.init(activity);
                // The caller hears of success only after the channel exists, so calls made from
                // onSuccess reach it.
                listener.onSuccess(bundle);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.d("XYGameSDK init fail " + code + " " + msg);
                listener.onFail(code, msg);
            }
        });
    }

    public void login(Activity activity) {
        if (mChannel != null) {
            mChannel.login(activity);
        }
    }

    public void switchAccount(Activity activity) {
        if (mChannel != null) {
            mChannel.switchAccount(activity);
        }
    }

    public void showRealName(Activity activity) {
        if (mChannel != null) {
            mChannel.showRealName(activity);
        }
    }

    public void exit(Activity activity) {
        if (mChannel != null) {
            mChannel.exit(activity);
        }
    }

    /**
     * Builds the order the pay dialog reads from the game's order and what init and login stored,
     * then opens the pay dialog.
     */
    public void pay(Activity activity, MPayInfo info) {
        if (mChannel == null) {
            // A pay before init gets an immediate failure through the normal pay path, so the game
            // sees code 203 in onPay.
            payNotify(203, "SDK未初始化");
            return;
        }
        JSONObject order = new JSONObject();
        try {
            // the login data of the logged-in user, stored by the channel on login
            String user = BaseCache.CACHE.get("user_info");
            // The token comes from the stored user_info when any user_info text is stored, and
            // from MPayInfo otherwise; stored JSON without the field gives an empty token.
            String token = TextUtils.isEmpty(user) ? info.getAccess_token() : new JSONObject(user).optString("access_token");
            order.put("appid", SDKDataConfig.getAppID(activity));
            order.put("cchid", SDKDataConfig.getCCHID(activity));
            order.put("mdid", SDKDataConfig.getMDID(activity));
            order.put("access_token", token);
            order.put("m_order_no", info.getDoid());
            // Two decimals with a dot, whatever the device locale: 6f becomes "6.00" and 0.5f
            // becomes "0.50".
            order.put("order_amt", String.format(Locale.ENGLISH, "%.2f", info.getDmoney()));
            order.put("product_id", info.getProductId());
            order.put("product_name", info.getProductName());
            order.put("product_amount", info.getProductNum());
            order.put("product_desc", info.getProductDesc());
            order.put("ext", info.getExt());
            // The pay methods from the init answer, as JSON text.
            order.put("payment", ApiUrl.XY_PAYMENT);
        } catch (JSONException e) {
            // After a JSON failure the order still goes to the channel with the fields put so far;
            // user_info text that cannot be parsed fails before any field is put.
            e.printStackTrace();
        }
        LogUtils.d("XYGameSDK pay " + order);
        mChannel.pay(activity, order);
    }

    public void onResume(Activity activity) {
        if (mChannel != null) {
            mChannel.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (mChannel != null) {
            mChannel.onPause(activity);
        }
    }

    public void onDestroy(Activity activity) {
        if (mChannel != null) {
            mChannel.onDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mChannel != null) {
            mChannel.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    // ---- notifications from the channel ----

    /** The SDK switched the account itself (float ball, login bar, user center). */
    public void switchAccountNotify() {
        // Both switch notifications map to onLogout, so the game cannot tell them apart.
        if (mListener != null) {
            mListener.onLogout();
        }
    }

    /** The game asked to switch the account; the login panel opens next. */
    public void switchAccountNotify(int code) {
        // The code is only logged.
        LogUtils.d("XYGameSDK switchAccountNotify " + code);
        if (mListener != null) {
            mListener.onLogout();
        }
    }

    /**
     * The code and data are passed on unchanged; Sdk.onLogin does the checks.
     */
    public void loginNotify(int code, JSONObject data) {
        if (mListener != null) {
            mListener.onLogin(code, data);
        }
    }

    public void payNotify(int code, String msg) {
        if (mListener != null) {
            mListener.onPay(code, msg);
        }
    }

    public void realNameNotify(boolean isReal, JSONObject data) {
        if (mListener != null) {
            mListener.onRealName(isReal, data);
        }
    }

    public void exitGame(int code) {
        if (mListener != null) {
            mListener.onExit(code);
        }
    }
}
