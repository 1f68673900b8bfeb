/*
 * Static helpers that turn form data from the SDK screens into HttpManager requests. Each builds a
 * new HttpManager on the given Context and hands the caller's OpenCallBack straight through, so
 * the response reaches that callback. Fields are read from the JSONObject with optString, and
 * password fields pass through JJUtils.getMD5 before they are sent. Calls that need an active
 * session take access_token from XYData.getAccountUserinfo. When that returns null, they report
 * code 203 to onFail without sending anything. jointURL builds a query string on its own, apart
 * from the requests.
 */
package com.zalbetix.sdk.api.network;

import android.content.Context;
import android.net.Uri;

import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.http.api.HttpManager;
import com.xy.group.http.client.OpenCallBack;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    public static void postLogin(Context context, JSONObject jsonObject, OpenCallBack openCallBack) {
        String userName = jsonObject.optString("user_name");
        // Only the password goes through getMD5; the user name is sent as entered, and the
        // trailing true is passed to loginReauest unchanged.
        String password = JJUtils.getMD5(jsonObject.optString("user_password"));
        new HttpManager(context).loginReauest(userName, password, openCallBack, true);
    }

    public static void postPhoneLogin(Context context, JSONObject jsonObject, OpenCallBack openCallBack) {
        String isLogin = jsonObject.optString("is_login");
        String mobile = jsonObject.optString("mobile");
        String verifyCode = jsonObject.optString("verify_code");
        new HttpManager(context).phoneLoginRequest(isLogin, mobile, verifyCode, openCallBack);
    }

    public static void postPhoneQuick(Context context, JSONObject jsonObject, OpenCallBack openCallBack) {
        String mobile = jsonObject.optString("mobile");
        String accessToken = jsonObject.optString("access_token");
        new HttpManager(context).phoneQuickLogin(mobile, accessToken, openCallBack);
    }

    public static void postMessageCode(Context context, String mobile, String sendType, OpenCallBack openCallBack) {
        new HttpManager(context).getMessageCode(mobile, sendType, openCallBack);
    }

    public static void postPhoneNumberRegister(Context context, JSONObject jsonObject, OpenCallBack openCallBack) {
        String userPhone = jsonObject.optString("mobile");
        LogUtils.d("userPhone: " + userPhone);
        new HttpManager(context).postPhoneNumberRegister(userPhone, openCallBack);
    }

    public static void postFindLoginPwd(Context context, JSONObject jsonObject, OpenCallBack openCallBack) {
        String userName = jsonObject.optString("user_name");
        new HttpManager(context).findLoginPwd(userName, openCallBack);
    }

    public static void postFindLoginPwdCommit(Context context, JSONObject jsonObject, OpenCallBack openCallBack) {
        String username = jsonObject.optString("user_name");
        String isLogin = jsonObject.optString("is_login");
        String mobile = jsonObject.optString("mobile");
        String verifyCode = jsonObject.optString("verify_code");
        // The new password goes through getMD5 just as in postLogin, so login and password change
        // send it in the same form.
        String newUserPassword = JJUtils.getMD5(jsonObject.optString("new_user_password"));
        new HttpManager(context).changeLoginPwd(username, isLogin, mobile, verifyCode, newUserPassword, openCallBack);
    }

    public static void postMessageCodePwd(Context context, String userName, String mobile, String sendType, OpenCallBack openCallBack) {
        new HttpManager(context).getMessageCodePwd(userName, mobile, sendType, openCallBack);
    }

    public static void postAccountPhoneNumber(Context context, String mobile, String verifyCode, OpenCallBack openCallBack) {
        // Session check: without cached account info there is no access_token. The callback then
        // gets 203 with a message asking the user to log in again, and no request is made.
        JSONObject jsonObject = XYData.getAccountUserinfo();
        if (jsonObject == null) {
            openCallBack.onFail(203, "登录状态已失效，请重新登录");
            return;
        }
        String accessToken = jsonObject.optString("access_token");
        new HttpManager(context).bindPhoneReauest(accessToken, mobile, verifyCode, openCallBack);
    }

    public static void postRealNameAuth(Context context, String certName, String certNo, OpenCallBack openCallBack) {
        JSONObject accountUserinfo = XYData.getAccountUserinfo();
        if (accountUserinfo == null) {
            openCallBack.onFail(203, "登录状态已失效，请重新登录");
            return;
        }
        String accessToken = accountUserinfo.optString("access_token");
        new HttpManager(context).postRealNameAuth(accessToken, certName, certNo, openCallBack);
    }

    /**
     * Differs from postFindLoginPwdCommit in also needing the session's access_token, so it fails
     * with 203 when no account info is cached.
     */
    public static void postResetLoginPwdCommit(Context context, JSONObject jsonObject, OpenCallBack openCallBack) {
        JSONObject accountUserinfo = XYData.getAccountUserinfo();
        if (accountUserinfo == null) {
            openCallBack.onFail(203, "登录状态已失效，请重新登录");
            return;
        }
        String accessToken = accountUserinfo.optString("access_token");
        String username = jsonObject.optString("user_name");
        String isLogin = jsonObject.optString("is_login");
        String mobile = jsonObject.optString("mobile");
        String verifyCode = jsonObject.optString("verify_code");
        String newUserPassword = JJUtils.getMD5(jsonObject.optString("new_user_password"));
        new HttpManager(context).ResetLoginPwd(username, isLogin, mobile, verifyCode, newUserPassword, accessToken, openCallBack);
    }

    /**
     * Appends key=value& for each key in the order params.keys() yields them, encoding values with
     * Uri.encode but not keys, then drops the last character. Example: basePath "/p" with params
     * {"a":"1","b":"x y"} builds "/p?a=1&b=x%20y&" and returns "/p?a=1&b=x%20y". With no keys, the
     * dropped character is the "?", so the base path comes back unchanged.
     */
    public static String jointURL(String basePath, JSONObject params) {
        StringBuffer data = new StringBuffer();
        data.append(basePath);
        data.append("?");
        Iterator<String> itr = params.keys();    // 获取所有key集合

        while (itr.hasNext()) {
            String key = itr.next();
            try {
                data.append(key);
                data.append("=");
                data.append(Uri.encode(params.getString(key)));
                data.append("&");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data.toString().substring(0, data.toString().length() - 1);
    }

    /**
     * Silent sign-in takes no form data; the true flag is passed through as-is.
     */
    public static void postAlignLogin(Context context, OpenCallBack openCallBack) {
        new HttpManager(context).silentSignInReauest(openCallBack, true);
    }
}
