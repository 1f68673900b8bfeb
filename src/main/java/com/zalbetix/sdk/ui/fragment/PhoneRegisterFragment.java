/*
 * First step of phone registration: it reads an 11-character phone number, asks the server to
 * check it through postPhoneNumberRegister, and on a 200 reply tells the host callback to show the
 * next step for that number. initData wires the views to the shared onClick and, when the login
 * cache has entries, fills the field from cached entries whose source is "SJ". Other clicks open
 * the customer service page or switch to the account login view. newInstance stores the context in
 * static fields and casts it to Activity, so it must be given an Activity.
 */
package com.zalbetix.sdk.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.callback.LoginBaseCallback;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.data.BaseCache;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegisterFragment extends BaseLogoFragment {
    private ImageView iv_phone_gs;

    // 手机号码输入框
    private EditText xy_phone_register_et_phone;

    // 下拉箭头
    private ImageView iv_pull_down;

    // 下一步按钮
    private Button btn_msg_login;

    // 账号登录按钮
    private FrameLayout fl_account_login;
    /**
     * Static and shared by all instances; each newInstance call replaces them.
     */
    private static Context mContext;
    private static Activity mActivity;

    public static PhoneRegisterFragment newInstance(Context context) {
        PhoneRegisterFragment fragment = new PhoneRegisterFragment();
        mContext = context;
        // Throws ClassCastException if the context passed in is not an Activity.
        mActivity = (Activity) context;
        return fragment;
    }

    @Override
    protected View getContentView() {
        View view = inflate("xy_fragment_phoneregister");
        iv_phone_gs = view.findViewById(getIDResId("xy_iv_phone_register_gs"));
        xy_phone_register_et_phone = view.findViewById(getIDResId("xy_phone_register_et_phone"));
        iv_pull_down = view.findViewById(getIDResId("xy_phone_register_iv_pop_window"));
        btn_msg_login = view.findViewById(getIDResId("xy_phone_register_btn"));
        fl_account_login = view.findViewById(getIDResId("xy_phone_register_login"));
        return view;
    }

    @Override
    protected void initData() {
        iv_phone_gs.setOnClickListener(this);
        iv_pull_down.setOnClickListener(this);
        btn_msg_login.setOnClickListener(this);
        fl_account_login.setOnClickListener(this);

        // size() is called on the result right away, so the cache must return a list, possibly
        // empty, never null.
        ArrayList<JSONObject> loginDatas  = BaseCache.CACHE.getPREAllLogin();
        // Both branches hide the drop-down arrow; the only difference is whether the phone field
        // is filled from the cache.
        if (loginDatas.size() > 0){
            setDefUserPhone(loginDatas);
            iv_pull_down.setVisibility(View.GONE);
        }else {
            iv_pull_down.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onClick(final int id) {
        // Clicks are logged and dropped until the host sets mCallback.
        if (mCallback == null) {
            LogUtils.d("mCallback == null");
            return;
        }

        if (id == getIDResId("xy_iv_phone_register_gs")) {
            new WebViewDialog(getContext(), "客服服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        }else if (id == getIDResId("xy_phone_register_iv_pop_window")) {

        }else if (id == getIDResId("xy_phone_register_btn")) {
            // Returns early on a rapid second tap so one tap sends only one check request.
            if (JJUtils.isFastDoubleClick()) { // 防止连点
                return;
            }

            // Trimmed before checking, so spaces around the number do not count toward its length.
            final String phone = xy_phone_register_et_phone.getText().toString().trim();
            if (TextUtils.isEmpty(phone)){
                mCallback.showToast("手机号码不能为空");
                return;
            }

            // Only the length is checked: any 11 characters pass, and "1380013800" with 10 digits
            // is rejected.
            if (phone.length() != 11){
                mCallback.showToast("手机号码必须为11位数");
                return;
            }

            // user is the request body; it is final so the anonymous callback can read the mobile
            // value back from it.
            final JSONObject user = new JSONObject();
            JSONObject loginParams = new JSONObject();
            try {
                user.put("mobile",phone);
                user.put("is_login","1");
                user.put("source","SJ");

                loginParams.put("mobile",phone);
                loginParams.put("is_aut_login",false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpUtils.postPhoneNumberRegister(mContext, user, new OpenCallBack() {
                @Override
                public void onSuccess(ResponseData res) {
                    // A 200 code moves to the next step; any other code shows the server's message
                    // and stays on this screen.
                    if (res.getCode() == 200){
                        mCallback.showPhoneRegisterNext(user.optString("mobile"));
                    }else {
                        mCallback.showToast(res.getMsg());
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    // Transport failures are only logged, so the user gets no toast in this case.
                    LogUtils.d("check mobile onFail --- i: "+code+", str: "+msg);
                }
            });

        }else if (id == getIDResId("xy_phone_register_login")) {
            mCallback.showLoginView(false);
        }
    }

    /**
     * Every entry whose source is "SJ" overwrites the field, so the last match wins; with entries
     * [SJ A, other, SJ B] the field shows B's mobile.
     */
    private void setDefUserPhone(ArrayList<JSONObject> loginDatas) {
        for (JSONObject loginData : loginDatas) {
            String source = loginData.optString("source");
            if (!TextUtils.isEmpty(source) && source.equals("SJ")){
                try {
                    // getString throws when an entry has no mobile key; the catch skips that entry
                    // and the loop goes on.
                    xy_phone_register_et_phone.setText(loginData.getString("mobile"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference so a pending request does not keep the fragment
     * in memory; the base class does all reply handling.
     */
    private static class RegisterCallback extends LoginBaseCallback {

        private WeakReference<PhoneRegisterFragment> mWeakReference;

        RegisterCallback(Context context, PhoneRegisterFragment fragment, JSONObject initRegJson) {
            super(context, fragment.mCallback, initRegJson);
            mWeakReference = new WeakReference<PhoneRegisterFragment>(fragment);
        }

        @Override
        public void onFail(int code, String msg) {
            super.onFail(code, msg);
            // Drops the reference after the base class has handled the failure.
            mWeakReference = null;
        }

        @Override
        public void onSuccess(ResponseData res) {
            super.onSuccess(res);
        }
    }
}
