package com.zalbetix.sdk.callback;

import android.content.Context;
import android.text.TextUtils;

import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.data.BaseCache;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginBaseCallback implements OpenCallBack {
    private ApiCallback mAllCallback;
    protected JSONObject mUserLogin;
    private Context context;
    protected int showLogin = 0;

    public LoginBaseCallback(Context context, ApiCallback allCallback) {
        this.mAllCallback = allCallback;
        this.mUserLogin = new JSONObject();
        this.context = context;
    }

    public LoginBaseCallback(Context context, ApiCallback allCallback, JSONObject userLogin) {
        mAllCallback = allCallback;
        mUserLogin = userLogin;
        this.context = context;
        this.showLogin = 0;
    }

    public LoginBaseCallback(Context context, ApiCallback callback, int aut, JSONObject userLogin) {
        mAllCallback = callback;
        mUserLogin = userLogin;
        this.showLogin = aut;
        this.context = context;
    }


    @Override
    public void onFail(int code, String msg) {
        if (mUserLogin.optBoolean("is_aut_login")) {
            mAllCallback.showLoginView(true);
        } else {
            mAllCallback.showToast(msg);
        }

    }

    @Override
    public void onSuccess(ResponseData data) {
        if (data.getCode() == 200) {
            JSONObject info = null;
            try {
                info = new JSONObject(data.getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mAllCallback.loginSuccess(info);
            LogUtils.d("LoginBaseCallback ----> login success");
            try {
                JSONObject js = new JSONObject();
                String s = info.getString("uinfo");
                JSONObject json = new JSONObject(s);
                js.put("access_token", info.optString("access_token"));
                LogUtils.d("LoginBaseCallback bindinfo ---> " + json.getString("bind_info"));
                if (!json.getString("bind_info").equals("[]")) {
                    JSONObject jj = json.getJSONObject("bind_info");
                    js.put("mobile", jj.optString("mobile"));
                    if (!TextUtils.isEmpty(jj.optString("idcard"))) {
                        js.put("idcard", jj.optString("idcard"));
                    }
                    if (!TextUtils.isEmpty(jj.optString("real_name"))) {
                        js.put("real_name", jj.optString("real_name"));
                    }
                } else {
                    js.put("mobile", "");
                }
                js.put("user_name", json.optString("uname"));
                js.put("user_password", mUserLogin.optString("user_password"));
                js.put("source", mUserLogin.optString("source"));
                js.put("time", JJUtils.getSimpleDate());
                js.put("uid", json.optString("uid"));
                LogUtils.d("LoginBaseCallback ----> uid " + json.optString("uid"));

                BaseCache.CACHE.addPRElogin(json.optString("uid"), js.toString());

                BaseCache.CACHE.put("account_userinfo", js.toString());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        } else {
            mAllCallback.showToast(data.getMsg());
            LogUtils.d("is_aut_login -----> " + mUserLogin.optBoolean("is_aut_login"));
            if (mUserLogin.optBoolean("is_aut_login")) {
                mAllCallback.showPhoneRegisterView();
            } else {
                mAllCallback.showLoginView(false);
            }
        }
    }
}
