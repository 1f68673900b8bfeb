/*
 * Lets the user reset the account password by entering a phone number, an SMS verification code
 * and a new password. The default login account (name and uid) is read from BaseCache in initData.
 * getYZM then sends that name with the phone number when a code is requested. On commit the inputs
 * are checked and the reset request is posted through HttpUtils. On a 200 response a new login
 * record with the new password is saved under the uid, the account is switched back and the
 * fragment is closed through its own weak reference.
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

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于重置密码界面 -- 输入新密码
 */
public class ChangePwdNewFragment extends BasePhoneFragment
{
    /**
     * Static, so every instance shares the context passed to the most recent newInstance call; it
     * is used for the SMS and HTTP requests.
     */
    private static Context mContext;
    private ImageView iv_reset_pwd_back;
    private ImageView iv_reset_pwd_gs;
    private TextView tv_title;

    // 重置密码view隐藏|展示
    private ImageView iv_hide;
    /**
     * True while the next tap on iv_hide should call HidePwd; each tap flips it.
     */
    private boolean isHide = true;
    private Button btn_commit;
    private String user_name, user_id;

    /**
     * Created in initData and read inside the commit callback to get the fragment to close.
     */
    private WeakReference<ChangePwdNewFragment> mWeakReference;

    /**
     * 短信计时器对象
     */
    private SMSTimerNew smsTimerNew;
    // 手机号码 -- 重置密码
    private EditText et_phone_next;
    // 验证码 -- 重置密码
    private EditText et_yzm_next;
    // 新密码 -- 重置密码
    private EditText et_pwd_next;

    /**
     * Tapping it requests a code, and it is also the view handed to SMSTimerNew.
     */
    private TextView tv_yzm_next;

    public static
    ChangePwdNewFragment newInstance(Context context){
        // The context is stored before the fragment exists, so it is already set when getYZM or
        // the commit request runs.
        mContext = context;
        return new ChangePwdNewFragment();
    }

    @Override
    protected View getContentView(){
        View view = inflate("xy_fragment_reset_pwd_next");
        tv_title = view.findViewById(getIDResId("xy_tv_reset_pwd_title"));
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
     * 接收验证码
     */
    public void getYZM(){
        String phone = et_phone_next.getText().toString().trim();
        LogUtils.d("resetPwd --- phone: " + phone);
        // Sends user_name as loaded by initData. If the cached record lacked it, the field is
        // still null here. The returned timer is kept in smsTimerNew.
        smsTimerNew = SMSTimerNew.sendSMSResetPwd(mContext, tv_yzm_next, phone, user_name);
    }

    @Override
    protected void initData(){
        // 从缓存读取默认登录账号
        JSONObject jsonObject = BaseCache.CACHE.getPREloginDef();
        // If either key is missing, the JSONException is only printed and the field keeps its
        // earlier value, null on first use.
        try{
            user_name = jsonObject.getString("user_name");
            user_id = jsonObject.getString("uid");
        } catch(JSONException e){
            e.printStackTrace();
        }
        mWeakReference = new WeakReference<>(this);

        tv_title.setText("修改密码");
        iv_reset_pwd_back.setOnClickListener(this);
        iv_reset_pwd_gs.setOnClickListener(this);

        tv_yzm_next.setOnClickListener(this);
        iv_hide.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
    }

    @Override
    protected void onClick(int id){
        // The back and service buttons are handled by this first chain. The second chain below
        // tests different ids, so one click runs at most one branch.
        if(id == getIDResId("xy_iv_reset_pwd_next_back")){
            mCallback.showUserCenterFragment();
        } else if(id == getIDResId("xy_iv_reset_pwd_next_gs")){
            new WebViewDialog(getContext(), "客户服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        }

        if(id == getIDResId("xy_reset_pwd_tv_djyzm")){
            String phone = et_phone_next.getText().toString().trim();
            if(TextUtils.isEmpty(phone)){
                mCallback.showToast("手机号码不能为空");
                return;
            }
            //发送接口 -- 获取验证码
            getYZM();

        } else if(id == getIDResId("xy_reset_pwd_pwd_ishide")){
            // HidePwd and passwordTrans alternate on each tap, starting with HidePwd.
            if(isHide){
                HidePwd(iv_hide, et_pwd_next);
                isHide = false;
            } else{
                passwordTrans(iv_hide, et_pwd_next);
                isHide = true;
            }
        } else if(id == getIDResId("xy_reset_pwd_btn_commit")){
            String phone = et_phone_next.getText().toString().trim();
            String yzm = et_yzm_next.getText().toString().trim();
            String pwd = et_pwd_next.getText().toString().trim();
            // Checks run in order phone, code, non-empty password, then length. For example "
            // abc12 " trims to "abc12", length 5, and is rejected.
            if(TextUtils.isEmpty(phone)){
                mCallback.showToast("手机号码不能为空");
                return;
            }
            if(TextUtils.isEmpty(yzm)){
                mCallback.showToast("验证码不为空");
                return;
            }
            if(TextUtils.isEmpty(pwd)){
                mCallback.showToast("密码不为空");
                return;
            }
            if(pwd.length() < 6){
                mCallback.showToast("密码长度不能小于6");
                return;
            }

            // jsonObject is the request body. resetLogin is the login record cached only if the
            // server accepts the reset.
            final JSONObject jsonObject = new JSONObject();
            final JSONObject resetLogin = new JSONObject();
            try{
                jsonObject.put("user_name", user_name);
                jsonObject.put("is_login", "4");
                jsonObject.put("mobile", phone);
                jsonObject.put("verify_code", yzm);
                jsonObject.put("new_user_password", pwd);
                resetLogin.put("user_name", user_name);
                resetLogin.put("user_password", pwd);
                // "KD" is the source value LoginFragment looks for when choosing which cached
                // account to prefill.
                resetLogin.put("source", "KD");
                resetLogin.put("time", JJUtils.getSimpleDate());
                resetLogin.put("uid", user_id);
            } catch(JSONException e){
                e.printStackTrace();
            }
            HttpUtils.postResetLoginPwdCommit(mContext, jsonObject, new OpenCallBack<ResponseData>(){
                @Override
                public void onSuccess(ResponseData resData){
                    // Only code 200 counts as success; any other code just shows the server's
                    // message and leaves the cache unchanged.
                    if(resData.getCode() == 200){
                        // Stores the record with the new password under the uid read in initData.
                        BaseCache.CACHE.addPRElogin(user_id, resetLogin.toString());
                        mCallback.showToast(resData.getMsg());
                        XYBaseImpl.getInstance().backswitchAccount();
                        ChangePwdNewFragment refFragment = mWeakReference.get();
                        mCallback.closeFragment(refFragment);
                    } else{
                        mCallback.showToast(resData.getMsg());
                    }
                }

                @Override
                public void onFail(int code, String msg){
                    // Transport or server failures only show the message; the entered fields are
                    // kept for a retry.
                    mCallback.showToast(msg);
                }
            });
        }
    }
}
