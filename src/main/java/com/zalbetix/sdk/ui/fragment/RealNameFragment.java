/*
 * Real-name verification screen: it collects a name and an ID number, posts them through
 * postRealNameAuth, and reports the result to the host through realNameNotify. newInstance puts
 * the status and hide flag into the arguments and also keeps the flag and the context in static
 * fields. initData reads the status back and hides the back button when the flag is set. On
 * success the name and ID number are saved through UserDataConfig. On a non-200 reply the screen
 * is shown again with the same status, and closing the fragment reports failure.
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

import com.zalbetix.sdk.api.bean.UserDataConfig;
import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;

public class RealNameFragment extends BasePhoneFragment {
    /**
     * Argument keys written by newInstance and read back in initData.
     */
    private static final String REAL_NAME_STATUS = "REAL_NAME_STATUS";
    private static final String REAL_NAME_IS_LOGINFRAGMENT = "REAL_NAME_IS_LOGINFRAGMENT";
    private ImageView iv_real_name_back;
    private ImageView iv_real_name_gs;

    // 手机号
    private TextView xy_tv_real_name_phone;

    // 姓名
    private EditText xy_realname_et_realname;

    // 身份证号
    private EditText xy_realname_et_realnum;

    private Button xy_realname_btn_tjrz;
    /**
     * Static copy of the hide flag; initData checks this field, so the most recent newInstance
     * call decides it for every instance.
     */
    private static boolean isHide = false;
    private static Context mContext;
    /**
     * Status from the arguments; it is passed back when the screen is reopened after a rejected
     * submission.
     */
    private    String           status                   = "";

    public static RealNameFragment newInstance(Context context,String status,boolean isHide) {
        RealNameFragment fragment = new RealNameFragment();
        mContext = context;
        RealNameFragment.isHide = isHide;
        Bundle bundle = new Bundle();
        bundle.putString(REAL_NAME_STATUS,status);
        bundle.putBoolean(REAL_NAME_IS_LOGINFRAGMENT,isHide);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void closeFragment() {
        if (mCallback != null) {
            mCallback.realNameNotify(false, null);
        }
        super.closeFragment();
    }

    @Override
    protected View getContentView() {
        View view = inflate("xy_fragment_realname_next");

        iv_real_name_back = view.findViewById(getIDResId("xy_iv_real_name_back"));
        iv_real_name_gs = view.findViewById(getIDResId("xy_iv_real_name_gs"));
        xy_tv_real_name_phone = view.findViewById(getIDResId("xy_tv_real_name_phone"));
        xy_realname_et_realname = view.findViewById(getIDResId("xy_real_name_et_realname"));
        xy_realname_et_realnum = view.findViewById(getIDResId("xy_real_name_et_real_num"));
        xy_realname_btn_tjrz = view.findViewById(getIDResId("xy_real_name_confirm_btn"));

        return view;
    }

    @Override
    protected void initData() {
        // getArguments is non-null only because newInstance sets it; a fragment built another way
        // would throw here.
        status = getArguments().getString(REAL_NAME_STATUS);
        LogUtils.d("RealNameFragment--->"+status);
        getArguments().getBoolean(REAL_NAME_IS_LOGINFRAGMENT, false);
        xy_realname_btn_tjrz.setOnClickListener(this);
        // When hidden, the back button gets no listener, so the only way out is submitting or
        // closing.
        if (isHide){
            iv_real_name_back.setVisibility(View.GONE);
        }else {
            iv_real_name_back.setOnClickListener(this);
        }
        iv_real_name_gs.setOnClickListener(this);
    }

    @Override
    protected void onClick(int id) {
        if (mCallback == null) {
            return;
        }

        if (id == getIDResId("xy_iv_real_name_back")) {
            // Back returns to the user center screen.
            mCallback.showUserCenterFragment();
        }else if (id == getIDResId("xy_iv_real_name_gs")) {
            new WebViewDialog(getContext(), "客户服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        }

        if (id == getIDResId("xy_real_name_confirm_btn")) {
            // Ignores a rapid second tap so one submission is sent at a time.
            if (JJUtils.isFastDoubleClick()) { // 防止连点
                return;
            }
            // The name is not trimmed but the ID number is, so a name of only spaces passes the
            // empty check.
            final String realNames = xy_realname_et_realname.getText().toString();
            final String realNums  = xy_realname_et_realnum.getText().toString().trim();

            if(!TextUtils.isEmpty(realNames) && !TextUtils.isEmpty(realNums)){
                HttpUtils.postRealNameAuth(mContext, realNames, realNums, new OpenCallBack() {
                    @Override
                    public void onSuccess(ResponseData res) {
                        if (res.getCode() == 200) {
                            // The host is notified with the reply data before the values are saved
                            // locally.
                            mCallback.realNameNotify(true, res.getData());
                            LogUtils.d("status="+status);
                            UserDataConfig.putUserIdName(mContext,realNames);
                            UserDataConfig.putUserIdCard(mContext,realNums);
                        } else {
                            // A rejected submission reopens this screen with the same status and
                            // the hide flag set to true, then shows the server's message.
                            mCallback.showRealNameFragment(status, true);
                            mCallback.showToast(res.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // Transport failures show the error text and report the result as not
                        // verified.
                        mCallback.showToast(msg);
                        mCallback.realNameNotify(false, null);
                    }
                });
            }else {
                // Shown when either field is empty; nothing is sent.
                mCallback.showToast(getString(getStringResId("xy_dialog_sfxxnotnull")));
            }

        }
    }
}
