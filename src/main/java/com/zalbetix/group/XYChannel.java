/*
 * Channel adapter that forwards game-side requests (init, the three login entry points, pay, exit,
 * lifecycle and real-name) to the XYBaseImpl singleton, and as its XYBaseCallback relays that
 * layer's results back to XYGameSDK. init must run first, because it registers this object as the
 * callback that receives every xy* notification. The isLogin field records which login entry point
 * was used last. On an account switch it decides whether the cached user records are wiped. A
 * day-long CountDownTimer can also be started and stopped through mTimer.
 */
package com.zalbetix.group;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;

import com.zalbetix.sdk.callback.XYBaseCallback;
import com.zalbetix.sdk.ui.XYBaseImpl;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.XYGameSDK;
import com.xy.group.data.BaseCache;
import com.xy.group.manage.channel.Channel;

import org.json.JSONObject;

/**
 * @Description 渠道层，接收渠道的回调
 */
public class XYChannel extends Channel implements XYBaseCallback {
    /**
     * Only one timer exists at a time: startDownTimer returns early while this is non-null, and
     * stopDownTimer clears it.
     */
    protected CountDownTimer mTimer;
    protected int timeNum;
    /**
     * 1000 * 60 * 60 * 24 * 1 = 86,400,000 ms is the total run of the timer, and TIME_MIN = 60,000
     * ms is its tick interval, so a full run gives 1440 ticks.
     */
    protected final int TIME_MAX = 1000 * 60 * 60 * 24 * 1;
    protected final int TIME_MIN = 1000 * 60;
    // 登录方式：0 login，1 alignLogin，2 quickAccount
    private int isLogin = 0;

    @Override
    public void init(Activity activity) {
        XYBaseImpl.getInstance().init(activity, this);
    }

    @Override
    public void login(Activity activity) {
        isLogin = 0;
        XYBaseImpl.getInstance().login(activity);
    }

    @Override
    public void switchAccount(Activity activity) {
        XYBaseImpl.getInstance().switchAccount();
    }

    @Override
    public void pay(Activity activity, JSONObject order) {
        XYBaseImpl.getInstance().pay(activity, order);
    }

    @Override
    public void exit(Activity activity) {
        XYBaseImpl.getInstance().exitGame(activity);
    }

    @Override
    public void showToast(String msg) {
    }

    @Override
    public void alignLogin(Activity activity) {
        isLogin = 1;
        XYBaseImpl.getInstance().alignLogin(activity);
    }

    @Override
    public void quickAccount(final Activity activity) {
        isLogin = 2;
        XYBaseImpl.getInstance().quickAccount(activity);
    }

    @Override
    public void onResume(Activity activity) {
        XYBaseImpl.getInstance().onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        XYBaseImpl.getInstance().onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        XYBaseImpl.getInstance().onDestroy(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtils.d("XYChannel --- onActivityResult");
        XYBaseImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void xySwitchAccountNotify() {
        // After an alignLogin (mode 1), the cached user_info, account_userinfo and default
        // pre-login entry are kept. After login or quickAccount they are removed before the game
        // is told. The mode is reset to 0 either way, so a later switch clears the cache unless
        // alignLogin is called again.
        if (isLogin != 1) {
            BaseCache.CACHE.remove("account_userinfo");
            BaseCache.CACHE.remove("user_info");
            BaseCache.CACHE.removePREloginDef();
        }
        isLogin = 0;
        XYGameSDK.getInstance().switchAccountNotify();
    }

    /**
     * Same cache rule as the no-argument overload, with the code passed on to the game SDK.
     */
    @Override
    public void xySwitchAccountNotify(int code) {
        if (isLogin != 1) {
            BaseCache.CACHE.remove("account_userinfo");
            BaseCache.CACHE.remove("user_info");
            BaseCache.CACHE.removePREloginDef();
        }
        isLogin = 0;
        XYGameSDK.getInstance().switchAccountNotify(code);
    }

    @Override
    public void xyPayNotify(int code, String msg) {
        XYGameSDK.getInstance().payNotify(code, msg);
    }

    @Override
    public void xyRealNameNotify(boolean isReal, JSONObject data) {
        XYGameSDK.getInstance().realNameNotify(isReal, data);
    }

    /**
     * The incoming code is only logged; loginSuccessNotify always receives 0 from here.
     */
    @Override
    public void xyLoginNotify(int code, JSONObject data) {
        LogUtils.d("xyLoginNotify --- code " + code);
        loginSuccessNotify(0, data);
    }

    @Override
    public void xyLoginOrderNotify(int code, JSONObject data) {

    }

    @Override
    public void xyExitGame(int code) {
        XYGameSDK.getInstance().exitGame(code);
    }

    /**
     * The data is cached as user_info first, so the record is already in BaseCache when XYGameSDK
     * and then XYBaseImpl are notified.
     */
    @Override
    public void loginSuccessNotify(int code, JSONObject data) {
        BaseCache.CACHE.put("user_info", data.toString());
        XYGameSDK.getInstance().loginNotify(code, data);
        XYBaseImpl.getInstance().loginSuccessNotify(data);
    }

    public void startDownTimer() {
        if (mTimer != null) {
            return;
        }
        mTimer = new CountDownTimer(TIME_MAX, TIME_MIN) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            }
        };
        mTimer.start();
    }

    /**
     * Cancelling and nulling lets a later startDownTimer create a fresh timer; timeNum is reset
     * even when no timer was running.
     */
    public void stopDownTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        timeNum = 0;
    }

    @Override
    public void showRealName(Activity activity) {
        XYBaseImpl.getInstance().showRealName(activity);
    }

    @Override
    public void hideFloatView() {
        XYBaseImpl.getInstance().hideFloatView();
    }
}
