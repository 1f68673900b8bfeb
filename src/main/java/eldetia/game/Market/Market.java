/*
 * Bridges named calls from the script side into native actions. callFunc parses a JSON array of
 * arguments and dispatches by name. Some targets pass the raw string to the Sdk singleton (pay,
 * report, logout, real-name check). Others parse it as a JSON object to drive GameCore (login,
 * clipboard, restart, exit, store page, debug) or to show or preload ads through Sdk. The class
 * holds no state of its own, and JSON errors are logged with UtilLog.sentry and swallowed; only a
 * failed login parse sends a reply back through callBackToJS.
 */
package eldetia.game.Market;

import android.content.Context;
import android.content.Intent;

import com.jallabex.sdk.Sdk;

import engine.GameCore;

import game.UtilLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Market {
    /**
     * 登录界面初始化处理
     */
    public static void LP_Init(final Context appActivity) {
    }

    /**
     * 用户登录
     *
     * @param params 含 auto 字段时为自动登录
     */
    public static void LP_Login(String params) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(params);
            // Only the presence of "auto" matters, not its value, so {"auto":false} still takes
            // the automatic login path.
            if (obj.has("auto")) {
                UtilLog.d("laya", "==============sdk auto login ");
                GameCore.getInstance().gameLogin(true);
            } else {
                // Any other valid JSON object, including "{}", gets a manual login.
                GameCore.getInstance().gameLogin(false);
            }
        } catch (JSONException e1) {
            UtilLog.sentry("laya", "LP_Login error2 " + e1);
            e1.printStackTrace();
            // The reply {"code":-1} goes back under this class's qualified name and "LP_Login" so
            // the caller can match the failure to its request.
            JSONObject reply = new JSONObject();
            try {
                reply.put("code", -1);
                GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Login", reply.toString());
            } catch (JSONException e2) {
                UtilLog.sentry("laya", "LP_Login error3 " + e2);
                e2.printStackTrace();
            }
        }
    }

    /**
     * 充值
     */
    public static void LP_CZ(String params) {
        // The string is not parsed here; its format is whatever Sdk.pay expects.
        Sdk.getInstance().pay(params);
    }

    /**
     * 提交数据
     */
    public static void LP_buyProps(String params) {
        // Despite the method name, this only forwards the string to Sdk.report; no purchase call
        // is made.
        Sdk.getInstance().report(params);
    }

    /**
     * 登出
     */
    public static void LP_Logout(String params) {
        Sdk.getInstance().logout(params);
    }

    public static void LP_onCreate(Context context) {
    }

    public static void LP_onStop(Context context) {
    }

    public static void LP_onResume(Context context) {
    }

    public static void LP_onRestart(Context context) {
    }

    public static void LP_OnDestroy() {
    }

    public static void LP_onPause(String params) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onNewIntent(Intent intent) {
    }

    /**
     * 退出
     */
    public static Boolean LP_onExit(String params) {
        // Returns null rather than true or false.
        return null;
    }

    /**
     * 设置充值信息
     */
    public static void LP_setCZInfo(String params) {
    }

    /**
     * 切换用户
     */
    public static void LP_SwitchUser(String params) {
    }

    /**
     * 进入平台
     */
    public static void LP_EnterPlatform(String params) {
    }

    /**
     * 离开平台
     */
    public static void LP_LeavePlatform(String params) {
    }

    /**
     * 刷新令牌
     */
    public static void LP_RefreshToken(String params) {
    }

    /**
     * 获取游戏好友
     */
    public static void LP_getGameFriends(String params) {
    }

    /**
     * 设置
     */
    public static void LP_setMarketValue(String key, String value) {
    }

    /**
     * 获取
     */
    public static String LP_getMarketValue(String key) {
        // Returns null for every key, and LP_setMarketValue stores nothing, so no value
        // round-trips.
        return null;
    }

    /**
     * 游戏事件
     */
    public static void LP_onGameEvent(String params) {
    }

    /**
     * 分享
     */
    public static void LP_enterShareAndFeed(String params) {
    }

    /**
     * 获取用户信息
     */
    public static void LP_getUserInfo(String params) {
    }

    /**
     * 邀请
     */
    public static void LP_enterInvite(String params) {
    }

    /**
     * 账号管理
     */
    public static void LP_enterAccountMgr(String params) {
    }

    /**
     * 实名认证
     */
    public static void LP_enterBBS(String params) {
        // params is ignored; callFunc passes "".
        Sdk.getInstance().realNameRegister();
    }

    /**
     * 能否发送至桌面
     */
    public static int LP_canSendToDesktop(String params) {
        // Always 0, whatever params holds.
        return 0;
    }

    /**
     * 跳转反馈页面
     */
    public static void LP_enterFeedback(String params) {
    }

    /**
     * 主题圈子
     */
    public static void LP_openTopicCircle(String params) {
    }

    /**
     * 登录类型
     */
    public static void LP_getAvailableLoginType(String params) {
    }

    /**
     * 发送至桌面
     */
    public static void LP_sendToDesktop(String params) {
    }

    /**
     * params must be a JSON array string. Each handled name except LP_enterBBS uses only element 0
     * and returns silently on an empty array. Unknown names do nothing. For example, name "LP_CZ"
     * with params ["abc"] calls LP_CZ("abc").
     */
    public static void callFunc(String name, String params) {
        try {
            JSONArray jsonArray = new JSONArray(params);
            int len = jsonArray.length();
            switch (name) {
                case "LP_Login":
                    if (len < 1) {
                        return;
                    }
                    LP_Login(jsonArray.getString(0));
                    break;
                case "LP_Logout":
                    if (len < 1) {
                        return;
                    }
                    LP_Logout(jsonArray.getString(0));
                    break;
                case "LP_enterBBS":
                    // No length check, because LP_enterBBS takes no argument from the array.
                    LP_enterBBS("");
                    break;
                //充值
                case "LP_CZ":
                    if (len < 1) {
                        return;
                    }
                    LP_CZ(jsonArray.getString(0));
                    break;
                case "LP_buyProps":
                    if (len < 1) {
                        return;
                    }
                    LP_buyProps(jsonArray.getString(0));
                    break;
                case "LP_sendMessageToPlatform":
                    if (len < 1) {
                        return;
                    }
                    // Element 0 is itself a JSON object string and is parsed a second time inside
                    // LP_sendMessageToPlatform.
                    LP_sendMessageToPlatform(jsonArray.getString(0));
                    break;
                case "LP_authorize":
                    if (len < 1) {
                        return;
                    }
                    LP_authorize(jsonArray.getString(0));
                    break;
            }
        } catch (JSONException e) {
            UtilLog.sentry("laya", "Market callFunc error1 " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void LP_sendMessageToPlatform(String message) {
        UtilLog.d("laya", "==============sdk LP_sendMessageToPlatform " + message);
        try {
            JSONObject initObj = new JSONObject(message);
            // A message without "method" throws here and is only logged.
            String method = initObj.getString("method");
            // Unrecognised method values fall through and do nothing.
            switch (method) {
                case "clip":
                    // "clip" also needs a "str" field; if it is absent, the exception is logged
                    // and the clipboard is left unchanged.
                    GameCore.getInstance().setClip(initObj.getString("str"));
                    break;
                case "restartApp":
                    GameCore.getInstance().restartApp();
                    break;
                case "closeApp":
                    GameCore.getInstance().exitGame();
                    break;
                case "goToGooglePlay":
                    GameCore.getInstance().goToGooglePlay();
                    break;
                case "debug":
                    // The flag can only be switched on from here.
                    GameCore.getInstance().setDebug(true);
                    break;
            }
        } catch (JSONException e) {
            UtilLog.sentry("laya", "LP_sendMessageToPlatform error1 " + e.toString());
            e.printStackTrace();
            return;
        }
    }

    public static void LP_authorize(String message) {
        UtilLog.d("laya", "==============sdk LP_authorize " + message);
        try {
            JSONObject initObj = new JSONObject(message);
            boolean hasAd = initObj.has("ad");
            boolean hasUid = initObj.has("uid");
            // "method" is read before the ad/uid check, so an object without it throws and is
            // logged even when ad or uid is also missing.
            String method = initObj.getString("method");
            // Both "ad" and "uid" are required; if either is missing, nothing happens and nothing
            // is logged.
            if (!(hasAd && hasUid)) {
                return;
            }
            String ad = initObj.getString("ad");
            // uid must convert to an int; a value such as "abc" throws and ends in the catch.
            int uid = initObj.getInt("uid");
            // The two Sdk calls take the same data in different orders: showAd(flag, ad, uid) and
            // loadAd(ad, uid, flag). Any other method value is ignored.
            if (method.equals("showAd")) {
                Sdk.getInstance().showAd(true, ad, uid);
            } else if (method.equals("preloadAd")) {
                Sdk.getInstance().loadAd(ad, uid, true);
            }
        } catch (JSONException e1) {
            UtilLog.sentry("laya", "LP_authorize error1 " + e1.toString());
            e1.printStackTrace();
        }
    }
}
