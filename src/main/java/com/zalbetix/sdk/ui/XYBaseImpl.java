/*
 * Singleton bridge between a host game activity and the SDK's screens: init stores the activity
 * and an XYBaseCallback, and the public entry points open one SDK activity class whose fragment
 * tag equals the request code. Results come back through onActivityResult, which the host must
 * forward and which turns them into login, exit, account-switch and real-name callbacks. The
 * showLogin flag stops a second login screen from opening while one is pending, and isFixed
 * decides whether a successful login also shows the floating ball and the welcome dialog. The
 * floating-ball manager lives from showFloatView until hideFloatView, and onPause and onDestroy
 * wind it down.
 */
package com.zalbetix.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetix.sdk.callback.ApiCallback;
import com.zalbetix.sdk.callback.XYBaseCallback;
import com.zalbetix.sdk.ui.floatview.FloatBallCfg;
import com.zalbetix.sdk.ui.floatview.FloatBallManager;
import com.zalbetix.sdk.ui.floatview.FloatMenuCfg;
import com.zalbetix.sdk.ui.view.PayDialog;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.zalbetix.sdk.util.MenuUtil;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.util.device.DeviceUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class XYBaseImpl {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object to other
     * threads.
     */
    private static volatile XYBaseImpl instance;
    private XYBaseCallback mBaseCallback;
    /**
     * Static and set only by init, so the float ball, toast, real-name screen and switchAccount
     * all use the activity last passed to init, not the one given to the method.
     */
    public static Activity mActivity;
    private FloatBallManager mFloatballManager;
    public WeakReference<Activity> reference;
    /**
     * 1 after login, quickAccount or switchAccount and 0 after alignLogin; loginSuccessNotify
     * reads it to decide on the float ball and the welcome dialog.
     */
    private int isFixed = 1;
    public Dialog myDialog;
    public String id_card;
    public String real_name;
    protected int identify;
    /**
     * Set by each login-style entry point and cleared by a login result or onResume, so repeated
     * taps open at most one login screen.
     */
    private boolean showLogin;
    private ApiCallback mCallback;

    private XYBaseImpl() {
    }

    public static XYBaseImpl getInstance() {
        if (instance == null) {
            synchronized (XYBaseImpl.class) {
                if (instance == null) {
                    instance = new XYBaseImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any method that reads mActivity or notifies mBaseCallback; without it those
     * notifications are silently skipped.
     */
    public void init(Activity activity, XYBaseCallback outCallback) {

        mActivity = activity;
        mBaseCallback = outCallback;
        if (mActivity instanceof ApiCallback) {
            mCallback = (ApiCallback) mActivity;
        }
        reference = new WeakReference<Activity>(activity);
    }

    public void login(Activity activity) {
        // A screen is already pending, so this call is dropped.
        if (showLogin) {
            return;
        }
        showLogin = true;
        isFixed = 1;
        LogUtils.d("调用登录界面");
        showXYYXActivity(activity, 31, null);
    }

    public void exitGame(Activity activity) {
        showXYYXActivity(activity, 34, null);
    }

    public void pay(Activity activity, JSONObject orderInfo) {
        // An order is shown only when the activity is usable and orderInfo is present; otherwise
        // the call just logs.
        if (!JJUtils.isFinishing(activity) && orderInfo != null) {
            PayDialog dialog = new PayDialog(activity, orderInfo);
            dialog.getWindow().setDimAmount(0.5f);
            dialog.show();
        } else {
            LogUtils.d("pay Activity == null");
        }
    }

    /**
     * Requests 31 (login and switchAccount), 42 (alignLogin) and 43 (quickAccount) share one
     * result code 31 and one handling path; 30, 34 and 35 each need a matching result code and
     * non-null data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("返回游戏*****requestCode= " + requestCode + ", resultCode= " + resultCode + ", data=" + data);
        if (requestCode == 31 && resultCode == 31 && data != null) {
            showLogin = false;
            try {
                JSONObject jsonObject = new JSONObject(data.getStringExtra("ACTIVITY_SEND_DATA"));
                // A missing or null uid is reported as code 1, a present uid as code 0; for
                // example {"uid":null} gives loginNotify(1, …).
                if (jsonObject.isNull("uid")) {
                    loginNotify(1, jsonObject);
                } else {
                    loginNotify(0, jsonObject);
                }
            } catch (JSONException e) {
                // A malformed ACTIVITY_SEND_DATA payload reaches the caller as an unchecked
                // RuntimeException carrying only the message.
                throw new RuntimeException(e.getMessage());
            }
        } else if (requestCode == 42 && resultCode == 31 && data != null) {
            showLogin = false;
            try {
                JSONObject jsonObject = new JSONObject(data.getStringExtra("ACTIVITY_SEND_DATA"));
                if (jsonObject.isNull("uid")) {
                    loginNotify(1, jsonObject);
                } else {
                    loginNotify(0, jsonObject);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage());
            }
        } else if (requestCode == 43 && resultCode == 31 && data != null) {
            showLogin = false;
            try {
                JSONObject jsonObject = new JSONObject(data.getStringExtra("ACTIVITY_SEND_DATA"));
                if (jsonObject.isNull("uid")) {
                    loginNotify(1, jsonObject);
                } else {
                    loginNotify(0, jsonObject);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage());
            }
        } else if (requestCode == 30 && resultCode == 30 && data != null && data.getIntExtra("ACTIVITY_SEND_DATA", 0) == 30) {
            switchAccount();
        } else if (requestCode == 34 && resultCode == 34 && data != null) {
            // With no extra the exit code defaults to 1.
            int exitData = data.getIntExtra("ACTIVITY_SEND_DATA", 1);
            exitNotify(exitData);
        } else if (requestCode == 35 && resultCode == 35 && data != null) {
            if (mBaseCallback != null) {
                try {
                    // The JSON payload is optional; a null string is passed on as a null object,
                    // and the verified flag defaults to false.
                    if (data.getStringExtra("ACTIVITY_SEND_DATA") != null) {
                        mBaseCallback.xyRealNameNotify(data.getBooleanExtra("ACTIVITY_SEND_CODE", false),
                                new JSONObject(data.getStringExtra("ACTIVITY_SEND_DATA")));
                    } else {
                        mBaseCallback.xyRealNameNotify(data.getBooleanExtra("ACTIVITY_SEND_CODE", false), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void onResume(Activity activity) {
        LogUtils.d("********onResume*********");
        // Returning to the game, with or without a result, re-enables the login entry points.
        showLogin = false;
    }

    public void onPause(Activity activity) {
        LogUtils.d("*******onPause**********");
        if (mFloatballManager != null) {
            mFloatballManager.closeMenu();
        }
    }

    public void onDestroy(Activity activity) {
        // 隐藏游戏悬浮框
        hideFloatView();
    }

    /**
     * The same int is both the fragment tag and the request code, which is how onActivityResult
     * matches a result to its screen; CLEAR_TOP drops any instance of the target activity stacked
     * above it.
     */
    private void showXYYXActivity(Activity activity, int title, String data) {
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), "com.zalbetix.sdk.ui.activity.XYYXActivity");
        intent.putExtra("SHOW_TAG_FRAGMENT", title);
        intent.putExtra("ACTIVITY_SEND_DATA", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, title);
    }

    private void loginNotify(int code, JSONObject data) {
        LogUtils.d("*****登录成功**************" + data.toString());
        if (mBaseCallback != null) {
            mBaseCallback.xyLoginNotify(code, data);
        }
    }

    private void exitNotify(int code) {
        if (mBaseCallback != null) {
            mBaseCallback.xyExitGame(code);
        }
    }

    /**
     * 开启悬浮球
     */
    public void showFloatView() {
        // Only builds a ball when none exists, so repeated calls do nothing until hideFloatView
        // clears the manager.
        if (!JJUtils.isFinishing(mActivity) && mFloatballManager == null) {
            // The string "false" in the server-side setting turns the ball off entirely.
            if (ApiUrl.XY_BOL_USER_BALL.equals("false")) {
                LogUtils.d("不显示悬浮球------");
                return;// 不显示悬浮框
            }
            Drawable ballIcon = mActivity.getResources().getDrawable(JJUtils.getDrawableResId(mActivity, "xy_ic_xy_ball"));
            // The ball size and offset are 44 dp and 80 dp, converted to pixels for the current
            // screen density.
            FloatBallCfg ballCfg = new FloatBallCfg(DeviceUtils.dipToPx(mActivity.getResources(), 44), ballIcon, FloatBallCfg.Gravity.LEFT_TOP, DeviceUtils.dipToPx(mActivity.getResources(), 80));
            FloatMenuCfg menuCfg = new FloatMenuCfg(DeviceUtils.dipToPx(mActivity.getResources(), 150), DeviceUtils.dipToPx(mActivity.getResources(), 44));
            //悬浮球 所需成员全部初始化完毕
            mFloatballManager = new FloatBallManager(mActivity, ballCfg, menuCfg);
            mFloatballManager.setOnFloatBallClickListener(new FloatBallManager.OnFloatBallClickListener() {
                @Override
                public void onFloatBallClick() {
                    // A tap opens the SDK screen with tag 48; no branch in onActivityResult
                    // handles that request code.
                    showXYYXActivity(mActivity, 48, null);
                }
            });
            //显示icon
            mFloatballManager.show();
        } else {
            LogUtils.d("showFloatMenuView mMenuView != null");
        }
    }


    public void quickAccount(Activity activity) {
        if (showLogin) {
            return;
        }
        showLogin = true;
        isFixed = 1;
        showXYYXActivity(activity, 43, null);
    }

    public void showRealName(Activity activity) {
        showRealNameView("0");
    }

    /**
     * 成功登录回调给游戏
     */
    public void loginSuccessNotify(JSONObject jsonObject) {
        // The ball appears only after login, quickAccount or switchAccount, not after alignLogin.
        if (isFixed == 1) {
            showFloatView();

        }
        LogUtils.w("XYBaseImpl ----> " + jsonObject.toString());
        JSONObject uinfoData = new JSONObject();
        try {
            // If uinfo or auth_info is absent or malformed, uinfoData stays an empty object and
            // identify keeps its previous value.
            String uinfo = jsonObject.getString("uinfo");
            String auth_info = jsonObject.getString("auth_info");
            uinfoData = new JSONObject(uinfo);
            JSONObject authInfoData = new JSONObject(auth_info);
            identify = authInfoData.getInt("identify");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtils.d("XYBaseImpl-- uinfo --> " + uinfoData.toString());
        // Reset so a previous account's binding cannot carry over to this login.
        id_card = null;
        real_name = null;
        try {
            String bindInfo = uinfoData.getString("bind_info");
            // The string "[]" means no binding, so both fields stay null; an empty uinfoData also
            // ends here through the caught exception.
            if (!bindInfo.equals("[]")) {
                JSONObject bindInfoData = new JSONObject(bindInfo);
                id_card = bindInfoData.getString("idcard");
                real_name = bindInfoData.getString("real_name");
                LogUtils.d("XYBaseImpl-- bind_info --> " + bindInfoData.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ApiUrl.XY_REAL_NAME_SWITCH.equals("true")) {
            // Example: the switch is "true", bind_info is "[]" and identify is 3, so the real-name
            // screen opens with status "0"; identify 1 would skip it.
            if (TextUtils.isEmpty(id_card) && TextUtils.isEmpty(real_name)) {
                LogUtils.d("XYBaseImpl --- identify: " + identify);
                if (identify == 2 || identify == 3) {
                    showRealNameView("0");
                }
            }
        }
        if (mActivity != null) {
            getMessageNum(1);
            if (isFixed == 1) {
                // The welcome dialog shows the user name, and its switch link signals the game
                // through backswitchAccount.
                showSwitchAccountView(mActivity, uinfoData.optString("uname") + ",登录成功!", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (myDialog != null || myDialog.isShowing()) {
                            myDialog.dismiss();
                        }
                        LogUtils.d("用户在SDK登录成功的提示中点解了切换账号");
                        backswitchAccount();
                    }
                });
            }
        }
    }

    public void getMessageNum(int i) {
    }

    /**
     * Hides the ball and sends the no-argument switch notice; unlike switchAccount it does not
     * reopen the login screen.
     */
    public void backswitchAccount() {
        hideFloatView();
        LogUtils.d("*********SDK主动调用了切换账号***********");
        if (mBaseCallback != null) {
            mBaseCallback.xySwitchAccountNotify();
        }
    }

    public void switchAccount() {
        isFixed = 1;
        // The ball is removed first so the next login, which sets isFixed back to 1, can build a
        // fresh one.
        hideFloatView();

        LogUtils.d("*********调用了切换账号***********");
        if (mBaseCallback != null) {
            mBaseCallback.xySwitchAccountNotify(0);
        }
        // Reopens login with request 31, so its result goes through the normal login path;
        // showLogin is not set here.
        showXYYXActivity(mActivity, 31, null);
    }

    /**
     * 支付结果通知
     */
    public void payNotify(int code, String data) {
        if (mBaseCallback != null) {
            mBaseCallback.xyPayNotify(code, data);
        }
        LogUtils.d("********支付结果通知*********" + data);
    }

    /**
     * 打开登录界面，登录成功后不显示悬浮球和提示
     */
    public void alignLogin(Activity activity) {
        if (showLogin) {
            return;
        }
        showLogin = true;
        // With 0, loginSuccessNotify skips both the ball and the welcome dialog.
        isFixed = 0;
        showXYYXActivity(activity, 42, null);
    }

    public void hideFloatView() {
        if (mFloatballManager != null) {
            mFloatballManager.hide();
            // Cleared so showFloatView will build a new manager next time.
            mFloatballManager = null;

        }
    }

    // 实名认证
    public void showRealNameView(String auth_status) {
        showXYYXActivity(mActivity, 35, auth_status);
    }

    public void showToast(final String msg) {
        if (mActivity == null) {
            return;
        }
        // Before the toast appears, the message is also passed to the game as a login notice with
        // code 203 and a {"msg": …} payload.
        if (mBaseCallback != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("msg", msg);
                mBaseCallback.xyLoginNotify(203, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Toast toast = new Toast(mActivity.getApplicationContext());
        View toastView = View.inflate(mActivity, JJUtils.getLayoutResId(mActivity, "xy_view_toast"), null);
        TextView txt = toastView.findViewById(JJUtils.getIDResId(mActivity, "xy_toast_txt"));
        toast.setView(toastView);
        // From API 24 the mode-taking fromHtml is used; older devices get the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txt.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
        } else {
            txt.setText(Html.fromHtml(msg));
        }
        // Shown near the top of the screen, 100 px down, horizontally centred.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public void showSwitchAccountView(final Activity activity, String msg, View.OnClickListener listener) {
        // One Dialog is reused across calls while the activity passed stays the same.
        if (myDialog == null || myDialog.getOwnerActivity() != activity) {
            myDialog = new Dialog(activity);
        }
        View acStatusView = View.inflate(activity, JJUtils.getLayoutResId(activity, "xy_view_accountview"), null);// 加载自定义的xml文件
        TextView txt = acStatusView.findViewById(JJUtils.getIDResId(activity, "xy_view_text"));
        TextView txtQh = acStatusView.findViewById(JJUtils.getIDResId(activity, "xy_view_tv_qh"));
        txtQh.setText("切换用户");
        txt.setText(msg);
        txtQh.setOnClickListener(listener);
        myDialog.setContentView(acStatusView);
        //获取窗体
        Window dialogWindow = myDialog.getWindow();
        dialogWindow.setGravity(Gravity.TOP);
        dialogWindow.setBackgroundDrawableResource(JJUtils.getColorResId(activity, "xy_color_transparent"));

        // The second gravity, TOP | CENTER, is the one in effect when the dialog shows.
        dialogWindow = myDialog.getWindow();
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER);//对话框在屏幕顶部居中
        //获取对话框的属性集
        WindowManager.LayoutParams p = dialogWindow.getAttributes();

        MenuUtil.hideBottomUIMenu(activity, p); //隐藏虚拟按键

        p.width = WindowManager.LayoutParams.MATCH_PARENT;//设置属性
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        p.x = -1;
        p.y = 100;//距离顶部100(单位px)
        dialogWindow.setAttributes(p);
        // Called after setAttributes, so the window ends up sized to its content and the
        // MATCH_PARENT values do not hold.
        dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        myDialog.show();

        // A Handler built with no arguments binds to the calling thread's Looper, so this must run
        // on a thread that has one, such as the UI thread.
        Handler handler = new Handler();
        //3 秒关闭dialog
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismisses whatever dialog myDialog holds when the 3000 ms delay ends.
                myDialog.dismiss();
            }
        }, 3000);
    }


}
