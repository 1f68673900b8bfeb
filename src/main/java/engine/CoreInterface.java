/*
 * Base class for the game's rendering core. Subclasses supply page loading, JavaScript execution
 * and lifecycle hooks, while this class holds shared behaviour on the hosting Activity. It runs
 * the DCC version check with at most one check in flight, retrying every minute on an unrecognised
 * result. It also counts reload attempts so that dialogs begin after five silent retries, gathers
 * device facts into mData, and makes login wait until the SDK has loaded. mAct and mData must be
 * set by the subclass before dataInfo, getFreeMem or the dialog methods run.
 */
package engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;

import com.jallabex.pjj.R;
import com.jallabex.sdk.Sdk;

import game.CustomAlertDialog;
import game.UtilLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CoreInterface {
    /**
     * gameLogin waits on this flag; nothing in this class sets it.
     */
    public boolean sdkLoad = false;
    protected Activity mAct;
    protected String versionTag = "";
    protected abstract void webErrorCallback(String desc);
    /**
     * Shared by dccReloadPage and reloadInnerGame and never reset here, so the two together get
     * five silent retries before any dialog appears.
     */
    private int retryCount = 0;
    private Timer timer = null;

    protected HashMap<String, String> mData;

    public abstract void init(Activity act);

    public abstract void initUI(Activity act);

    public abstract void startEngine(String style, String jspath, String url, int urlVersion, int[] sceneTypes);

    public abstract void implPostMessage(int evtId);

    public abstract void setDebug(boolean isDebug);

    public abstract void setExternalLinkEx(String url);

    public abstract void runJS(String js);

    public abstract void closeExternalLink();

    protected abstract void dccErrorCallback();

    public abstract void callBackToJS(String method, String key, String json);

    public abstract void onPause(boolean isSdk);
    public abstract void onResume(boolean isSdk);
    public abstract void onStop(boolean isSdk);
    public abstract void onDestroy(boolean isSdk);

    public abstract void implIntoGame();

    public abstract void restartApp();

    /**
     * Marks a version check in flight; mTimer is that check's one-minute retry timer.
     */
    private boolean dccCheckFlag = false;
    private Timer mTimer;

    public void checkDccVersion() {

        // A call made while a check is in flight is ignored until checkDccVersionResult or
        // clearCheckDccTimer clears the flag.
        if (dccCheckFlag)
            return;
        dccCheckFlag = true;
        CacheManager.getInstance().checkDccVersion();
    }

    /**
     * result must be non-null. Any earlier retry timer is cancelled first, and a result that arrives
     * with no check in flight is ignored.
     */
    public void checkDccVersionResult(String result) {

        if (mTimer != null) {

            mTimer.cancel();
            mTimer = null;
        }

        if (!dccCheckFlag)
            return;

        // "ok" ends the check. "update" ends it and shows the update prompt through the GameCore
        // instance. Any other result keeps the flag set and re-checks every 60 s; for example,
        // "timeout" schedules a check at 60 s, and that check's own result cancels this timer on
        // arrival.
        if (result.equals("ok")) {
            dccCheckFlag = false;
        } else if (result.equals("update")) {

            dccCheckFlag = false;
            GameCore.getInstance().dccReloadPage("发现新版本，请更新", "更新");
        } else {

            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    CacheManager.getInstance().checkDccVersion();
                }
            }, 60000, 60000);
        }
    }

    /**
     * Stops any pending retry and allows the next checkDccVersion call to start a new check.
     */
    public void clearCheckDccTimer() {

        if (mTimer != null) {

            mTimer.cancel();
            mTimer = null;
        }
        dccCheckFlag = false;
    }

    public HashMap<String, String> getData() {
        return mData;
    }

    protected void dataInfo() {

        String wbInfo = WebSettings.getDefaultUserAgent(mAct);
        UtilLog.d("laya", "webview version " + wbInfo);

        // group(0) keeps the "Chrome/" prefix, so the stored value looks like
        // "Chrome/96.0.4664.104". With no match it becomes "10.no found " followed by the whole
        // user agent.
        Pattern pattern = Pattern.compile("Chrome/([a-z0-9.]+)");
        Matcher matcher = pattern.matcher(wbInfo);
        String chromVersion = "";
        if (matcher.find()) {
            chromVersion = matcher.group(0);
        } else
            chromVersion = "10.no found " + wbInfo;
        UtilLog.d("laya", "webview version " + chromVersion);

        // Adds the memory and totalmemory entries to mData before the three entries below are
        // added.
        getFreeMem();

        String isSim = CheckSimulator.isSimulator(mAct);
        mData.put("webview", chromVersion);
        mData.put("gameCore", "webview");
        mData.put("isSimulator", isSim);
    }

    public void exitGame() {

        if (mAct != null)
            mAct.finish();
        // System.exit runs right after finish(), so the process ends without waiting for the
        // Activity's normal teardown.
        System.exit(0);
    }

    public void goToGooglePlay() {

        String pkgName = mAct.getPackageName();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
        // Restricted to the Play Store app package, so the store page opens in that app only.
        intent.setPackage("com.android.vending");
        mAct.startActivity(intent);
    }

    public void getFreeMem() {
        ActivityManager am = (ActivityManager) mAct.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            UtilLog.d("laya", "can use memory: " + info.availMem + " total memory: " + info.totalMem);
            // Both values are byte counts from MemoryInfo, stored as decimal strings.
            mData.put("memory", info.availMem + "");
            mData.put("totalmemory", info.totalMem + "");
        }
    }

    public void setClip(String textStringFromJS) {
        ClipboardManager manager = (ClipboardManager) mAct.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // The copied text is also used as the clip's label.
            ClipData data = ClipData.newPlainText(textStringFromJS, textStringFromJS);
            manager.setPrimaryClip(data);
        }
    }

    public void dccReloadPage(String info, String title) {

        // While a dialog is showing, further reload requests are dropped.
        if (alertFlag)
            return;

        retryCount += 1;
        // Calls one to five only invoke dccErrorCallback. From the sixth call on, a dialog is
        // shown; null info or title fall back to string resources, and the button clears alertFlag
        // and calls webErrorCallback with "".
        if (retryCount <= 5) {
            dccErrorCallback();
            return;
        }

        alertFlag = true;
        if (null == info) {
            info = mAct.getString(R.string.alert_dialog_info);
        }
        if (null == title) {
            title = mAct.getString(R.string.dialog_btn_confirm_text);
        }
        CustomAlertDialog.showAlertDialog(mAct, info, title, (dialog, which) -> {
            alertFlag = false;
            webErrorCallback("");
        });
    }

    private boolean alertFlag;
    public void reloadInnerGame() {
        if (alertFlag)
            return;

        retryCount += 1;
        // Uses the same counter as dccReloadPage. After three DCC reloads, for example, only two
        // silent reruns of innerGame remain before the dialog, whose button reruns it.
        if (retryCount <= 5) {
            runJS("window[\"innerGame\"]()");
            return;
        }

        alertFlag = true;
        CustomAlertDialog.showAlertDialog(mAct, mAct.getString(R.string.alert_dialog_info),
                mAct.getString(R.string.dialog_btn_confirm_text), (dialog, which) -> {
                    alertFlag = false;
                    runJS("window[\"innerGame\"]()");
                });
    }

    public void reloadPage() {
        // Bypasses the retry counter and the dialog entirely.
        webErrorCallback("我活过来了");
    }

    public void jsError(String msg) {

    }

    public void gameLogin(final boolean auto){
        UtilLog.d("laya", "==============gameLogin11111 ");
        // Cancels any earlier polling timer, so repeated calls do not leave several pollers
        // running.
        if (timer != null) {
            timer.cancel();
        }
        UtilLog.d("laya", "==============gameLogin22222 ");
        CoreInterface thisObj = this;
        if (sdkLoad) {
            UtilLog.d("laya", "==============gameLogin333333");
            Sdk.getInstance().login(auto);
            // supportAd is set in the page only when the SDK reports that its ads are initialised.
            if (Sdk.getInstance().getAdInit()) {
                thisObj.runJS("window[\"supportAd\"]=1");
            }
        } else {
            UtilLog.d("laya", "==============gameLogin4444 ");
            // poll until the SDK has finished loading, then log in
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Polls every 100 ms on the timer thread. The first tick that sees sdkLoad
                    // true stops the timer and performs the login, so login and runJS then run on
                    // that thread.
                    if (sdkLoad) {
                        timer.cancel();
                        timer = null;
                        UtilLog.d("laya", "==============gameLogin555555 ");
                        Sdk.getInstance().login(auto);
                        if( Sdk.getInstance().getAdInit()){
                            thisObj.runJS("window[\"supportAd\"]=1");
                        }
                    }
                }
            };

           timer = new Timer();
           timer.schedule(timerTask, 100, 100);
        }
    }
}
