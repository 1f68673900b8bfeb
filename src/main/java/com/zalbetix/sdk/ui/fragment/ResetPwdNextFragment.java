/*
 * Second step of a password reset: it collects the phone number, SMS code and new password, checks
 * them locally, and posts them to the server. newInstance stores the context and user name in
 * static fields, so the values from the latest call are shared by every instance. initData finds
 * the matching uid in the cached login list, then makes this fragment the click listener for its
 * views. A successful commit caches a fresh login record for that uid and switches account, so the
 * record is written only after the server has accepted the new password.
 */
package com.zalbetix.sdk.ui.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.ui.XYBaseImpl;
import com.zalbetix.sdk.ui.view.SMSTimerNew;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.data.BaseCache;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdNextFragment extends BasePhoneFragment {
    /**
     * Static, so each newInstance call overwrites these for all instances, including ones already
     * on screen.
     */
    private static Context mContext;
    private static String userName;
    /**
     * Set only in initData; if no cached login matches userName, it keeps whatever earlier value
     * it had, possibly null.
     */
    private static String user_id;
    private Button btn_commit;
    private EditText et_phone_next;
    private EditText et_yzm_next;
    private EditText et_pwd_next;
    private TextView tv_yzm_next;
    private ImageView iv_reset_pwd_back;
    private ImageView iv_reset_pwd_gs;
    private ImageView iv_hide;

    /**
     * Starts true, so the first tap on iv_hide calls HidePwd; each later tap alternates between
     * the two helpers.
     */
    private boolean isHide = true;
    private SMSTimerNew smsTimerNew;

    public static ResetPwdNextFragment newInstance(Context context, String name) {
        mContext = context;
        userName = name;
        return new ResetPwdNextFragment();
    }

    @Override
    protected View getContentView() {
        View view = inflate("xy_fragment_reset_pwd_next");
        iv_reset_pwd_back = view.findViewById(getIDResId("xy_iv_reset_pwd_next_back"));
        iv_reset_pwd_gs = view.findViewById(getIDResId("xy_iv_reset_pwd_next_gs"));
        et_phone_next = view.findViewById(getIDResId("xy_reset_new_et_phone"));
        et_yzm_next = view.findViewById(getIDResId("xy_reset_pwd_et_yzm"));
        et_pwd_next = view.findViewById(getIDResId("xy_reset_pwd_et_pwd"));
        tv_yzm_next = view.findViewById(getIDResId("xy_reset_pwd_tv_djyzm"));
        iv_hide = view.findViewById(getIDResId("xy_reset_pwd_pwd_ishide"));
        btn_commit = view.findViewById(getIDResId("xy_reset_pwd_btn_commit"));
        return view;
    }


    /**
     * Reads the trimmed phone and hands it, the static userName and tv_yzm_next to
     * SMSTimerNew.sendSMSFindPwd. onClick calls this only after checking that the phone is not
     * empty.
     */
    public void getYZM() {
        String phone = et_phone_next.getText().toString().trim();
        LogUtils.d("phone: " + phone);
        smsTimerNew = SMSTimerNew.sendSMSFindPwd(mContext, tv_yzm_next, phone, userName);

    }


    @Override
    protected void initData() {
        // Scans every cached login; if several share userName, the last match's uid wins. A match
        // without "uid" makes getString throw, which is printed and leaves user_id unchanged.
        for (JSONObject object : BaseCache.CACHE.getPREAllLogin()) {
            try {
                if (userName.equals(object.optString("user_name"))) {
                    user_id = object.getString("uid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This fragment is the listener for all five views; onClick below tells them apart by
        // resource id.
        iv_reset_pwd_back.setOnClickListener(this);
        iv_reset_pwd_gs.setOnClickListener(this);
        tv_yzm_next.setOnClickListener(this);
        iv_hide.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
    }

    @Override
    protected void onClick(int viewId) {

        if (viewId == getIDResId("xy_iv_reset_pwd_next_back")) { // 返回
            mCallback.showResetPwdView();
        } else if (viewId == getIDResId("xy_iv_reset_pwd_next_gs")) { // 客户服务中心
            new WebViewDialog(getContext(), "客户服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        }

        // This chain is separate from the one above, but the ids differ, so only one branch in
        // total runs per click.
        if (viewId == getIDResId("xy_reset_pwd_tv_djyzm")) { // 点击获得验证码
            if (TextUtils.isEmpty(et_phone_next.getText().toString().trim())) {
                mCallback.showToast("手机号码不能为空");
                return;
            }

            getYZM();

        } else if (viewId == getIDResId("xy_reset_pwd_pwd_ishide")) { // 密码显示与否
            if (isHide) {
                HidePwd(iv_hide, et_pwd_next);
                isHide = false;

            } else {
                passwordTrans(iv_hide, et_pwd_next);
                isHide = true;

            }

        } else if (viewId == getIDResId("xy_reset_pwd_btn_commit")) { // 提交
            // All three inputs are trimmed, so whitespace-only input counts as empty. The password
            // is also checked after trimming: " abc12 " becomes "abc12", length 5, and is
            // rejected.
            String phone = et_phone_next.getText().toString().trim();
            String yznCode = et_yzm_next.getText().toString().trim();
            String pwd = et_pwd_next.getText().toString().trim();

            if (TextUtils.isEmpty(phone)) {
                mCallback.showToast("手机号码不能为空");
                return;
            }

            if (TextUtils.isEmpty(yznCode)) {
                mCallback.showToast("验证码不为空");
                return;
            }

            if (TextUtils.isEmpty(pwd)) {
                mCallback.showToast("密码不为空");
                return;
            }

            if (pwd.length() < 6) {
                mCallback.showToast("密码长度不能小于6");
                return;
            }

            // params go to the server; preLogin is the record cached only on success, and it is
            // final so the anonymous callback can read it. With Android's org.json, putting a null
            // user_id leaves "uid" out of preLogin.
            JSONObject params = new JSONObject();
            final JSONObject preLogin = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("is_login", "3");
                params.put("mobile", phone);
                params.put("verify_code", yznCode);
                params.put("new_user_password", pwd);
                preLogin.put("user_name", userName);
                preLogin.put("user_password", pwd);
                preLogin.put("source", "KD");
                preLogin.put("time", JJUtils.getSimpleDate());
                preLogin.put("uid", user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The server's code decides the outcome. On 200, preLogin is stored under user_id, the
            // server message is shown and the account is switched. Any other code, or a transport
            // failure through onFail, only shows the message.
            HttpUtils.postFindLoginPwdCommit(mContext, params, new OpenCallBack() {
                @Override
                public void onSuccess(ResponseData responseData) {
                    if (responseData.getCode() == 200) {
                        BaseCache.CACHE.addPRElogin(user_id, preLogin.toString());
                        mCallback.showToast(responseData.getMsg());
                        XYBaseImpl.getInstance().switchAccount();
                    } else {
                        mCallback.showToast(responseData.getMsg());
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    mCallback.showToast(msg);
                }
            });


        }
    }


}
