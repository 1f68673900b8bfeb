/*
 * OpenCallBack for login-style requests that turns the server response into UI calls on an
 * ApiCallback and, on success, stores an account record in BaseCache. mUserLogin holds the fields
 * the user submitted. Its is_aut_login flag picks the fallback screen on failure, and its
 * user_password and source are copied into the stored record.
 */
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
        // An empty object makes is_aut_login read false, so failures through this constructor show
        // a toast instead of reopening the login view.
        this.mUserLogin = new JSONObject();
        this.context = context;
    }

    public LoginBaseCallback(Context context, ApiCallback allCallback, JSONObject userLogin) {
        mAllCallback = allCallback;
        mUserLogin = userLogin;
        this.context = context;
        this.showLogin = 0;
    }

    public LoginBaseCallback(Context context, ApiCallback callback, int showLogin, JSONObject userLogin) {
        mAllCallback = callback;
        mUserLogin = userLogin;
        this.showLogin = showLogin;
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

    /**
     * loginSuccess is called before the account record is built and cached, so during that call
     * "account_userinfo" still holds whatever was stored before.
     */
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
                JSONObject account = new JSONObject();
                JSONObject uinfo = new JSONObject(info.getString("uinfo"));
                account.put("access_token", info.optString("access_token"));
                LogUtils.d("LoginBaseCallback bindinfo ---> " + uinfo.getString("bind_info"));
                // bind_info arrives as the literal "[]" when nothing is bound; mobile is then
                // stored as an empty string, and idcard and real_name are left out. Otherwise
                // idcard and real_name are added only when non-empty.
                if (!uinfo.getString("bind_info").equals("[]")) {
                    JSONObject bindInfo = uinfo.getJSONObject("bind_info");
                    account.put("mobile", bindInfo.optString("mobile"));
                    if (!TextUtils.isEmpty(bindInfo.optString("idcard"))) {
                        account.put("idcard", bindInfo.optString("idcard"));
                    }
                    if (!TextUtils.isEmpty(bindInfo.optString("real_name"))) {
                        account.put("real_name", bindInfo.optString("real_name"));
                    }
                } else {
                    account.put("mobile", "");
                }
                account.put("user_name", uinfo.optString("uname"));
                account.put("user_password", mUserLogin.optString("user_password"));
                account.put("source", mUserLogin.optString("source"));
                account.put("time", JJUtils.getSimpleDate());
                account.put("uid", uinfo.optString("uid"));
                LogUtils.d("LoginBaseCallback ----> uid " + uinfo.optString("uid"));

                // The record is saved twice: under the uid in the pre-login list, and as the
                // current account_userinfo. A JSONException anywhere above skips both writes.
                BaseCache.CACHE.addPRElogin(uinfo.optString("uid"), account.toString());

                BaseCache.CACHE.put("account_userinfo", account.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A non-200 response always shows the server message. An automatic login then moves to
            // phone registration, while a manual one returns to the login view.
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
