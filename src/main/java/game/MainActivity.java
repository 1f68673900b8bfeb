/*
 * Hosts the game: it sets up a full-screen window, starts the SDK, and once the SDK has loaded it
 * resolves the game URLs and starts the GameCore engine. onCreate shows the splash and asks for
 * notch info; that callback records the tallest notch height and calls startSdk, and the SDK
 * answers through onSdkEvent because this activity is its listener. A successful "sdk_load" runs
 * startActivity, which reads channel-specific URLs from manifest meta-data and, from a worker
 * thread, posts evt_initEngine to a main-looper handler that calls initEngine. initEngine starts
 * the engine and sets isLoad, which the pause, resume, stop and destroy callbacks pass on. Other
 * SDK events become calls into the game's script.
 */
package game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jallabex.base.SdkListener;
import com.jallabex.notchlib.INotchScreen;
import com.jallabex.notchlib.NotchScreenManager;
import com.jallabex.pjj.R;
import com.jallabex.sdk.Sdk;

import engine.GameCore;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SdkListener {

    /**
     * The what code of the only message mHandler handles; it leads to initEngine.
     */
    static final int evt_initEngine = 1001;
    private String versionName;
    /**
     * False until initEngine has started the engine; the lifecycle callbacks pass it to GameCore
     * and the Sdk.
     */
    boolean isLoad = false;

    /**
     * Height of the tallest notch rectangle, or 0 when the screen reports no notch. It is filled
     * in before startSdk runs, so it is already set by the time initEngine hands it to the engine.
     */
    public int notchHeight = 0;
    /**
     * Passed unchanged to SplashDialog.showSplashDialog.
     */
    public int fullScreen = 1;
    /**
     * When true, startActivity takes the checkServerUrl meta-data entries instead of the plain url
     * entries; nothing in this class changes it from false.
     */
    public boolean checkServer = false;

    // 游戏正式地址
    private String mGameUrl = "";
    // 旧游戏地址
    private String mOldGameUrl = "";
    //游戏版本地址
    private String mVersionUrl = "";


    /**
     * Lets the window draw behind the system bars and hides them, with swiping showing them only
     * transiently. The insets listener repeats the same steps on every insets dispatch, so the
     * bars are hidden again whenever they come back. It returns the insets unchanged so that views
     * still receive them.
     */
    private void hideUi() {

        //隐藏小白条（也就是底部虚拟按键栏）
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            // 隐藏导航栏，即小白条
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            // 设置底部导航栏的手势交互
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        //点击游戏中任意位置，消失提示（小白条）
//        WindowInsetsCompat.Type.systemBars() 包含顶部状态栏（隐藏状态栏） 底部导航栏（隐藏小白条）;
//        WindowInsetsCompat.Type.navigationBars() 包含底部导航栏（隐藏小白条）
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat windowInsetsController2 = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            if (windowInsetsController2 != null) {
                // 隐藏导航栏，即小白条
                windowInsetsController2.hide(WindowInsetsCompat.Type.systemBars());
                // 设置底部导航栏的手势交互
                windowInsetsController2.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return insets;
        });
    }


    /**
     * Bound to the main looper, so initEngine runs on the UI thread even when the message is sent
     * from a worker thread, as startActivity and versionFailDialog do.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case evt_initEngine:
                    // 初始化引擎
                    initEngine();
                    break;
            }
        }
    };

    /**
     * 发送引擎初始化消息
     */
    private void checkApkUpdate() {
        // Only posts evt_initEngine; no update check happens here.
        mHandler.sendEmptyMessage(evt_initEngine);
    }

    /**
     * Despite its name it starts no activity: it resolves mGameUrl, mOldGameUrl and mVersionUrl,
     * then triggers engine start. game_flag is 16 unless the channel is "98", which gives 4.
     * old_game_flag is mapped per channel and defaults to 16. For channel "14" the keys read are
     * "game16.url" and "game5.url"; for an unlisted channel both are "game16.url".
     */
    private void startActivity() {
        String channel = Sdk.getInstance().getChannel();
        String url = "";
        String oldurl = "";
        String game_flagServerUrl = "";
        String oldGame_flagServerUrl = "";
        int game_flag = 16;
        int old_game_flag = 16;

        // Channel "0" terminates the whole process at once.
        if (channel.equals("0")) {
            //所有渠道都无效 ,提示不支持该渠道
            UtilLog.sentry("laya", "unsupport qudao");
            System.exit(0);
        }
        switch (channel) {
            case "10":
            case "83":
            case "97":
                old_game_flag = 11;
                break;
            case "14":
                old_game_flag = 5;
                break;
            case "32":
                old_game_flag = 6;
                break;
            case "33":
            case "55":
            case "63":
            case "65":
            case "111":
            case "116":
                old_game_flag = 12;
                break;
            case "46":
                old_game_flag = 15;
                break;
            case "57":
                old_game_flag = 7;
                break;
            case "58":
                old_game_flag = 9;
                break;
            case "59":
                old_game_flag = 8;
                break;
            case "62":
                old_game_flag = 10;
                break;
            case "98":
                game_flag = 4;
                old_game_flag = 4;
                break;
        }
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // Meta-data keys are built from the flag, e.g. flag 16 gives "game16.checkServerUrl"
            // and "game16.url"; a missing key reads as null.
            game_flagServerUrl = appInfo.metaData.getString("game" + game_flag + ".checkServerUrl");
            url = appInfo.metaData.getString("game" + game_flag + ".url");
        } catch (PackageManager.NameNotFoundException e) {
            UtilLog.sentry("laya", "initEngine error1 " + e.getMessage());
            e.printStackTrace();
        }
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            oldGame_flagServerUrl = appInfo.metaData.getString("game" + old_game_flag + ".checkServerUrl");
            oldurl = appInfo.metaData.getString("game" + old_game_flag + ".url");
        } catch (PackageManager.NameNotFoundException e) {
            UtilLog.sentry("laya", "initEngine error1 " + e.getMessage());
            e.printStackTrace();
        }
        if (checkServer) {
            mGameUrl = game_flagServerUrl;
        } else {
            mGameUrl = url;
        }
        // The version URL is always the plain url entry, whatever checkServer says.
        mVersionUrl = url;
        // The old game URL is assigned only when the plain old url entry is non-empty, even when
        // the check-server entry is the one used; otherwise mOldGameUrl keeps its initial value.
        if (oldurl != null && oldurl.length() > 0) {
            if (checkServer) {
                mOldGameUrl = oldGame_flagServerUrl;
            } else {
                mOldGameUrl = oldurl;
            }
        }
        // The worker thread only posts a message; the engine itself starts on the main thread
        // through mHandler.
        new Thread() {
            @Override
            public void run() {
                checkApkUpdate();
            }
        }.start();
    }

    /**
     * GameCore.init runs before its getData() result is handed to initSdk, and the SDK's answer
     * arrives in onSdkEvent because this activity is passed as the listener.
     */
    private void startSdk() {
        GameCore.getInstance().init(this);
        // 初始化SDK
        Sdk.getInstance().initSdk(this, this, GameCore.getInstance().getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Sdk.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of anything that adds views.
        getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideUi();


        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            UtilLog.sentry("laya", "onCreate error1 " + e.getMessage());
            e.printStackTrace();

        }
        // 设置当前engine
        GameCore.setEngine(this);
        // 设置JS需要用到UI
        GameCore.getInstance().initUI(this);

        NotchScreenManager.getInstance().setDisplayInNotch(this);

        // The splash appears before the notch query and the SDK start; JSBridge.hideSplash is what
        // hides it.
        SplashDialog.showSplashDialog(this, fullScreen, false);


        MainActivity activity = this;
        // The SDK is started only from this callback, so notchHeight is settled first. With notch
        // rects 80 and 96 high it ends at 96, and with no notch it stays 0.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.INotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                UtilLog.d("laya", "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int height = rect.height();
                        if (height > activity.notchHeight) {
                            activity.notchHeight = height;
                        }
                        UtilLog.d("laya", "notch screen Rect =  " + rect.toShortString());
                    }
                }
                startSdk();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 释放引擎资源
        GameCore.getInstance().onDestroy(isLoad);
        Sdk.getInstance().onActivityDestroy(isLoad);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are handed to the Sdk and consumed, so the default back handling that
        // finishes the activity never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Sdk.getInstance().onKeyBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Sdk.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        GameCore.getInstance().onPause(isLoad);
        Sdk.getInstance().onPause(isLoad);
        super.onPause();

    }

    // 版本检测
    private void versionDialog(String apkUrl) {
        // If updateApk returns true the same dialog is shown again, so it keeps reappearing until
        // updateApk returns false.
        runOnUiThread(() -> CustomAlertDialog.showAlertDialog(MainActivity.this, getString(R.string.alert_dialog_version), getString(R.string.dialog_btn_confirm_text_version), (dialog, which) -> {
            if (Sdk.getInstance().updateApk(apkUrl)) {
                versionDialog(apkUrl);
            }
        }));
    }

    private void versionFailDialog() {
        // The confirm button posts evt_initEngine again from a new thread, which restarts engine
        // setup.
        runOnUiThread(() -> CustomAlertDialog.showAlertDialog(MainActivity.this, getString(R.string.alert_dialog_info), getString(R.string.dialog_btn_confirm_text), (dialog, which) -> new Thread() {
            @Override
            public void run() {
                // 点击后继续检查更新
                checkApkUpdate();
            }
        }.start()));
    }

    /**
     * Runs on the main thread through mHandler. Manifest meta-data supplies sdkFlag and two ints,
     * and a missing int reads as 0. isLoad becomes true only after startEngine returns, and the
     * Sdk is told after that.
     */
    public void initEngine() {
        String sdkFlag = "";
        int packageflag = 0;
        int clientType = 0;
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            sdkFlag = appInfo.metaData.getString("game.sdkFlag");
            packageflag = appInfo.metaData.getInt("game.packageflag");
            clientType  = appInfo.metaData.getInt("game.clientType");
        } catch (PackageManager.NameNotFoundException e) {
            UtilLog.sentry("laya", "initEngine error1 " + e.getMessage());
            e.printStackTrace();
        }
        // Index 0 holds packageflag and index 1 holds clientType.
        int[] data = new int[] {packageflag, clientType};
        // 开启引擎
        GameCore.getInstance().startEngine(mGameUrl, mOldGameUrl, sdkFlag, notchHeight, data);
        isLoad = true;
        // engine load finish
        Sdk.getInstance().engineLoaded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Sdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        Sdk.getInstance().onRestart();
        super.onRestart();

    }

    @Override
    protected void onResume() {
        GameCore.getInstance().onResume(isLoad);
        Sdk.getInstance().onResume(isLoad);
        super.onResume();

    }

    @Override
    protected void onStart() {
        Sdk.getInstance().onStart();
        super.onStart();

    }

    @Override
    protected void onStop() {
        // Unlike the pause and resume calls, the Sdk's stop call gets no isLoad.
        GameCore.getInstance().onStop(isLoad);
        Sdk.getInstance().onStop();
        super.onStop();
    }

    @Override
    public void runViewJS(String js) {
        GameCore.getInstance().runJS(js);
    }

    @Override
    public void onSdkEvent(String event, Boolean result, String params) {
        UtilLog.d("laya", "onSdkEvent: " + event);
        switch (event) {
            // If loading fails, the dialog's button calls initSdk again with the same arguments as
            // startSdk.
            case "sdk_load":
                if (result) {
                    GameCore.getInstance().sdkLoad = true;
                    startActivity();
                } else {
                    CustomAlertDialog.showAlertDialog(this, getString(R.string.sdk_load_error), getString(R.string.dialog_btn_confirm_text), (dialog, which) -> Sdk.getInstance().initSdk(MainActivity.this, MainActivity.this, GameCore.getInstance().getData()));
                }
                break;
            case "login":
                UtilLog.d("laya", "onSdkEventlogin: " + result);
                if (result) {
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Login", params);
                } else {
                    // A failed login is sent to script as {"code":-100} when params is "closeauto"
                    // and as {"code":-1} otherwise; a successful one passes params through
                    // unchanged.
                    JSONObject obj = new JSONObject();
                    try {
                        if (params.equals("closeauto")) {
                            obj.put("code", -100);
                        } else {
                            obj.put("code", -1);
                        }
                        GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Login", obj.toString());
                    } catch (JSONException e) {
                        UtilLog.sentry("laya", "onSdkEvent error1 " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
            case "logout":
                // 退出登录
                JSONObject obj = new JSONObject();
                try {
                    obj.put("code", 0);
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Logout", obj.toString());
                } catch (JSONException e) {
                    UtilLog.sentry("laya", "onSdkEvent error1 " + e.getMessage());
                    e.printStackTrace();
                }
                break;
            case "pay":
                // 充值
                if (result) {
                    // The payment result reaches script only as the strings "success" or "fail".
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_CZ", "success");
                } else {
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_CZ", "fail");
                }
                break;
            case "real_name":
                // 论坛
                GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_enterBBS", params);
                break;
            case "exit":
                // 退出
                GameCore.getInstance().runJS("if(typeof(app)!='undefined'&&typeof(app.sdk)!='undefined'&&typeof(app.sdk.sdkMessage)!='undefined') app.sdk.sdkMessage('onAppClose')");
                GameCore.getInstance().exitGame();
                break;
            case "ad":

                if (result) {
                    // 授权
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_authorize", "{\"result\":" + JSONObject.quote(String.valueOf(params)) + "}");
                } else {
                    GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_authorize", "{\"error\":" + JSONObject.quote(String.valueOf(params)) + "}");
                }
                break;
            case "evt":
                // 发送evt给js，转义后放入单引号字符串
                String escaped = String.valueOf(params).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                GameCore.getInstance().runJS("if(typeof(app)!='undefined'&&typeof(app.sdk)!='undefined'&&typeof(app.sdk.sdkMessage)!='undefined') app.sdk.sdkMessage('" + escaped + "')");
                break;
        }
    }
}
