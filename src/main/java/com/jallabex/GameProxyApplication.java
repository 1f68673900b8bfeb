/*
 * Application entry point that installs MultiDex and initialises the game SDK, crash reporting and
 * the ad SDK. It then counts started activities so one registered callback learns when the app
 * enters or leaves the foreground. Crash events pass through a beforeSend hook, which drops an
 * exception identical to the previous one and attaches recent logcat output of this process as
 * breadcrumbs. The static instance becomes visible only at the end of onCreate.
 */
package com.jallabex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.jallabex.csjSdk.AdSdk;
import com.xy.group.XYGameSDK;

import game.UtilLog;

import io.sentry.android.core.SentryAndroid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GameProxyApplication extends Application {

    /**
     * Single foreground/background listener; it is null until setLifeCallback is called, and the
     * lifecycle hooks skip it while it is null.
     */
    private ActivityLifeCallBack m_cb = null;

    /**
     * Number of activities started but not yet stopped, changed only by the lifecycle callbacks
     * registered in onCreate.
     */
    private int mActivityCount = 0;

    //上次上报的异常
    private String lastError="";

    private static GameProxyApplication instance = null;

    /**
     * Returns null until onCreate has finished, because instance is assigned as its last step.
     */
    public static GameProxyApplication getInstance() {
        return instance;
    }

    //子渠道标识
    public String GetSubChannelId(){
        return "xingyou";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time the
        // SDKs are initialised.
        MultiDex.install(this);
    }

    public int getActivityCount() {
        return mActivityCount;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        XYGameSDK.getInstance().initApp(this);

        SentryAndroid.init(this, options -> {
            options.setAnrEnabled(true);
            options.setSendDefaultPii(true);
            options.setMaxBreadcrumbs(120);
            // Returning the event sends it; returning null discards it.
            options.setBeforeSend( (event, hint) ->{
                String errorMessage = "";
                Throwable throwable = event.getThrowable();
                // Events with no throwable skip both the duplicate check and the log capture.
                if (throwable == null) {
                    return event;
                }
                errorMessage = throwable.getMessage();
                StackTraceElement[] stackTraceArray = throwable.getStackTrace();
                int stackTraceLength = stackTraceArray.length;
                int endLineNumber = 0;
                int startLineNumber = 0;
                String errorClassName = "";
                String errorMethodName = "";
                String fileName = "";
                String errorClassName2 = "";
                String errorMethodName2 = "";
                String fileName2 = "";
                // An empty stack trace leaves these fields at their defaults, so a message msg
                // gives the key msg-0-0 with empty names.
                if (stackTraceLength > 0) {
                    StackTraceElement f = stackTraceArray[0];
                    startLineNumber = f.getLineNumber();
                    errorClassName = f.getClassName();
                    errorMethodName = f.getMethodName();
                    fileName = f.getFileName();
                    StackTraceElement f2 = stackTraceArray[stackTraceArray.length - 1];
                    endLineNumber = f2.getLineNumber();
                    errorClassName2 = f2.getClassName();
                    errorMethodName2 = f2.getMethodName();
                    fileName2 = f2.getFileName();
                }
                String curError = String.format("%s-%s%s%s%d-%s%s%s%d", errorMessage, fileName, errorClassName, errorMethodName, startLineNumber,
                        fileName2, errorClassName2, errorMethodName2, endLineNumber);

                // 与上次相同的异常不重复上报
                if (lastError.equals(curError)) {
                    // Only the immediately previous key is remembered, so the sequence A, B, A
                    // sends all three events while A, A sends one.
                    return null;
                } else {
                    lastError = curError;
                }
                //拿到log 之后作为 breadcrumb 附加到事件
                try {
                    // Reads the last 110 logcat lines of this process at Info level and above; the
                    // hook blocks until the command's output is fully read.
                    Process logcatProcess = Runtime.getRuntime().exec("logcat -t " + 110 + " --pid " + android.os.Process.myPid() + " *:I");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 1024);
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        // Each log line becomes a separate breadcrumb on this event.
                        event.addBreadcrumb(line);
                    }
                    reader.close();
                    logcatProcess.destroy();
                    return event;
                } catch (IOException e) {
                    e.printStackTrace();
                    UtilLog.e("laya", "sentry report e." + e.getMessage());
                }
                // If the logcat command fails, the event is still sent, only without log lines.
                return event;
            });
        });
        // The ad SDK is initialised with an empty app id and the game title.
        AdSdk.getInstance().initSdk(this, "", "以仙之名");
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                UtilLog.d("laya", "onActivityCreated " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                UtilLog.d("laya", "onActivityDestroyed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                UtilLog.d("laya", "onActivityPaused " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                UtilLog.d("laya", "onActivityResumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                UtilLog.d("laya", "onActivitySaveInstanceState " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                UtilLog.d("laya", "onActivityStarted " + activity.getClass().getSimpleName());
                // Resume fires only on the 0-to-1 transition, so switching between activities of
                // this app does not trigger it.
                mActivityCount++;
                if (mActivityCount == 1 && m_cb != null) {
                    m_cb.resume();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                UtilLog.d("laya", "onActivityStopped " + activity.getClass().getSimpleName());
                mActivityCount--;
                // Pause fires when the count falls to zero or below, meaning no activity of this
                // app remains started.
                if (mActivityCount <= 0 && m_cb != null) {
                    m_cb.pause();
                }
            }
        });

        instance = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Implemented by whoever calls setLifeCallback, to react to the app entering or leaving the
     * foreground.
     */
    public interface ActivityLifeCallBack {
        void resume();

        void pause();
    }

    public void setLifeCallback(ActivityLifeCallBack cb) {
        // Replaces any earlier callback; passing null stops the notifications.
        m_cb = cb;
    }
}
