/*
 * Builds form parameter maps for the account, SMS, role and order endpoints, and sends them as
 * POSTs to the base URL from XYgame_sys.json. post adds the common fields (appid, cchid, mdid,
 * device_id, tm) and then the sign, preferring the ids init stored and falling back to those from
 * the sys file. send builds the form, enqueues it on a shared OkHttp client and moves every
 * outcome onto the main thread. Callers supply only the endpoint's own fields and an OpenCallBack,
 * which is called once per request.
 */
package com.xy.group.http.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jallabex.DeviceUuidFactory;
import com.xy.group.http.client.OpenCallBack;
import com.xy.group.util.LogUtils;
import com.xy.group.util.SDKUtils;
import com.xy.group.xysdk.model.init.InitParams;
import com.xy.group.xysdk.model.init.SDKDataConfig;
import com.zalbetix.sdk.api.network.XYData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the SDK's account/payment server (protocol: form POST, signed with httpUtils.getKey,
 * JSON answer {"code","msg","data"}). Every parsed answer goes to onSuccess, transport trouble to
 * onFail; both on the main thread.
 */
public class HttpManager {
    /**
     * One client for all instances shares OkHttp's connection and thread pools; connects give up
     * after 10 s and reads after 15 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    /** settings of XYgame_sys.json: base url and the ids used until init has stored its own */
    private static InitParams sysConfig;

    private final Context mContext;

    public HttpManager(Context context) {
        mContext = context.getApplicationContext();
        // The sys file is read once per process, under the class lock, so two first constructions
        // don't both read it. If it cannot be turned into an InitParams, an empty one is used, so
        // that later getter calls on sysConfig always have an object.
        synchronized (HttpManager.class) {
            if (sysConfig == null) {
                sysConfig = InitParams.inflactBean(mContext, SDKUtils.readMap(mContext, "XYgame_sys.json"));
                if (sysConfig == null) {
                    sysConfig = new InitParams();
                }
            }
        }
    }

    public void initReauest(InitParams initParams, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("android_id", SDKDataConfig.getAndroidId(mContext));
        p.put("imei", SDKDataConfig.getDeviceIMEI(mContext));
        p.put("mac", SDKDataConfig.getDeviceMac(mContext));
        // appid is sent only when the given params carry one; otherwise post fills it from the
        // stored or sys values.
        if (!TextUtils.isEmpty(initParams.getAppid())) {
            p.put("appid", initParams.getAppid());
        }
        post("/sdk/init", p, callBack);
    }

    public void loginReauest(String userName, String password, OpenCallBack callBack, boolean isLogin) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user_name", userName);
        p.put("user_password", password);
        p.put("is_login", isLogin ? "1" : "0");
        post("/user/login", p, callBack);
    }

    /** 本机一键登录: the account bound to this device id */
    public void silentSignInReauest(OpenCallBack callBack, boolean isLogin) {
        HashMap<String, String> p = new HashMap<>();
        p.put("is_login", isLogin ? "1" : "0");
        post("/user/silent_login", p, callBack);
    }

    public void phoneLoginRequest(String isLogin, String mobile, String verifyCode, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("is_login", isLogin);
        p.put("mobile", mobile);
        p.put("verify_code", verifyCode);
        post("/user/phone_login", p, callBack);
    }

    public void phoneQuickLogin(String mobile, String accessToken, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("mobile", mobile);
        p.put("access_token", accessToken);
        post("/user/phone_quick", p, callBack);
    }

    /** SMS code to a mobile; sendType "7" phone login/register, "5" bind phone */
    public void getMessageCode(String mobile, String sendType, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("mobile", mobile);
        p.put("send_type", sendType);
        // loginToken gives an empty token when no account user info is stored.
        p.put("access_token", loginToken());
        post("/sms/send", p, callBack);
    }

    /** SMS code for an account's bound mobile; sendType "3" find password, "4" change password */
    public void getMessageCodePwd(String userName, String mobile, String sendType, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user_name", userName);
        p.put("mobile", mobile);
        p.put("send_type", sendType);
        post("/sms/send", p, callBack);
    }

    public void postPhoneNumberRegister(String mobile, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("mobile", mobile);
        post("/user/check_mobile", p, callBack);
    }

    public void findLoginPwd(String userName, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user_name", userName);
        post("/user/find_pwd", p, callBack);
    }

    /** 找回密码 commit (not logged in) */
    public void changeLoginPwd(String userName, String isLogin, String mobile, String verifyCode,
                               String newPassword, OpenCallBack callBack) {
        post("/user/find_pwd_commit", pwdParams(userName, isLogin, mobile, verifyCode, newPassword), callBack);
    }

    /** 修改密码 of the logged-in user */
    public void ResetLoginPwd(String userName, String isLogin, String mobile, String verifyCode,
                              String newPassword, String accessToken, OpenCallBack callBack) {
        HashMap<String, String> p = pwdParams(userName, isLogin, mobile, verifyCode, newPassword);
        p.put("access_token", accessToken);
        post("/user/change_pwd", p, callBack);
    }

    public void bindPhoneReauest(String accessToken, String mobile, String verifyCode, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("access_token", accessToken);
        p.put("mobile", mobile);
        p.put("verify_code", verifyCode);
        post("/user/bind_phone", p, callBack);
    }

    public void postRealNameAuth(String accessToken, String realName, String idCard, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("access_token", accessToken);
        p.put("real_name", realName);
        p.put("idcard", idCard);
        post("/user/real_name", p, callBack);
    }

    public void roleReportRequest(HashMap<String, String> params, OpenCallBack callBack) {
        // Copies the caller's map, so the added fields never leak back into it; a token the caller
        // passes in wins over the stored one.
        HashMap<String, String> p = new HashMap<>(params);
        if (TextUtils.isEmpty(p.get("access_token"))) {
            p.put("access_token", loginToken());
        }
        post("/role/report", p, callBack);
    }

    /** The order map comes signed from PayDialog and is sent as it is. */
    public void orderPayRequest(HashMap<String, String> params, OpenCallBack callBack) {
        // send is called directly, so no common fields, tm or new sign are added; the server
        // receives exactly this map's non-null entries.
        send("/order/pay", params, callBack);
    }

    public void queryOrderRequest(String orderId, OpenCallBack callBack) {
        HashMap<String, String> p = new HashMap<>();
        p.put("m_order_no", orderId);
        p.put("access_token", loginToken());
        post("/order/query", p, callBack);
    }

    private static HashMap<String, String> pwdParams(String userName, String isLogin, String mobile,
                                                     String verifyCode, String newPassword) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user_name", userName);
        p.put("is_login", isLogin);
        p.put("mobile", mobile);
        p.put("verify_code", verifyCode);
        p.put("new_user_password", newPassword);
        return p;
    }

    private static String loginToken() {
        // Reads the token from the stored account user info; missing info or a missing token gives
        // an empty string.
        JSONObject user = XYData.getAccountUserinfo();
        return user == null ? "" : user.optString("access_token");
    }

    private static String stored(String value, String fallback) {
        // Null and the empty string both select the fallback; for example, if getAppID returns an
        // empty value, the sys file's appid is used.
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /** Adds the common parameters and the signature, then sends. */
    private void post(String path, HashMap<String, String> p, OpenCallBack callBack) {
        // An appid already in p, such as one from initReauest, is kept; cchid and mdid are always
        // overwritten.
        if (!p.containsKey("appid")) {
            p.put("appid", stored(SDKDataConfig.getAppID(mContext), sysConfig.getAppid()));
        }
        p.put("cchid", stored(SDKDataConfig.getCCHID(mContext), sysConfig.getCchid()));
        p.put("mdid", stored(SDKDataConfig.getMDID(mContext), sysConfig.getMdid()));
        p.put("device_id", DeviceUuidFactory.getDeviceUuid(mContext));
        // tm is in whole seconds: 1234567 ms becomes "1234".
        p.put("tm", System.currentTimeMillis() / 1000 + "");
        try {
            // sign goes in last, so the signing call sees every other field; any field put after
            // this line would be left out of it.
            p.put("sign", httpUtils.getKey(p, mContext));
        } catch (IOException e) {
            // A signing failure reports -1 and sends nothing.
            fail(callBack, -1, "签名失败: " + e.getMessage());
            return;
        }
        send(path, p, callBack);
    }

    private void send(final String path, Map<String, String> params, final OpenCallBack callBack) {
        // An empty base URL leaves just the path, which HttpUrl.parse rejects as not absolute, so
        // the request fails with -1 before any network call.
        HttpUrl url = HttpUrl.parse(stored(sysConfig.getBaseUrl(), "") + path);
        if (url == null) {
            fail(callBack, -1, "接口地址未配置");
            return;
        }
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are left out of the form, so a missing field is simply not sent.
            if (e.getValue() != null) {
                body.add(e.getKey(), e.getValue());
            }
        }
        // Only the keys are logged, not the values, which include passwords and tokens.
        LogUtils.d("HttpManager ---> " + path + " " + params.keySet());
        CLIENT.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.w("HttpManager <--- " + path + " failed: " + e);
                fail(callBack, -1, "网络异常，请检查网络连接");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try {
                    // The body can be read only once, and the response must be closed; finally
                    // closes it even if reading throws.
                    text = response.body() == null ? "" : response.body().string();
                } finally {
                    response.close();
                }
                // A non-2xx status reports the HTTP status itself as the failure code, for example
                // 502.
                if (!response.isSuccessful()) {
                    LogUtils.w("HttpManager <--- " + path + " http " + response.code());
                    fail(callBack, response.code(), "服务器异常(" + response.code() + ")");
                    return;
                }
                final ResponseData data;
                try {
                    // Text that ResponseData cannot parse becomes -2. Any parsed answer, whatever
                    // its code field, goes to onSuccess, so callers check getCode themselves.
                    data = ResponseData.parse(text);
                } catch (JSONException e) {
                    LogUtils.w("HttpManager <--- " + path + " bad answer: " + text);
                    fail(callBack, -2, "数据解析错误");
                    return;
                }
                LogUtils.d("HttpManager <--- " + path + " code=" + data.getCode() + " msg=" + data.getMsg());
                // Posting to the main looper lets callers touch views in onSuccess.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(data);
                    }
                });
            }
        });
    }

    /**
     * Shared by all failure paths, including those reached on the caller's thread before any
     * network call, so onFail always arrives asynchronously on the main thread.
     */
    private static void fail(final OpenCallBack callBack, final int code, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onFail(code, msg);
            }
        });
    }
}
