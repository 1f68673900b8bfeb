/*
 * First step of password recovery: it takes an account name, posts it through postFindLoginPwd,
 * and on a 200 reply passes the name to the host's showResetPwdNext. Clicks share one onClick that
 * does nothing until the host callback is set, and the back button returns to the login view.
 * newInstance stores the context in a static field that the request uses.
 */
package com.zalbetix.sdk.ui.fragment;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdFragment extends BasePhoneFragment {
    private ImageView iv_reset_back;
    private ImageView iv_reset_gs;

    private EditText xy_reset_pwd_et_phone;
    private Button btn_reset_pwd_next;
    /**
     * Static and shared by all instances; the last newInstance call decides which context the
     * request uses.
     */
    private static Context mContext;

    public static ResetPwdFragment newInstance(Context context) {
        ResetPwdFragment fragment = new ResetPwdFragment();
        mContext = context;
        return fragment;
    }

    @Override
    protected View getContentView() {
        View view = inflate("xy_fragment_resetpwd");
        iv_reset_back = view.findViewById(getIDResId("xy_iv_reset_pwd_back"));
        iv_reset_gs = view.findViewById(getIDResId("xy_iv_reset_pwd_gs"));
        xy_reset_pwd_et_phone = view.findViewById(getIDResId("xy_reset_pwd_et_phone"));
        btn_reset_pwd_next = view.findViewById(getIDResId("xy_reset_pwd_btn_next"));
        return view;
    }

    @Override
    protected void initData() {
        iv_reset_back.setOnClickListener(this);
        iv_reset_gs.setOnClickListener(this);
        btn_reset_pwd_next.setOnClickListener(this);

        xy_reset_pwd_et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        // This call replaces the number input type set just above, so the field ends up as plain
        // text and accepts letters in account names.
        xy_reset_pwd_et_phone.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    protected void onClick(int id) {
        if (mCallback == null) {
            return;
        }

        if (id == getIDResId("xy_iv_reset_pwd_back")) {
            mCallback.showLoginView(false);
        }else if (id == getIDResId("xy_iv_reset_pwd_gs")) {
            new WebViewDialog(getContext(), "客户服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        }else if (id == getIDResId("xy_reset_pwd_btn_next")) {
            // Trimmed, so a name of only spaces is rejected as empty.
            final String user_name = xy_reset_pwd_et_phone.getText().toString().trim();
            if (TextUtils.isEmpty(user_name)){
                mCallback.showToast("账号不能为空");
                return;
            }
            // The request body holds only the account name under "user_name".
            JSONObject params = new JSONObject();
            try {
                params.put("user_name",user_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpUtils.postFindLoginPwd(mContext, params, new OpenCallBack() {
                @Override
                public void onSuccess(ResponseData res) {
                    // A 200 code moves on with the same account name; any other code shows the
                    // server's message.
                    if (res.getCode() == 200){
                        mCallback.showResetPwdNext(user_name);
                    }else {
                        mCallback.showToast(res.getMsg());
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    // Any transport failure is shown to the user as a missing account; the real
                    // code and message appear only in the log.
                    LogUtils.d("check mobile onFail --- i: "+code+", str: "+msg);
                    mCallback.showToast("账号不存在");
                }
            });
        }
    }
}
