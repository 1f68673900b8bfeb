/*
 * Sets up the SDK at start. A lazily created singleton caches device identifiers, reads the
 * bundled config assets and sends the init request. getGameConfig fills preference slots for the
 * advertising ID, Android ID, MAC and IMEI, then builds a GetGameConfig, initialises BaseCache and
 * checks the bundled version. getMultiConfig and getEventConfig turn asset JSON into InitParams
 * and InitEvent, with fixed defaults when parsing yields null. init stores the app key, sends the
 * request, and passes the reply to InitHandle or reports failure to the listener.
 */
package com.xy.group.xysdk.model.init;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.xy.group.data.BaseCache;
import com.xy.group.http.api.HttpManager;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.AdvertisingIdClient;
import com.xy.group.http.client.OpenCallBack;
import com.xy.group.util.LogUtils;
import com.xy.group.util.SDKUtils;
import com.xy.group.util.ToastUtils;
import com.xy.group.util.device.DeviceUtils;
import com.xy.group.xysdk.callback.XYResultListener;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MSDKInitManager {
    private static MSDKInitManager instance;
    public static byte[] lock = new byte[0];
    private int devInitTime = 1;
    private GetGameConfig gameConfig = null;
    private HttpManager httpManager;
    private String sdkversion;

    public static MSDKInitManager getInstance() {
        if (instance == null) {
            // Both null checks run against the shared lock array, so concurrent first calls still
            // construct only one instance.
            synchronized (lock) {
                if (instance == null) {
                    instance = new MSDKInitManager();
                }
            }
        }
        return instance;
    }

    public void checkSDKVersion(Context context) {
        // A null result means the XYgame_info asset could not be read, which leads to the
        // missing-file toast at the end.
        Properties properties = SDKUtils.readPropertites(context, "XYgame_info");
        if (properties != null) {
            // A missing sdkverion key counts as "1", which differs from "1.1.2", so the mismatch
            // toast is shown.
            sdkversion = properties.getProperty("sdkverion") == null ? "1" : properties.getProperty("sdkverion");
            if (!TextUtils.isEmpty("1.1.2") && sdkversion != null && !"1.1.2".equals(sdkversion)) {
                ToastUtils.show(context, "sdkVersion不正确,请检查XYGame_info文件");
            }
            return;
        }
        ToastUtils.show(context, "assets缺少XYGame_info文件");
    }

    public GetGameConfig getGameConfig(final Context context, final XYResultListener listener) {
        String deviceMac = SDKDataConfig.getDeviceMac(context);
        String deviceIMEI = SDKDataConfig.getDeviceIMEI(context);
        // The advertising ID lookup runs on its own single-thread executor so this method does not
        // wait for it. shutdown() only refuses new tasks, so the ID may not be stored yet when
        // this method returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    String advertisingId = AdvertisingIdClient.getGoogleAdId(context);
                    LogUtils.d("AdvertisingId: "+advertisingId);
                    SDKDataConfig.putGoogleAdId(context,advertisingId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown();
        String androidId = SDKDataConfig.getAndroidId(context);
        // The Android ID, MAC and IMEI are each fetched only when the cached preference is empty,
        // so later runs reuse the stored values.
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            LogUtils.d("getGameConfig --- ANDROID_ID: "+androidId);
            SDKDataConfig.putAndroidId(context, androidId);
        }
        if (TextUtils.isEmpty(deviceMac)) {
            SDKDataConfig.putDeviceMac(context, new DeviceUtils(context).getMac());
        }
        if (TextUtils.isEmpty(deviceIMEI)) {
            SDKDataConfig.putDeviceIMEI(context, new DeviceUtils(context).getImei());
        }
        LogUtils.d("MSDKInitManager--->imei=" + SDKDataConfig.getDeviceIMEI(context));
        // Each call replaces the gameConfig field with a new instance bound to this listener.
        gameConfig = new GetGameConfig(context,listener);
        BaseCache.CACHE.init(context);
        checkSDKVersion(context);
        return gameConfig;
    }

    public InitParams getMultiConfig(Context context, String appKey) {
        // When inflactBean yields null, the defaults below set usesdk to 100, and isSplashShow and
        // usePlatformExit to 1.
        InitParams params = InitParams.inflactBean(context, SDKUtils.readMap(context, "XYgame_sys.json"));
        if (params == null) {
            params = new InitParams();
            params.setUsesdk(100);
            params.setIsSplashShow(1);
            params.setUsePlatformExit(1);
        }
        // Only a usesdk value of 100 takes the caller's app key and the stored app ID; other
        // values keep what the JSON supplied.
        if (params != null && params.getUsesdk() == 100) {
            params.setAppkey(appKey);
            params.setAppid(SDKDataConfig.getAppID(context));
        }
        // LogUtils.is_debug is a global switch that is reset on every call: debug 1 turns it on,
        // and any other value turns it off.
        if (params != null && params.getDebug() == 1) {
            LogUtils.is_debug = true;
        }else{
            LogUtils.is_debug = false;
        }
        return params;
    }

    public static boolean isLoad = true;
    public static boolean isEvent = false;

    public InitEvent getEventConfig(Context context) {
        // A null bean from XYgame_event.json falls back to an event config with isEvent "0".
        InitEvent event = InitEvent.inEventBean(context, SDKUtils.readMap(context, "XYgame_event.json"));
        if (event == null) {
            event = new InitEvent();
            event.setIsEvent("0");
        }
        return event;
    }

    public void init(final Context context, String appKey, final InitParams initParams, final XYResultListener listener) {
        // A new HttpManager is created on every call, even when the app key is empty and no
        // request is sent.
        httpManager = new HttpManager(context);
        if (TextUtils.isEmpty(appKey)) {
            // An empty key only shows a toast; the listener is never called, so the caller
            // receives no result.
            ToastUtils.show(context, "AppKey为空");
        } else {
            SDKDataConfig.putAppKey(context, appKey);
            LogUtils.d("mSDKInitManager---->init");
            this.httpManager.initReauest(initParams, new OpenCallBack() {
                public void onFail(int code, String msg) {
                    // Every failure reaches the listener as code 203; the original code is only
                    // logged.
                    listener.onFail(203, msg);
                    LogUtils.d("init onFail i: " + code + ", str: " + msg);
                }

                public void onSuccess(ResponseData responseData) {
                    // Success handling, including any listener callback, is delegated to
                    // InitHandle with the same initParams.
                    InitHandle.handleInitRsp(context, initParams, responseData, listener);
                }
            });
        }
    }
}
