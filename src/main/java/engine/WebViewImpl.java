/*
 * Implements CoreInterface on top of the WebviewEngine singleton. init builds the game and link
 * web views and watches layout changes on R.id.layer to report soft-keyboard state. startEngine
 * turns the notch height, the launch parameter, the data flags and game/config.js into a list of
 * JavaScript statements. It stores that list with the URLs. dccErrorCallback, restartApp and
 * webErrorCallback each reuse those stored values on the UI thread to reset the view and reload.
 * Pause, resume and stop do nothing, and destroy tears down the engine whatever isSdk says.
 */
package engine;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.jallabex.pjj.R;

import game.SplashDialog;
import game.UtilLog;

import java.util.HashMap;

class WebViewImpl extends CoreInterface {
    /**
     * Notch height from the last startEngine, passed on to openLink for external links.
     */
    private int mNotchHeight = 0;
    /**
     * JavaScript statements built by startEngine; null until it runs.
     */
    private String[] mEnv;

    WebViewImpl(String suf) {
        // Unlike the native variant, init never overwrites this tag, and startEngine writes it
        // into window.versionTag.
        versionTag = "wb-" + suf;
        mData = new HashMap<>();
    }

    @Override
    public void callBackToJS(String method, String key, String json) {
        WebviewEngine.getInstance().callBackToJS(method, key, json);
    }

    @Override
    public void closeExternalLink() {
        UtilLog.d("laya", "closeExternalLink");
        WebviewEngine.getInstance().closeLink();
    }

    @Override
    protected void dccErrorCallback() {
        mAct.runOnUiThread(()->{
            SplashDialog.showSplashDialog(mAct, 1, true);
            // The same reset-and-reload sequence as restartApp and webErrorCallback, using the
            // URLs and env stored by startEngine.
            WebviewEngine.getInstance().initView(null);
            WebviewEngine.getInstance().setGameUrl(mUrl, mOldUrl, mEnv);
        });
    }

    @Override
    public void implIntoGame() {
        SplashDialog.setLoadingStage(3);
        WebviewEngine.getInstance().intoGame();
    }

    @Override
    public void implPostMessage(int evtId) {
        WebviewEngine.getInstance().postMessage(evtId);
    }

    @Override
    public void init(Activity activity) {
        mAct = activity;
        dataInfo();
        WebviewEngine.getInstance().initView(mAct);
        WebviewEngine.getInstance().initLinkWebview();
        // The layer view comes from the layout set in initUI, so initUI must run before init or
        // findViewById finds nothing.
        final View contentView = mAct.findViewById(R.id.layer);
        // Only the open flag and the height are forwarded; the original and notch heights are
        // ignored.
        GlobalLayoutListener l = new GlobalLayoutListener(contentView, (open, high, original, notchHigh) -> {
            WebviewEngine.getInstance().softKeyboardEvt(open, high);
        });
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(l);
    }

    @Override
    public void initUI(Activity activity) {
        activity.setContentView(R.layout.activity_main);
    }

    @Override
    public void onDestroy(boolean isSdk) {
        // Ignores isSdk, so the engine is destroyed on every call.
        WebviewEngine.getInstance().destroy();
    }

    @Override
    public void onPause(boolean isSdk) {
    }

    @Override
    public void onResume(boolean isSdk) {
    }

    @Override
    public void onStop(boolean isSdk) {
    }

    @Override
    public void restartApp() {
        // Reloads in place on the UI thread instead of restarting the process.
        mAct.runOnUiThread(() -> {
            SplashDialog.showSplashDialog(mAct, 1, true);
            WebviewEngine.getInstance().initView(null);
            WebviewEngine.getInstance().setGameUrl(mUrl, mOldUrl, mEnv);
        });
    }

    @Override
    public void runJS(String js) {
        WebviewEngine.getInstance().runJS(js);
    }

    @Override
    public void setDebug(boolean isDebug) {
        WebviewEngine.getInstance().setDebug();
    }

    @Override
    public void setExternalLinkEx(String url) {
        UtilLog.d("laya", "setExternalLinkEx " + url);
        WebviewEngine.getInstance().openLink(url, mNotchHeight);
    }

    private String mUrl;
    private String mOldUrl;
    @Override
    public void startEngine(String mUrl, String mOldUrl, String param, int notchHeight, int[] data) {
        this.mUrl = mUrl;
        this.mOldUrl = mOldUrl;
        // Both default to 1 unless data supplies them. data {0} gives autoFullScreen 0 and
        // clientType 1, and an empty array keeps both at 1.
        int autoFullScreen = 1;
        int clientType = 1;
        if (data.length > 0) {
            autoFullScreen = data[0];
        }
        if (data.length > 1) {
            clientType = data[1];
        }
        // Each entry is a JavaScript statement. With param "foo" and notchHeight 40, the first two
        // are "window.notchHeight=40" and "window.foo = 1". The last entry is the raw text of
        // game/config.js, or "" if the asset cannot be read.
        mEnv = new String[] {"window.notchHeight=" + notchHeight, "window." + param + " = 1", "window.package = " + autoFullScreen,
                "window.versionTag = \"" + versionTag + "\"", "window.clientType = " + clientType, Utils.getAssetsFile(mAct, "game/config.js")};
        mNotchHeight = notchHeight;
        WebviewEngine.getInstance().setGameUrl(mUrl, mOldUrl, mEnv);
    }

    @Override
    protected void webErrorCallback(String msg) {
        mAct.runOnUiThread(()->{
            // An empty msg skips the toast, but the view is still reset and reloaded.
            if (msg.length() > 0) {
                Toast toast = Toast.makeText(mAct, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
            SplashDialog.showSplashDialog(mAct, 1, true);
            WebviewEngine.getInstance().initView(null);
            WebviewEngine.getInstance().setGameUrl(mUrl, mOldUrl, mEnv);
        });
    }
}
