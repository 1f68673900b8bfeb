/*
 * Runs the SDK's account screens inside one translucent, full-screen activity. onCreate reads an
 * integer tag from the launching intent and then does one of three things: it initializes the
 * image disk cache, starts a login attempt, or swaps a panel fragment into the login container.
 * Every fragment it adds or replaces in is tracked in mFragments, so back, close and finish can
 * remove them. The activity is also the ApiCallback for those panels and for login responses. Each
 * outcome is written as extras on the launching intent and returned through setResult with the
 * matching tag as result code, and then the activity finishes.
 */
package com.zalbetix.sdk.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.callback.ApiCallback;
import com.zalbetix.sdk.callback.LoginBaseCallback;
import com.zalbetix.sdk.ui.fragment.BindPhoneFragment;
import com.zalbetix.sdk.ui.fragment.ChangePwdNewFragment;
import com.zalbetix.sdk.ui.fragment.ExitFragment;
import com.zalbetix.sdk.ui.fragment.LoginFragment;
import com.zalbetix.sdk.ui.fragment.PhoneNextFragment;
import com.zalbetix.sdk.ui.fragment.PhoneRegisterFragment;
import com.zalbetix.sdk.ui.fragment.RealNameFragment;
import com.zalbetix.sdk.ui.fragment.ResetPwdFragment;
import com.zalbetix.sdk.ui.fragment.ResetPwdNextFragment;
import com.zalbetix.sdk.ui.fragment.UserCenterFragment;
import com.zalbetix.sdk.ui.view.LoadingView;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.zalbetix.sdk.util.MenuUtil;
import com.zalbetix.sdk.util.disklrucache.DiskImgLoad;
import com.xy.group.data.BaseCache;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity implements ApiCallback, LoadingView.onDismissListener {
    /**
     * Values of the SHOW_TAG_FRAGMENT extra read in onCreate. MAIN, LOGIN, EXIT and REAL_NAME are
     * also reused as result codes for setResult.
     */
    public static final int FRAGMENT_TAG_MAIN = 30;// 初始化
    public static final int FRAGMENT_TAG_LOGIN = 31;// 登录
    public static final int FRAGMENT_TAG_EXIT = 34;// 退出
    public static final int FRAGMENT_TAG_REAL_NAME = 35;// 实名
    public static final int FRAGMENT_TAG_BIND_PHONE = 39;// 绑定手机号
    public static final int FRAGMENT_TAG_ALIGNLOGIN = 42;// 本机一键登录
    public static final int FRAGMENT_TAG_QUICKACCOUNT = 43;// 快速极游号登录
    public static final int FRAGMENT_TAG_USER_CENTER = 48;// 用户中心

    /**
     * 显示FRAGMENT 的父布局
     */

    protected static final String LAYOUT_FL_NAME_SHOW = "xy_xyyx_main_fl_show";
    /**
     * Id names are resolved at runtime with JJUtils.getIDResId. Every show method in this class
     * puts its panel into LAYOUT_FL_NAME_LOGIN.
     */
    private static final String LAYOUT_FL_NAME_MAIN = "xy_xyyx_main_fl_main";
    protected static final String LAYOUT_FL_NAME_LOGIN = "xy_xyyx_main_fl_login";
    protected static final String LAYOUT_FL_PHONE_REGISTER = "xy_xyyx_main_fl_phone";

    /**
     * Holds each fragment this activity has added or replaced in. Being a set, showing the same
     * cached panel twice doesn't track it twice, and an empty set after removeFragment or
     * closeFragment makes the activity finish.
     */
    private final HashSet<Fragment> mFragments = new HashSet<Fragment>();
    /**
     * The overlay attached by showLoadingView and detached by hideLoadingView.
     */
    private LoadingView mLoadingL;
    /**
     * Stops showLoadingView from stacking a second overlay; only hideLoadingView clears it.
     */
    private boolean isShowLoading;

    /**
     * Panels are created lazily and reused on later calls, except the two next-step panels, which
     * showPhoneRegisterNext and showResetPwdNext rebuild on each call.
     */
    private LoginFragment mLoginF; // 登录面板
    private ChangePwdNewFragment mChangePwdNewF; // 更改密码
    private RealNameFragment mRealNameF; // 实名验证面板
    private ExitFragment mExitF; // 退出
    private UserCenterFragment mUserCenterF; // 用户中心
    private PhoneRegisterFragment mPhoneRegisterF; // 手机快速注册
    private PhoneNextFragment mPhoneNextF; // 手机快速注册下一步
    private ResetPwdFragment mResetPwdF; // 重置密码
    private ResetPwdNextFragment mResetPwdNextF; //重置密码下一步
    private BindPhoneFragment mBindPhoneF; // 绑定手机号

    /**
     * Intent extra keys: SHOW_TAG_FRAGMENT selects what onCreate does, and the other three carry
     * result payloads back to the caller.
     */
    public static final String SHOW_TAG_FRAGMENT = "SHOW_TAG_FRAGMENT";
    public static final String ACTIVITY_SEND_CODE = "ACTIVITY_SEND_CODE";
    public static final String ACTIVITY_SEND_MSG = "ACTIVITY_SEND_MSG";
    public static final String ACTIVITY_SEND_DATA = "ACTIVITY_SEND_DATA";

    /**
     * Set by login() to the source value of each stored record it scans, so it ends up holding the
     * last one read.
     */
    public String login_source;

    // 获取对应的父布局
    private FrameLayout getRootLayout() {
        // Uses the window's decor view as the overlay host and falls back to the content view only
        // if the decor view is null; with no window it returns null.
        if (getWindow() == null)
            return null;
        FrameLayout rootLayout = (FrameLayout) getWindow().getDecorView();
        if (rootLayout == null) {
            rootLayout = findViewById(android.R.id.content);
        }
        return rootLayout;
    }

    /**
     * Used by onBackPressed: the back key closes the activity only when no tracked fragment is
     * attached.
     */
    private boolean isAddFragment() {
        for (Fragment fragment : mFragments) {
            if (fragment != null && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Root panels are the entry screens: login, reset password, exit and phone register. Closing
     * one finishes the activity. Fields still null never match, because equals is called on the
     * argument.
     */
    private boolean isRootFragment(Fragment f) {
        if (f.equals(mLoginF)) {
            return true;
        }
        if (f.equals(mResetPwdF)) {
            return true;
        }
        if (f.equals(mExitF)) {
            return true;
        }
        if (f.equals(mPhoneRegisterF)) {
            return true;
        }
        return false;
    }

    // 删除当前所有显示Fragment
    private void removeAllFragment(boolean isAll) {
        // With isAll true, detaches every attached fragment and empties the set. With false, only
        // non-root fragments are detached and dropped, so root panels stay tracked.
        if (isAll) {
            for (Fragment fragment : mFragments) {
                if (fragment != null && fragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
            mFragments.clear();
        } else {
            // Matches are collected first and removed after the loop, because removing from a
            // HashSet while iterating it throws ConcurrentModificationException.
            ArrayList<Fragment> temp = new ArrayList<Fragment>();
            for (Fragment fragment : mFragments) {
                if (fragment != null && !isRootFragment(fragment)) {
                    temp.add(fragment);
                    if (fragment.isAdded()) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
            for (Fragment fragment : temp) {
                mFragments.remove(fragment);
            }
        }
    }

    /**
     * Detaches one panel and untracks it. If that was the last tracked fragment, the activity
     * finishes, so backing out of the only panel closes the screen.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        mFragments.remove(fragment);
        if (mFragments.size() <= 0) {
            finish();
        }
    }

    private void showExitFragment() {
        if (mExitF == null) {
            mExitF = ExitFragment.newInstance();
        }
        replaceFragment(mExitF, LAYOUT_FL_NAME_LOGIN);
    }

    /**
     * Unlike replaceFragment, this stacks the fragment on top of what the container holds, and it
     * ignores a fragment that is already attached.
     */
    protected void addFragment(Fragment fragment, String flViewId) {
        if (!fragment.isAdded()) {
             getSupportFragmentManager().beginTransaction().add(JJUtils.getIDResId(this, flViewId), fragment).commitAllowingStateLoss();
            mFragments.add(fragment);
        }
    }

    @Override
    public void backFragment(Fragment fragment) {
        removeFragment(fragment);
    }

    @Override
    public void closeFragment(Fragment fragment) {
        // Example: the register panel was opened as root, then the next-step panel was shown.
        // Closing the next step removes only the non-root panels, so the register panel stays
        // tracked, the set isn't empty and the activity stays open.
        if (isRootFragment(fragment)) {
            finish();
        } else {
            removeAllFragment(false);
            if (mFragments.size() <= 0) {
                finish();
            }
        }
    }

    @Override
    public void exitGame(int errCode) {
        // The launching intent itself is reused as the result intent; errCode goes under
        // ACTIVITY_SEND_DATA with result code FRAGMENT_TAG_EXIT.
        final Intent i = getIntent();
        i.putExtra(ACTIVITY_SEND_DATA, errCode);
        setResult(FRAGMENT_TAG_EXIT, i);
        finish();
    }

    @Override
    public void finish() {
        // Every closing path ends here. Tracked fragments are removed before super.finish(), and
        // the slide-right animation is set after it so that it applies to this closing transition.
        removeAllFragment(true);
        super.finish();
        BaseActivity.this.overridePendingTransition(JJUtils.getAnimResId(this, "xy_push_right_in"),
                JJUtils.getAnimResId(this, "xy_push_right_out"));
    }

    @Override
    public void hideLoadingView() {
        // Exceptions during removal are printed and swallowed, and isShowLoading is reset whether
        // or not an overlay existed, so a later showLoadingView can attach again.
        if (mLoadingL != null) {
            try {
                mLoadingL.removeLoading();
                FrameLayout rootView = getRootLayout();
                if (rootView != null)
                    rootView.removeView(mLoadingL);
                mLoadingL = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isShowLoading = false;
    }

    @Override
    public void loadViewDismiss() {
        // Dismissing the overlay runs the same teardown as hideLoadingView.
        hideLoadingView();
    }

    @Override
    public void login(int loginID) {
        LogUtils.d("BaseActivity---->login hasDefault=" + (BaseCache.CACHE.getPREloginDef() != null));
        LogUtils.d("*********调用星游sdk登录************");

        JSONObject loginInfo = BaseCache.CACHE.getPREloginDef();
        final ArrayList list = BaseCache.CACHE.getPREAllLogin();
        LogUtils.d("BaseActivity ---> list size " + (list == null ? 0 : list.size()));
        if (loginID == 1) {
            /**
             * 本机一键登录
             */
            {
                // The auto-login flag is carried only in the callback data; postAlignLogin
                // receives no request body here.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("is_aut_login", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
			HttpUtils.postAlignLogin(BaseActivity.this, new LoginBaseCallback(this, this, loginID, jsonObject));
            }

        } else if (loginInfo == null) {
			// With no stored accounts, goes straight to phone registration.
			if (list.size() <= 0 ) {
				showPhoneRegisterView();
			} else {
				// Scans stored records in order and acts on the first whose source is "SJ" (phone
				// register panel) or "KD" (login panel, no default login). A record without a
				// source makes getString throw; the exception is printed and the scan moves on. If
				// nothing matches, no panel is shown. Example: with [{source:"KD"},
				// {source:"SJ"}], index 0 matches first, so the login panel is shown.
				for (int i = 0; i < list.size(); i++) {
					try {
						login_source = ((JSONObject) list.get(i)).getString("source");
						if (!TextUtils.isEmpty(login_source) && login_source.equals("SJ")) {
							showPhoneRegisterView();
							return;
						}
						if (!TextUtils.isEmpty(login_source) && login_source.equals("KD")) {
							showLoginView(false);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
            return;
        } else {
            // optString returns an empty string for a missing key, so TextUtils.isEmpty treats
            // absent and blank values alike.
            String source = loginInfo.optString("source");
            if (!TextUtils.isEmpty(source) && source.equals("SJ")) {
                // A phone record lacking mobile or access_token posts nothing and shows no panel.
                if (!TextUtils.isEmpty(loginInfo.optString("mobile"))
                        && !TextUtils.isEmpty(loginInfo.optString("access_token"))) {
                    // 手机快速登录
                    JSONObject postdata = new JSONObject();
                    // postdata is what the server receives; callBackData repeats the credentials
                    // and adds source and the auto-login flag for the callback.
                    JSONObject callBackData = new JSONObject();
                    try {
                        // 打入提交参数
                        postdata.put("mobile", loginInfo.optString("mobile"));
                        postdata.put("access_token", loginInfo.optString("access_token"));

                        // 打入回调参数
                        callBackData.put("mobile", loginInfo.optString("mobile"));
                        callBackData.put("access_token", loginInfo.optString("access_token"));
                        callBackData.put("source", "SJ");
                        callBackData.put("is_aut_login",true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    HttpUtils.postPhoneQuick(this, postdata, new LoginBaseCallback(this, this, callBackData));
                }
            } else {
                // 读取保存最近一次的账号密码
                // 存在自动登录数据
                if (TextUtils.isEmpty(loginInfo.optString("user_name"))
                        || TextUtils.isEmpty(loginInfo.optString("user_password"))) {
                    showPhoneRegisterView();
                    return;
                }
                JSONObject postdata = new JSONObject();
                JSONObject callBackData = new JSONObject();
                try {
                    // 打入提交参数
                    postdata.put("user_name", loginInfo.optString("user_name"));
                    postdata.put("user_password", loginInfo.optString("user_password"));
                    postdata.put("is_login", "1");

                    // 打入回调参数
                    callBackData.put("user_name", loginInfo.optString("user_name"));
                    callBackData.put("user_password", loginInfo.optString("user_password"));
                    callBackData.put("source", "KD");
                    callBackData.put("is_aut_login",true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(loginInfo.optString("user_password"))) {
                    HttpUtils.postLogin(this, postdata, new LoginBaseCallback(this, this, callBackData));
                }


            }
        }
    }

    @Override
    public void loginSuccess(JSONObject userInfo) {
        // The user info is returned as a JSON string under ACTIVITY_SEND_DATA with result code
        // FRAGMENT_TAG_LOGIN.
        final Intent i = getIntent();
        i.putExtra(ACTIVITY_SEND_DATA, userInfo.toString());
        setResult(FRAGMENT_TAG_LOGIN, i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super isn't called, so back finishes the activity only when no panel is attached;
        // otherwise the key has no effect here.
        if (!isAddFragment()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and applies the translucent full-screen theme before setContentView,
        // so the layout inflates with it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        MenuUtil.hideBottomUIMenu(this);
        setContentView(JJUtils.getLayoutResId(this, "xy_activity_xyyx_main"));
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing or non-positive tag closes the activity at once; an unknown positive tag
        // closes it in the final else.
        final int show = intent.getIntExtra(SHOW_TAG_FRAGMENT, 0);
        LogUtils.d("---------activity----------show------" + show);
        if (show <= 0) {
            finish();
            return;
        }

        // FRAGMENT_TAG_MAIN only initializes the image disk cache and shows no panel.
        if (show == FRAGMENT_TAG_MAIN) { // 初始化
            DiskImgLoad.DISK.initDiskCache(getApplicationContext());
        } else if (show == FRAGMENT_TAG_LOGIN) {
            // Login tags map to ids: LOGIN gives 0, ALIGNLOGIN gives 1, QUICKACCOUNT gives 2. Only
            // 1 has its own branch in login(), so 0 and 2 both take the stored-record path.
            login(0);
        } else if (show == FRAGMENT_TAG_ALIGNLOGIN) {
            login(1);
        } else if (show == FRAGMENT_TAG_QUICKACCOUNT) {
            login(2);
        } else if (show == FRAGMENT_TAG_EXIT) { // 退出
            showExitFragment();
        } else if (show == FRAGMENT_TAG_REAL_NAME) { // 实名
            // For REAL_NAME, the ACTIVITY_SEND_DATA extra becomes userName; for BIND_PHONE, it
            // becomes the panel's params.
            showRealNameFragment(intent.getStringExtra(ACTIVITY_SEND_DATA), true);
        } else if (show == FRAGMENT_TAG_BIND_PHONE) { // 绑定手机号
            showBindPhoneFragment(intent.getStringExtra(ACTIVITY_SEND_DATA));
        } else if (show == FRAGMENT_TAG_USER_CENTER) { // 用户中心
            showUserCenterFragment();
        } else {
            finish();
            return;
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the image disk cache before the activity is torn down.
        DiskImgLoad.DISK.closeDiskCache();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The bottom UI menu is hidden again on both pause and resume as well as in onCreate.
        MenuUtil.hideBottomUIMenu(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MenuUtil.hideBottomUIMenu(this);
    }

    @Override
    public void realNameNotify(boolean verifiedSuccess, String data) {
        LogUtils.d("实名验证通知**********" + data);
        // Returns the verification flag under ACTIVITY_SEND_CODE and the payload under
        // ACTIVITY_SEND_DATA with result code FRAGMENT_TAG_REAL_NAME.
        final Intent i = getIntent();
        i.putExtra(ACTIVITY_SEND_CODE, verifiedSuccess);
        i.putExtra(ACTIVITY_SEND_DATA, data);
        setResult(FRAGMENT_TAG_REAL_NAME, i);
        finish();
    }

    /**
     * Replaces whatever the container holds, but the displaced fragments stay in mFragments. They
     * leave the set only through removeFragment, removeAllFragment or finish.
     */
    protected void replaceFragment(Fragment fragment, String flViewId) {
        getSupportFragmentManager().beginTransaction().replace(JJUtils.getIDResId(this, flViewId), fragment)
                .commitAllowingStateLoss();
        mFragments.add(fragment);
    }

    @Override
    public void showBindPhoneFragment(String params) {
        if (mBindPhoneF == null) {
            mBindPhoneF = BindPhoneFragment.newInstance(this, params);
        }
        replaceFragment(mBindPhoneF, LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void showChangePwdView() {
        if (mChangePwdNewF == null) {
            mChangePwdNewF = ChangePwdNewFragment.newInstance(this);
        }
        replaceFragment(mChangePwdNewF, LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void showLoadingView() {
        // Returns early while the activity is finishing or an overlay is already up. The overlay
        // fills the host with MATCH_PARENT and takes this activity as its dismiss listener.
        if (JJUtils.isFinishing(this)) {
            LogUtils.d("showLoadingView Activity == null");
            return;
        }
        if (isShowLoading) {
            return;
        }
        isShowLoading = true;

        mLoadingL = new LoadingView(this, this);
        mLoadingL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout rootLayout = getRootLayout();
        if (rootLayout == null)
            return;
        rootLayout.addView(mLoadingL);

    }

    @Override
    public void showLoginView(boolean defaultLogin) {
        if (mLoginF == null) {
            // defaultLogin only counts when the panel is first created; later calls reuse the
            // cached panel and ignore the argument.
            mLoginF = LoginFragment.newInstance(this, defaultLogin);
        }
        replaceFragment(mLoginF, LAYOUT_FL_NAME_LOGIN);

        LogUtils.d("*********调用星游sdk登录界面************");
    }

    @Override
    public void showPhoneRegisterNext(String phone) {
        // Built fresh on every call, so the panel always receives the phone number passed in.
        mPhoneNextF = PhoneNextFragment.newInstance(this, phone);
        replaceFragment(mPhoneNextF, LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void showPhoneRegisterView() {
        if (mPhoneRegisterF == null) {
            mPhoneRegisterF = PhoneRegisterFragment.newInstance(this);
        }
        replaceFragment(mPhoneRegisterF, LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void showRealNameFragment(String userName, boolean loginSuccess) {
        if (mRealNameF == null) {
            // userName and loginSuccess only count when the panel is first created.
            mRealNameF = RealNameFragment.newInstance(this, userName, loginSuccess);
        }
        replaceFragment(mRealNameF, LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void showResetPwdNext(String mobile) {
        mResetPwdNextF = ResetPwdNextFragment.newInstance(this,mobile);
        replaceFragment(mResetPwdNextF,LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void showResetPwdView() {
        if (mResetPwdF == null){
            mResetPwdF = ResetPwdFragment.newInstance(this);
        }
        replaceFragment(mResetPwdF,LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void showToast(String text) {
        // The text is parsed as HTML. API 24 and up use the flags overload, older versions the
        // single-argument form. The toast uses a custom layout, centered with a long duration.
        Toast toast = new Toast(getApplicationContext());
        View v = View.inflate(this, JJUtils.getLayoutResId(this, "xy_view_toast"), null);
        TextView textView = v.findViewById(JJUtils.getIDResId(this, "xy_toast_txt"));
        toast.setView(v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            textView.setText(Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY));
        }else {
            textView.setText(Html.fromHtml(text));
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void showUserCenterFragment() {
        if (mUserCenterF == null){
            mUserCenterF = UserCenterFragment.newInstance(this);
        }
        replaceFragment(mUserCenterF,LAYOUT_FL_NAME_LOGIN);
    }

    @Override
    public void switchAccount() {
        LogUtils.d("调用的切换账号**********");
        // An account switch is signalled by returning FRAGMENT_TAG_MAIN both as result code and as
        // the ACTIVITY_SEND_DATA integer.
        final Intent i = getIntent();
        i.putExtra(ACTIVITY_SEND_DATA, FRAGMENT_TAG_MAIN);
        setResult(FRAGMENT_TAG_MAIN, i);
        finish();
    }

}
