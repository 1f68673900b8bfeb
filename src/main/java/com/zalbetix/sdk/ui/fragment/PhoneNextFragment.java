/*
 * Second step of phone registration or login: it shows a code-entry screen for the phone number
 * given to newInstance, sends an SMS verification code on request, and posts the number and the
 * entered code to the phone-login endpoint. newInstance stores the context and number in static
 * fields that initData, getYZM and register read later, so it must run before the fragment is
 * shown. initData wires the clickable views to the shared onClick and loads the InitParams whose
 * agreement and privacy URLs the link clicks open. The Next button calls register only when the
 * consent checkbox is ticked, and RegisterCallback hands the server reply to LoginBaseCallback.
 */
package com.zalbetix.sdk.ui.fragment;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.callback.LoginBaseCallback;
import com.zalbetix.sdk.ui.view.SMSTimerNew;
import com.zalbetix.sdk.ui.view.WarmDialog;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.util.DialogSizeUtils;
import com.xy.group.xysdk.model.init.InitParams;
import com.xy.group.xysdk.model.init.MSDKInitManager;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNextFragment extends BasePhoneFragment {
    /**
     * Timer returned by SMSTimerNew.sendSMSPhoneRegister; each code request replaces it with a new
     * one.
     */
    private SMSTimerNew smsTimerNew;

    private ImageView iv_phone_next_back;
    private ImageView iv_phone_next_gs;

    private TextView tv_et_yzm;
    private TextView tv_yzm;
    private TextView tv_user;
    private TextView tv_privacy;
    private Button btn_next;
    private CheckBox cb_phone_register_checkbox;

    public InitParams initParams;

    /**
     * Static, so all instances share these two values and each newInstance call overwrites them
     * for fragments that already exist.
     */
    private static Context mContext;
    private static String phoneNum;

    /**
     * Stores the context and phone number for the code-entry screen.
     */
    public static PhoneNextFragment newInstance(Context context, String phone) {
        PhoneNextFragment fragment = new PhoneNextFragment();
        mContext = context;
        phoneNum = phone;
        return fragment;
    }

    @Override
    protected View getContentView() {
        // The layout and every view id are looked up by resource name at runtime, so these names
        // must match the layout's ids.
        View view = inflate("xy_dialog_phone_register");
        iv_phone_next_back = view.findViewById(getIDResId("xy_iv_phone_next_back"));
        iv_phone_next_gs = view.findViewById(getIDResId("xy_iv_phone_next_gs"));
        tv_et_yzm = view.findViewById(getIDResId("xy_phone_register_et_yzm"));
        tv_yzm = view.findViewById(getIDResId("xy_phone_register_tv_dj_yzm"));
        tv_user = view.findViewById(getIDResId("xy_phone_register_tv_yhxy"));
        tv_privacy = view.findViewById(getIDResId("xy_phone_register_tv_yszc"));
        cb_phone_register_checkbox = view.findViewById(getIDResId("xy_phone_register_checkbox"));
        btn_next = view.findViewById(getIDResId("xy_phone_register_next_btn"));
        return view;
    }

    public void getYZM(){
        // requireNonNull throws NullPointerException if the fragment is not attached to an
        // activity; the code view and stored phone number are passed to the timer.
        smsTimerNew = SMSTimerNew.sendSMSPhoneRegister(Objects.requireNonNull(getActivity()).getApplicationContext(), tv_yzm, phoneNum);
    }

    @Override
    protected void initData() {
        iv_phone_next_back.setOnClickListener(this);
        iv_phone_next_gs.setOnClickListener(this);
        tv_yzm.setOnClickListener(this);
        tv_user.setOnClickListener(this);
        tv_privacy.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        LogUtils.d("phoneNum: " + phoneNum);
        // Must run before any agreement or privacy click, because onClick reads initParams without
        // a null check.
        initParams = MSDKInitManager.getInstance().getMultiConfig(mContext,"");
    }

    @Override
    protected void onClick(final int id) {
        // Until the host sets mCallback, every click on this screen is ignored.
        if (mCallback == null) {
            return;
        }
        if (id == getIDResId("xy_iv_phone_next_back")) {
            mCallback.showPhoneRegisterView();
        }else if (id == getIDResId("xy_iv_phone_next_gs")) {
            new WebViewDialog(getContext(), "客户服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        }

        // A second if-chain, checked after the back and service-centre chain.
        if (id == getIDResId("xy_phone_register_tv_dj_yzm")){
            getYZM();
        }else if (id == getIDResId("xy_phone_register_tv_yhxy")) {
            new WebViewDialog(getActivity(), "用户协议", initParams.getAgreementUrl()).show();
        }else if (id == getIDResId("xy_phone_register_tv_yszc")) {
            new WebViewDialog(getActivity(), "隐私政策", initParams.getPrivacyUrl()).show();
        }else if (id == getIDResId("xy_phone_register_next_btn")){
            // Without consent no request is sent: a warning dialog sized 800 by 200 is shown and a
            // Handler on the clicking thread dismisses it after 2500 ms.
            if (!cb_phone_register_checkbox.isChecked()){
                final WarmDialog warmDialog = new WarmDialog(getActivity());
                warmDialog.show();
                DialogSizeUtils.setDialog(getActivity(), warmDialog, 800, 200);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        warmDialog.dismiss();
                    }
                }, 2500);
            }else {
                register();
            }
        }
    }

    private void register(){
        // Trimmed, so input of only spaces counts as empty and triggers the toast.
        String yzm = tv_et_yzm.getText().toString().trim();
        if (TextUtils.isEmpty(yzm)){
            mCallback.showToast("验证码不能为空");
            return;
        }
        // params is the request body. loginJSON is not sent here; it goes to the callback as its
        // login data.
        JSONObject params = new JSONObject();
        JSONObject loginJSON = new JSONObject();
        // Keys are literals, so the catch is hard to reach; it only logs, and the request is still
        // sent with whatever values were put.
        try {
            params.put("mobile",phoneNum);
            params.put("verify_code",yzm);
            params.put("is_login","7");
            params.put("source","SJ");
            loginJSON.put("mobile",phoneNum);
            loginJSON.put("source","SJ");
            loginJSON.put("is_aut_login",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtils.d("PhoneNextFragment ---> loginJSON: "+loginJSON.toString());
        // The reply goes to RegisterCallback, which gets mContext, the host callback and
        // loginJSON.
        HttpUtils.postPhoneLogin(mContext, params, new RegisterCallback(mContext,this,loginJSON));
    }

    /**
     * Static nested class, so it keeps no reference to the fragment; it reads the fragment's
     * mCallback once, when it is built.
     */
    private static class RegisterCallback extends LoginBaseCallback {

        public RegisterCallback(Context context, PhoneNextFragment nextFragment, JSONObject initRegJson) {
            // mCallback is captured here, so a callback the fragment receives after the request
            // starts is never used.
            super(context, nextFragment.mCallback, initRegJson);
        }

        @Override
        public void onFail(int code, String msg) {
            // All failure handling belongs to LoginBaseCallback.
            super.onFail(code, msg);
        }

        @Override
        public void onSuccess(ResponseData res) {
            // All success handling belongs to LoginBaseCallback.
            super.onSuccess(res);
        }
    }
}
