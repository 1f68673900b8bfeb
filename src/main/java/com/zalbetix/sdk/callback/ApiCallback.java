/*
 * Contract the SDK's login and account screens use to drive the host: navigation between
 * fragments, loading and toast feedback, and login, real-name and exit results.
 */
package com.zalbetix.sdk.callback;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * LoginBaseCallback passes true to showLoginView when a request flagged is_aut_login fails. It
 * passes false when a non-automatic login gets a non-200 response.
 */
public interface ApiCallback {

    /**
     *  退出sdk
     */
    void exitGame(int value);


    /**
     * 关闭fragment
     */
    void closeFragment(Fragment fragment);

    /**
     * 切换账号
     */
    void switchAccount();

    /**
     * 显示login界面
     */
    void showLoginView(boolean isAutLogin);

    /**
     * 显示手机注册界面
     */
    void showPhoneRegisterView();

    /**
     * 显示重置密码界面
     */
    void showResetPwdView();

    /**
     * 显示修改密码界面
     */
    void showChangePwdView();

    /**
     * 跳转到用户中心
     */
    void showUserCenterFragment();

    /**
     *  手机注册下一步
     */
    void showPhoneRegisterNext(String mobile);

    /**
     * 重置密码下一步
     */
    void showResetPwdNext(String userName);

    /**
     * 显示绑定手机界面
     */
    void showBindPhoneFragment(String mobile);

    /**
     * 实名认证回调
     */
    void realNameNotify(boolean isReal, String msg);

    /**
     *  显示实名认证界面
     */
    void showRealNameFragment(String userName, boolean isAccount);

    /**
     * 显示加载框
     */
    void showLoadingView();

    /**
     * 隐藏加载框
     */
    void hideLoadingView();

    /**
     * 登录成功回调
     */
    void loginSuccess(JSONObject loginInfo);

    /**
     * 登录回调
     */
    void login(int code);

    /**
     * 显示toast
     */
    void showToast(String msg);

    /**
     * 回退fragment
     */
    void backFragment(Fragment fragment);
}
