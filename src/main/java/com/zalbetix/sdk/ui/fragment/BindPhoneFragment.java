/*
 * Shows the bind-phone screen and submits a phone number together with an SMS code. newInstance
 * stores a context in a static field and the "divide" argument in the bundle. initData wires the
 * clicks, hides the back icon when divide is "2", and picks the layout based on whether the
 * account userinfo has a non-empty openid. The code button starts an SMSTimerNew. The bind button
 * checks the inputs and posts them through HttpUtils with a BindCallback. On response code 200 the
 * callback closes the screen and saves the phone. The static phone and mContext fields are shared
 * with the static callback.
 */
package com.zalbetix.sdk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalbetix.sdk.api.bean.UserDataConfig;
import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.api.network.XYData;
import com.zalbetix.sdk.ui.view.SMSTimerNew;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 绑定手机号码
 */
public class BindPhoneFragment extends BasePhoneFragment {
    private        EditText  xy_bind_et_phone;
    private        EditText  xy_bind_et_yzm;
    private        TextView  xy_bind_txt_yzm;
    private        Button    xy_bind_btn_bind;
    private        TextView  xy_bind_tv_tishi;
    private        ImageView iv_reset_back;
    private        ImageView iv_reset_gs;
    /**
     * Static: it is set on each bind attempt and read by BindCallback on success, so the callback
     * saves whatever number was set last.
     */
    public static  String    phone;
    private        boolean   isBindPhone;
    /**
     * Static: every newInstance call replaces it; it is used for the bind request and for saving
     * the phone.
     */
    private static Context   mContext;
    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";

    /**
     * divide is kept under TAG_FRAGMENT; the value "2" later hides the back icon.
     */
    public static BindPhoneFragment newInstance(Context context, String divide) {
        BindPhoneFragment fragment = new BindPhoneFragment();
        BindPhoneFragment.mContext = context;
        Bundle bundle = new Bundle();
        bundle.putString(TAG_FRAGMENT, divide);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Null until a code is requested; it is cancelled on each layout switch and in onDestroyView.
     */
    private SMSTimerNew smsTimerNew;

    @Override
    protected View getContentView() {
        // The view fields assigned here are read later by initData and onClick.
        View view = inflate("xy_fragment_bindphone");
        iv_reset_back = view.findViewById(getIDResId("xy_iv_reset_pwd_back"));
        iv_reset_gs = view.findViewById(getIDResId("xy_iv_reset_pwd_gs"));
        xy_bind_et_phone = view.findViewById(getIDResId("xy_bindphone_et_phone"));
        xy_bind_et_yzm = view.findViewById(getIDResId("xy_bindphone_et_yzm"));
        xy_bind_txt_yzm = view.findViewById(getIDResId("xy_bind_txt_yzm"));
        xy_bind_btn_bind = view.findViewById(getIDResId("xy_bindphone_btn_bind"));
        xy_bind_tv_tishi = view.findViewById(getIDResId("xy_bind_tv_tishi"));
        return view;
    }

    @Override
    protected void initData() {
        iv_reset_gs.setOnClickListener(this);
        xy_bind_txt_yzm.setOnClickListener(this);
        xy_bind_btn_bind.setOnClickListener(this);
        // getArguments() is set only when the fragment is built through newInstance.
        String divide = getArguments().getString(TAG_FRAGMENT);
        if (!TextUtils.isEmpty(divide) && divide.equals("2")) {
            iv_reset_back.setVisibility(View.GONE);
        } else {
            iv_reset_back.setOnClickListener(this);
        }
        try {
            isBindPhone = false;
            JSONObject mobileUser = XYData.getAccountUserinfo();
            // isNull rejects both a missing key and a JSON null, and isEmpty rejects ""; only then
            // is getString reached, and the openid is shown in the disabled phone field.
            if (mobileUser != null && !mobileUser.isNull("openid") && !TextUtils.isEmpty(mobileUser.getString("openid"))) {
                changePhoneLayout(mobileUser.getString("openid"));
                isBindPhone = true;
            } else {
                bandPhoneLayout();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClick(int viewID) {
        // The first chain handles back and support, and the second handles code and bind; the IDs
        // differ, so at most one branch acts per click.
        if (viewID == getIDResId("xy_iv_reset_pwd_back")) {
            // Back goes to the user center through mCallback, which has no null check here.
            mCallback.showUserCenterFragment();
        } else if (viewID == getIDResId("xy_iv_reset_pwd_gs")) {
            new WebViewDialog(getContext(), "客服中心", ApiUrl.XY_SERVICE_CENTER).show();
        }

        if (viewID == getIDResId("xy_bind_txt_yzm")) {
            String phoneNew = xy_bind_et_phone.getText().toString().trim();
            // The check reads the field's text even when the field is disabled; in the
            // change-phone layout that text is the openid, so the check passes.
            if (TextUtils.isEmpty(phoneNew)) {
                mCallback.showToast(getString(getStringResId("xy_fragment_resetpwd_sjhbnwk")));
                return;
            }
            if (!xy_bind_et_phone.isEnabled()) {
                phoneNew = "";//已绑定时输入框被禁用，不需给服务端传递
            }

            FragmentActivity activity = getActivity();
            // Throws NullPointerException when the fragment is not attached to an activity.
            Objects.requireNonNull(activity);
            // The timer receives the code TextView and the number; the returned instance is kept
            // so it can be cancelled later.
            smsTimerNew = SMSTimerNew.sendSMSBindPhone(activity.getApplicationContext(), xy_bind_txt_yzm, phoneNew);
        } else if (viewID == getIDResId("xy_bindphone_btn_bind")) {
            bindPhone(null);
        }

    }

    private void bindPhone(String unused) {
        // The phone is checked first and then the code. Each failure shows a toast and returns
        // before the loading view appears; once the loading view is shown, BindCallback hides it
        // in every outcome.
        phone = xy_bind_et_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            mCallback.showToast(getString(getStringResId("xy_fragment_resetpwd_sjhbnwk")));
            return;
        }

        String yzmCode = xy_bind_et_yzm.getText().toString().trim();
        if (TextUtils.isEmpty(yzmCode)) {
            mCallback.showToast(getString(getStringResId("xy_bindphone_hint_yzm")));
            return;
        }

        mCallback.showLoadingView();
        // Uses the static context set in newInstance, not this fragment's own context.
        HttpUtils.postAccountPhoneNumber(mContext, phone, yzmCode, new BindCallback(this, true));
    }

    /**
     * Holds the fragment only weakly; if the fragment has been collected by the time the response
     * arrives, each callback returns without doing anything.
     */
    private static class BindCallback implements OpenCallBack {

        private WeakReference<BindPhoneFragment> mWeakReference;
        private boolean                          mBind;

        BindCallback(BindPhoneFragment fragment, boolean bind) {
            mWeakReference = new WeakReference<>(fragment);
            mBind = bind;
        }

        @Override
        public void onFail(int code, String msg) {
            if (mWeakReference == null || mWeakReference.get() == null) {
                return;
            }
            BindPhoneFragment fragment = mWeakReference.get();
            fragment.mCallback.hideLoadingView();
            fragment.mCallback.showToast(msg);
        }

        @Override
        public void onSuccess(ResponseData responseData) {
            // Only code 200 counts as success; any other code shows the server message and ends
            // the loading view.
            if (responseData.getCode() == 200) {
                if (mWeakReference == null || mWeakReference.get() == null) {
                    return;
                }
                BindPhoneFragment fragment = mWeakReference.get();
                fragment.mCallback.hideLoadingView();
                // The screen is closed before the toast, so the message is shown through mCallback
                // after this fragment is gone.
                fragment.mCallback.closeFragment(fragment);
                fragment.mCallback.showToast(responseData.getMsg());

                // Saves the static phone field, which is outside the fragment, so the number is
                // still stored after the screen has closed.
                UserDataConfig.putUserPhone(mContext, phone);
            } else {
                if (mWeakReference == null || mWeakReference.get() == null) {
                    return;
                }
                BindPhoneFragment fragment = mWeakReference.get();
                fragment.mCallback.showToast(responseData.getMsg());
                fragment.mCallback.hideLoadingView();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer was given xy_bind_txt_yzm; cancelling it here stops it from running past the
        // destroyed view.
        if (smsTimerNew != null) {
            smsTimerNew.cancelTimer();
        }
    }

    /***
     * 变更手机布局
     */
    private void changePhoneLayout(String mobile) {
        // An empty mobile keeps the current text, and the field is disabled either way, so a code
        // request then sends an empty number.
        if (!TextUtils.isEmpty(mobile)) {
            xy_bind_et_phone.setText(mobile);
        }
        xy_bind_et_phone.setEnabled(false);
        xy_bind_et_yzm.setText("");
        if (smsTimerNew != null) {
            smsTimerNew.cancelTimer();
        }
        // Any running countdown is stopped first, and then the code label and its enabled state
        // are restored.
        xy_bind_txt_yzm.setText(getStringResId("xy_fragment_bindphone_hqyzm"));
        xy_bind_txt_yzm.setEnabled(true);
        xy_bind_btn_bind.setText(getStringResId("xy_fragment_bindphone_ghsjh"));
    }

    /***
     * 绑定手机号码布局
     */
    private void bandPhoneLayout() {
        // The bind layout clears and enables the phone field and cancels the timer, but keeps the
        // code label's current text.
        xy_bind_et_phone.setText("");
        xy_bind_et_phone.setEnabled(true);
        xy_bind_et_yzm.setText("");
        if (smsTimerNew != null) {
            smsTimerNew.cancelTimer();
        }
        xy_bind_txt_yzm.setEnabled(true);
        xy_bind_btn_bind.setText(getStringResId("xy_fragment_bindphone_title"));
    }

    /***
     * 绑定新手机号码布局
     */
    private void bandNewPhoneLayout() {
        // Same as the bind layout, plus the restored code label and the bind-new-number button
        // text.
        xy_bind_et_phone.setText("");
        xy_bind_et_phone.setEnabled(true);
        xy_bind_et_yzm.setText("");
        if (smsTimerNew != null) {
            smsTimerNew.cancelTimer();
        }
        xy_bind_txt_yzm.setText(getStringResId("xy_fragment_bindphone_hqyzm"));
        xy_bind_txt_yzm.setEnabled(true);
        xy_bind_btn_bind.setText(getStringResId("xy_fragment_bindphone_bdxsjh"));
    }
}
