/*
 * Implements CoreInterface by handing each call to the LayaEngine singleton or to ConchJNI. init
 * stores the activity, loads config.ini into config, then creates the engine and its view.
 * startEngine keeps the current and old URL and passes them, with the launch parameters, to the
 * engine. dccErrorCallback reuses those stored URLs to show the splash and reload. init must run
 * before the other methods, because they use mAct and LayaEngine.getInstance(), which exists only
 * after newLayaEngine.
 */
package engine;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import game.SplashDialog;

import java.io.InputStream;
import java.util.HashMap;

import eldetia.game.browser.ConchJNI;
import eldetia.game.browser.ExportJavaFunction;
import eldetia.game.config.config;

class LayaNativeImpl extends CoreInterface {
    /**
     * Both fields are filled by startEngine and read again by dccErrorCallback to reload the same
     * game.
     */
    private String mOldUrl;
    private String mUrl;

    LayaNativeImpl(String suf) {
        // init later overwrites this with plain "ly", so the suffix only lasts until init runs.
        versionTag = "ly-" + suf;
        mData = new HashMap<>();
    }

    @Override
    public void callBackToJS(String method, String key, String json) {
        ExportJavaFunction.CallBackToJS(method, key, json);
    }

    @Override
    public void closeExternalLink() {
    }

    @Override
    protected void dccErrorCallback() {
        SplashDialog.showSplashDialog(mAct, 1, true);
        // Relies on startEngine having stored the URLs first; otherwise both fields are still null
        // here.
        LayaEngine.getInstance().setGameUrl(mUrl, mOldUrl);
    }

    @Override
    public void implIntoGame() {
        SplashDialog.setLoadingStage(3);
        LayaEngine.getInstance().intoGame();
    }

    @Override
    public void implPostMessage(int evtId) {
        LayaEngine.getInstance().postMessage(evtId);
    }

    @Override
    public void init(Activity activity) {
        mAct = activity;
        dataInfo();
        // Set after dataInfo, so that call still sees the tag the constructor built.
        versionTag = "ly";

        // Read through the class loader instead of the AssetManager, which is why the path carries
        // the /assets prefix.
        InputStream in = getClass().getResourceAsStream("/assets/config.ini");
        config.GetInstance().init(in);
        // newLayaEngine must come first: every getInstance call in this class depends on the
        // instance it creates.
        LayaEngine.newLayaEngine(mAct);
        LayaEngine.getInstance().initView(mAct);
    }

    @Override
    public void initUI(Activity activity) {
    }

    @Override
    public void onDestroy(boolean isSdk) {
        // Lifecycle events are forwarded only when isSdk is true; all other calls are ignored.
        if (!isSdk)
            return;
        LayaEngine.getInstance().game_plugin_onDestory();
    }

    @Override
    public void onPause(boolean isSdk) {
        if (!isSdk)
            return;
        LayaEngine.getInstance().game_plugin_onPause();
    }

    @Override
    public void onResume(boolean isSdk) {
        if (!isSdk)
            return;
        LayaEngine.getInstance().game_plugin_onResume();
    }

    @Override
    public void onStop(boolean isSdk) {
        if (!isSdk)
            return;
        LayaEngine.getInstance().game_plugin_onStop();
    }

    @Override
    public void restartApp() {
        // Starts a fresh copy from the launch intent in a new task and then kills this process, so
        // the relaunch is queued before the process dies.
        final Intent intent = mAct.getPackageManager().getLaunchIntentForPackage(mAct.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAct.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void runJS(String js) {
        ConchJNI.RunJS(js);
    }

    @Override
    public void setDebug(boolean isDebug) {
    }

    @Override
    public void setExternalLinkEx(String url) {
    }

    @Override
    public void startEngine(String mUrl, String mOldUrl, String param, int notchHeight, int[] data) {
        this.mUrl = mUrl;
        this.mOldUrl = mOldUrl;
        LayaEngine.getInstance().setParam(param, notchHeight, data);
        // The parameter names shadow the fields, so the values are stored through this. before
        // use; this.mUrl and the mOldUrl parameter equal the stored values.
        LayaEngine.getInstance().setGameUrl(this.mUrl, mOldUrl);
    }

    @Override
    protected void webErrorCallback(String msg) {
        // Runs on the UI thread because Toast needs it. An empty msg skips the toast, but the
        // runtime is still sent back to window.conch.presetUrl, or to the fixed URL when that is
        // unset.
        mAct.runOnUiThread(()->{
            if (msg.length() > 0) {
                Toast toast = Toast.makeText(mAct, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
            ConchJNI.RunJS("loadConchUrl(window.conch.presetUrl || \"http://runtime.layabox.com/layaplayer/index.html\");");
        });
    }
}
