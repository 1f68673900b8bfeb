/*
 * User center screen: it shows the current account name and routes taps to password change,
 * logout, phone binding, real-name verification, the service center and the agreement and privacy
 * pages. initData fills the phone, name and ID fields from the default cached login record and
 * falls back to UserDataConfig when they are empty. Those fields then decide whether a bind-phone
 * or real-name tap shows an information dialog or opens the matching fragment. newInstance keeps
 * the context in static fields and casts it to Activity, so a non-Activity context throws
 * ClassCastException.
 */
package com.zalbetix.sdk.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetix.sdk.api.bean.UserDataConfig;
import com.zalbetix.sdk.ui.XYBaseImpl;
import com.zalbetix.sdk.ui.view.ShowInformationDialog;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.data.BaseCache;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.util.DialogSizeUtils;
import com.xy.group.xysdk.model.init.InitParams;
import com.xy.group.xysdk.model.init.MSDKInitManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心界面
 */
public class UserCenterFragment extends BaseLogoFragment {
    private static Context mContext;
    private static Activity mActivity;
    private ImageView iv_user_back;
    private ImageView iv_user_gs;
    private RelativeLayout rl_switch_account;
    private RelativeLayout rl_real_name;
    private RelativeLayout rl_bind_phone;
    private RelativeLayout rl_change_pwd;
    private WeakReference<UserCenterFragment> mWeakReference;
    private TextView tv_user_account;
    private TextView tv_user_yhxy;
    private TextView tv_user_yszc;

    private String u_name;
    private String phone;
    private String id_card;
    private String real_name;

    public InitParams initParams;


    public static UserCenterFragment newInstance(Context context) {
        mContext = context;
        mActivity = (Activity) context;
        return new UserCenterFragment();
    }

    /**
     * Builds the logout confirmation. Confirming cancels the dialog, calls backswitchAccount and
     * closes this fragment through the weak reference created in initData; cancelling only
     * dismisses it. The question text is placed in the view with id "tv_no".
     */
    private void showExitDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();//这里采用我们自定义的显示dialog样式
        dlg.show();//这里必须在setContentView之前调用否则自定义的布局不会出现
        Window window = dlg.getWindow();
        window.setContentView(JJUtils.getLayoutResId(getContext(), "xy_view_switch_test"));//这里将我们自定义的布局设置到dialog中
        TextView tv_content = window.findViewById(JJUtils.getIDResId(getContext(), "tv_no"));
        tv_content.setText("是否注销当前账户？");
        TextView tv_ok = window.findViewById(JJUtils.getIDResId(getContext(), "tv_ok"));
        tv_ok.setOnClickListener(new View.OnClickListener() {              //对点击事件进行监听,这里是绑定一个View控件
            @Override
            public void onClick(View v) {
                dlg.cancel();
                XYBaseImpl.getInstance().backswitchAccount();
                UserCenterFragment fragment = mWeakReference.get();
                mCallback.closeFragment(fragment);
            }
        });

        TextView tv_cancel = window.findViewById(JJUtils.getIDResId(getContext(), "tv_cancel"));
        tv_cancel.setOnClickListener(new View.OnClickListener() {              //对点击事件进行监听,这里是绑定一个View控件
            @Override
            public void onClick(View v) {
                dlg.cancel();

            }
        });
    }

    /**
     * Masks an 11-character number, for example "13812345678" → "138****5678": it keeps characters
     * 0–2, shows "****" in place of 3–6 and keeps 7–10. Anything past index 10 is dropped, and
     * inputs of 10 characters or fewer return "".
     */
    public String changPhoneNumber(String phonenumber) {
        String masked = "";
        StringBuffer sb = new StringBuffer();
        if (phonenumber.length() > 10) {
            sb.append(phonenumber.substring(0, 3));
            String word = phonenumber.substring(3, 7);
            String mb = "****";
            sb.append(word.replace(word, mb));
            sb.append(phonenumber.substring(7, 11));
            masked = sb.toString();
            return masked;

        }
        return masked;
    }


    @Override
    protected View getContentView() {
        View view = inflate("xy_fragment_user_center");
        tv_user_account = view.findViewById(getIDResId("xy_tv_user_account"));
        iv_user_back = view.findViewById(getIDResId("xy_iv_user_center_back"));
        iv_user_gs = view.findViewById(getIDResId("xy_iv_user_center_gs"));
        rl_change_pwd = view.findViewById(getIDResId("xy_rl_user_change_pwd"));
        rl_switch_account = view.findViewById(getIDResId("xy_rl_user_switch_account"));
        rl_bind_phone = view.findViewById(getIDResId("xy_rl_user_bind_phone"));
        rl_real_name = view.findViewById(getIDResId("xy_rl_user_real_name"));
        tv_user_yhxy = view.findViewById(getIDResId("xy_tv_user_center_yhxy"));
        tv_user_yszc = view.findViewById(getIDResId("xy_tv_user_center_yszc"));
        return view;
    }

    @Override
    protected void initData() {
        // Loads the config for an empty key; its agreement and privacy URLs are read later in
        // onClick.
        initParams = MSDKInitManager.getInstance().getMultiConfig(mContext, "");
        // mobile uses optString, so a missing value becomes "". The others use getString, so the
        // first missing key throws and leaves it and every field after it (user_name, then idcard,
        // then real_name) null.
        JSONObject preLogin = BaseCache.CACHE.getPREloginDef();
        try {
            phone = preLogin.optString("mobile"); //手机号码
            u_name = preLogin.getString("user_name");//用户名
            id_card = preLogin.getString("idcard");//身份证号
            real_name = preLogin.getString("real_name");//真实姓名
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtils.d("UserCenterFragment --- phone: " + phone + ", u_name: " + u_name +
                ", id_card: " + id_card + ", real_name: " + real_name);

        // Falls back only when both are empty. If just one is present the other stays empty, and
        // the real-name tap then still opens the verification fragment, because that check needs
        // both.
        if (TextUtils.isEmpty(real_name) && TextUtils.isEmpty(id_card)) {
            real_name = UserDataConfig.getUserIdName(mContext);
            id_card = UserDataConfig.getUserIdCard(mContext);
            LogUtils.d("如果获取身份证信息为空 --- id_card: " + id_card + ", real_name: " + real_name);
        }

        // Replaces the phone with the stored value only when the cached record gave none.
        if (TextUtils.isEmpty(phone)) {
            phone = UserDataConfig.getUserPhone(mContext);
            LogUtils.d("如果获取身份证信息为空 --- phone : " + phone);
        }

        // showExitDialog's confirm handler gets the fragment through this reference, so the
        // reference must be created before that dialog can be confirmed.
        mWeakReference = new WeakReference<UserCenterFragment>(UserCenterFragment.this);
        iv_user_back.setOnClickListener(this);
        iv_user_gs.setOnClickListener(this);
        rl_change_pwd.setOnClickListener(this);
        rl_switch_account.setOnClickListener(this);
        rl_bind_phone.setOnClickListener(this);
        rl_real_name.setOnClickListener(this);
        tv_user_account.setText("当前账号: " + u_name);
        tv_user_yhxy.setOnClickListener(this);
        tv_user_yszc.setOnClickListener(this);
    }

    @Override
    protected void onClick(int viewId) {
        // Taps are ignored entirely until a callback is attached.
        if (mCallback == null) {
            return;
        }

        if (viewId == getIDResId("xy_iv_user_center_back")) {
            mCallback.closeFragment(this);
        } else if (viewId == getIDResId("xy_iv_user_center_gs")) { // 客服服务中心
            new WebViewDialog(getContext(), "客服服务中心", ApiUrl.XY_SERVICE_CENTER).show();

        } else if (viewId == getIDResId("xy_rl_user_change_pwd")) { // 修改密码
            mCallback.showChangePwdView();

        } else if (viewId == getIDResId("xy_rl_user_switch_account")) { //注销账户
            showExitDialog();

        } else if (viewId == getIDResId("xy_rl_user_bind_phone")) { // 绑定手机
            // A known phone shows the bound number; an empty one opens the bind-phone screen with
            // an empty argument.
            if (!TextUtils.isEmpty(phone)) {
                ShowInformationDialog informationDialog = new ShowInformationDialog(getActivity(), "您已绑定手机号", phone);
                informationDialog.show();
                DialogSizeUtils.setDialog(getActivity(), informationDialog, 600, 400);

            } else {
                mCallback.showBindPhoneFragment("");
            }

        } else if (viewId == getIDResId("xy_rl_user_real_name")) { // 实名认证
            // The information dialog appears only when both name and ID card are non-empty;
            // otherwise verification opens.
            if (!TextUtils.isEmpty(real_name) && !TextUtils.isEmpty(id_card)) {
                ShowInformationDialog informationDialog = new ShowInformationDialog(getActivity(), "您已完成实名认证", real_name, id_card);
                informationDialog.show();
                DialogSizeUtils.setDialog(getActivity(), informationDialog, 700, 500);

            } else {
                mCallback.showRealNameFragment("", false);
            }

        } else if (viewId == getIDResId("xy_tv_user_center_yhxy")) { // 用户协议
            // Relies on initData having set initParams first.
            new WebViewDialog(getActivity(), "用户协议", initParams.getAgreementUrl()).show();

        } else if (viewId == getIDResId("xy_tv_user_center_yszc")) { //隐私政策
            new WebViewDialog(getActivity(), "隐私政策", initParams.getPrivacyUrl()).show();
        }
    }
}
