/*
 * Declares the full set of operations one login and pay channel must supply: setup, the login
 * variants, payment, exit, activity lifecycle forwarding, real-name and floating-view UI. Every
 * Activity-bound operation takes the host Activity as an argument. showToast, loginSuccessNotify
 * and hideFloatView take none, so a subclass needs its own way to reach a context for them.
 */
package com.xy.group.manage.channel;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * A login/pay channel as XYGameSDK drives it; XYChannel is the SDK's own one.
 */
public abstract class Channel {
    public abstract void init(Activity activity);

    public abstract void login(Activity activity);

    public abstract void switchAccount(Activity activity);

    public abstract void pay(Activity activity, JSONObject order);

    public abstract void exit(Activity activity);

    public abstract void showToast(String msg);

    /** 本机一键登录 */
    public abstract void alignLogin(Activity activity);

    /** 快速账号登录 */
    public abstract void quickAccount(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onDestroy(Activity activity);

    /**
     * Forwards the game's activity result so the channel can react to activities it started;
     * requestCode tells those results apart.
     */
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /** Hands a finished login on to the game. */
    public abstract void loginSuccessNotify(int code, JSONObject data);

    public abstract void showRealName(Activity activity);

    public abstract void hideFloatView();
}
