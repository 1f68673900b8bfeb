/*
 * Starts the game runtime in two stages. First it works out which remote game version to load and
 * starts a local file server. Then it waits for two readiness signals before it configures the
 * engine and shows its view. setGameUrl fetches a config file and asks a WebSocket for the version
 * name, all off the UI thread. It then resets the readiness flags on the UI thread, starts the
 * old-server lookup and hands the chosen URL to the file server. The BaseReady and OldServerReady
 * messages arrive in either order on the main-looper handler, and whichever comes second calls
 * pageIsReady, which runs game_plugin_init once. After that, lifecycle calls are forwarded to the
 * engine.
 */
package engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.jallabex.pjj.R;

import game.SplashDialog;
import game.UtilLog;

import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldetia.game.browser.ConchJNI;
import eldetia.game.conch.ILayaEventListener;
import eldetia.game.conch.ILayaGameEgine;
import eldetia.game.conch.LayaConch5;

import org.json.JSONException;
import org.json.JSONObject;

public class LayaEngine {
    private Activity mAct;
    private final Context mContext;
    public ILayaGameEgine mLayaGameEngine;
    /**
     * Holds the remote versioned game URL after setGameUrl. pageIsReady then overwrites it,
     * through game_plugin_set_option, with the local server page that game_plugin_init loads.
     */
    private String mGameUrl = "";
    private String mOldGameUrl = "";
    private Server mFileServer = null;
    /**
     * Address taken from the older URL's config, or "" when there is no older URL or no match. It
     * is injected into the page as window oldAddr.
     */
    private String mOldServer = "";
    /**
     * Together with oldServerReady, this gates pageIsReady. Both are reset to false at the start
     * of each setGameUrl cycle.
     */
    private boolean baseReady = false;
    private boolean oldServerReady = false;
    private int notchHeight;
    private String sdkFlag;
    private int[] flags;


    private LayaEngine(Context context) {
        mContext = context;
        // The engine is always built as a LayaConch5, which is why game_plugin_init can later cast
        // it back to that type.
        mLayaGameEngine = new LayaConch5(mContext);
        _instance = this;
    }

    public static LayaEngine _instance;

    public static void newLayaEngine(Context context) {
        _instance = new LayaEngine(context);
    }

    public static LayaEngine getInstance() {
        return _instance;
    }

    //  设置SDK标识、刘海高度和标志位
    public void setParam(String sdkFlag, int notchHeight, int[] flags) {
        // These values are only read in pageIsReady and game_plugin_init, so they must be set
        // before setup finishes. flags needs at least two elements.
        this.sdkFlag = sdkFlag;
        this.notchHeight = notchHeight;
        this.flags = flags;
    }

    /**
     * Runs on the main looper, so its flag changes are ordered with the runOnUiThread block in
     * setGameUrl and are never seen half-done.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WebviewEngine.NetworkError:
                    // Clearing initFlag ends the current setup cycle, so a later setGameUrl can
                    // start a fresh one instead of returning early.
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    GameCore.getInstance().dccReloadPage(null, null);
                    break;
                case WebviewEngine.BaseReady:
                    // Each signal counts only once per cycle. pageIsReady runs when the second of
                    // the two signals arrives.
                    if (!baseReady) {
                        baseReady = true;
                        if (oldServerReady) {
                            pageIsReady();
                        }
                    }
                    break;
                case WebviewEngine.SpaceError:
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    GameCore.getInstance().dccReloadPage("手机空间不足", null);
                    break;
                case WebviewEngine.OldServerReady:
                    if(!oldServerReady){
                        // The old-server address travels in msg.obj. oldGameServer always sends a
                        // String here, possibly "".
                        mOldServer = (String) msg.obj;
                        oldServerReady = true;
                        if (baseReady) {
                            pageIsReady();
                        }
                    }
                    break;
            }
        }
    };

    public void postMessage(int what) {
        // Lets other code deliver a WebviewEngine signal such as BaseReady or NetworkError to the
        // main-thread handler.
        mUpdateHandler.sendEmptyMessage(what);
    }


    /**
     * True while a setGameUrl cycle is in progress. It blocks a second cycle, and pageIsReady
     * clears it.
     */
    private boolean initFlag = false;

    /**
     * Removes the last path segment and keeps a trailing slash. For example "/a/b/cache" splits
     * into "", "a", "b", "cache" and becomes "/a/b/".
     */
    private String getCacheDir() {
        String dir = mContext.getCacheDir().toString();
        String[] arr = dir.split("/");
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < arr.length - 1; i++) {//废弃最后一段
            ret.append(arr[i]).append("/");
        }
        return ret.toString();
    }

    public void initView(Activity activity) {
        // A null activity keeps the one stored earlier, so repeated calls can skip passing it.
        if (activity != null) {
            mAct = activity;
        }
        if (mFileServer == null) {
            // Tries ports 34500 through 34599 and keeps the first one on which the server
            // constructs without an IOException. If all 100 fail, mFileServer stays null and only
            // the last error is reported.
            int port = 34500;
            for (int i = 0; i < 100; i++) {
                try {
                    mFileServer = new Server(mAct, port);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (i == 99) {
                        UtilLog.sentry("laya", "WebServer start failed" + e.getMessage());
                    }
                }
                port++;
            }
        }
    }

    public void setGameUrl(String url, String lastUrl) {
        // Removes one trailing slash so that "base/" plus "/" plus version does not produce a
        // double slash.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String baseUrl = url;
        // The version callback runs on an OkHttp thread, so all state changes are moved onto the
        // UI thread.
        getUrlWithVersion(baseUrl, version -> { //获取当前的走大版本
            mAct.runOnUiThread(() -> {
                if (initFlag) {
                    return;
                }
                initFlag = true;
                // Resets both readiness flags before oldGameServer runs. Its empty-URL case posts
                // OldServerReady right away, and that message must find the flags already cleared.
                mOldServer = "";
                oldServerReady = false;
                baseReady = false;
                GameCore.getInstance().clearCheckDccTimer();
                // For example, a base of "…/game" with version "v2" gives "…/game/v2", while
                // "main" keeps the base URL unchanged.
                if (!version.equals("main")) {
                    mGameUrl = baseUrl + "/" + version;
                } else {
                    mGameUrl = baseUrl;
                }
                mOldGameUrl = "";
                // lastUrl is compared with the unversioned base, not with mGameUrl. It must be
                // non-null, and "" means there is no older server to look up.
                if(lastUrl.length() > 0 && !lastUrl.equals(baseUrl)){//和当前大版本不一致
                    mOldGameUrl = lastUrl;
                }
                oldGameServer(mOldGameUrl);
                SplashDialog.setLoadingStage(0);
                mFileServer.updateDcc(mGameUrl);
            });
        });
    }

    private void oldGameServer(String url) {
        // With no older URL, readiness is signalled at once with an empty address, so the
        // two-signal gate can still complete.
        if (url.length() <= 0) {
            Message msg = new Message();
            msg.what = WebviewEngine.OldServerReady;
            msg.obj = "";
            mUpdateHandler.sendMessage(msg);
            return;
        }
        UtilLog.d("laya", "oldGameServer start " + url);
        new Thread() {
            @Override
            public void run() {
                super.run();
                String retUrl = "";
                try {
                    Random rand = new Random();
                    // The random query value makes each fetch a distinct URL, so a stored copy of
                    // the config is not reused.
                    String thisUrl = url + "/app.native.config?rand=" + rand.nextInt();
                    String retStr = HttpClient.getInstance().StringGet(thisUrl);
                    // Checks for both of StringGet's failure values: null when there is no body,
                    // and "" for a bad status or an IOException.
                    if (retStr == null || retStr.equals("")) {
                        UtilLog.e("laya", "oldGameServer error1" + url);
                        mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                        return;
                    }
                    UtilLog.d("laya", "oldGameServer end " + url);
                    // Captures the text between the quotes after addrWss and a colon, as long as a
                    // comma follows the closing quote. If nothing matches, the address stays ""
                    // and readiness is still signalled.
                    Pattern pattern = Pattern.compile("addrWss\\s*:\\s*[\"']([^'\"]+)[\"']\\s*,");
                    Matcher matcher = pattern.matcher(retStr);
                    if (matcher.find()) {
                        retUrl = matcher.group(1);
                    }
                    if (retUrl == null || retUrl.equals("")) {
                        retUrl = "";
                    }
                    Message msg = new Message();
                    msg.what = WebviewEngine.OldServerReady;
                    msg.obj = retUrl;
                    mUpdateHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.d("laya", "oldGameServer error2" + url + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                }
            }
        }.start();
    }

    private void pageIsReady() {
        // The initFlag test makes this run at most once per cycle, even if a late signal arrives
        // after setup has ended.
        if (initFlag) {
            String globalUrl = mFileServer.getServerUrl() + "/laya_native_index.html";
            initFlag = false;
            // gameUrl must be set before game_plugin_init, because init reads mGameUrl. This
            // setting replaces the remote URL with the local server page.
            _instance.game_plugin_set_option("localize", "false");
            _instance.game_plugin_set_option("gameUrl", globalUrl);
            // This passes 10 download threads and "ly" as the version tag, together with the
            // values stored by setParam.
            _instance.game_plugin_init(10, notchHeight, sdkFlag, "ly", flags);
            // The view exists only after game_plugin_init has run, so the order of these two calls
            // matters.
            mAct.setContentView(_instance.game_plugin_get_view());
            // mOldServer is placed inside single quotes in the script, so the page receives it as
            // a string ("" when there is none).
            ConchJNI.RunJS("window[\"oldAddr\"]='" + mOldServer + "';console.log(window[\"oldAddr\"])");
        }
    }

    public void intoGame() {
        // Only posts while a cycle is pending. A call before setGameUrl, or after setup, has no
        // effect.
        if (initFlag) {
            mUpdateHandler.sendEmptyMessage(WebviewEngine.BaseReady);
        }
    }

    /**
     * Fetches the config from the base URL and takes the addrWss address from it. It then asks
     * that WebSocket for the version name and passes the reply to handler on the OkHttp thread.
     * Every failure path posts NetworkError instead of calling handler.
     */
    private void getUrlWithVersion(String url, GameCore.UrlVersionHandler handler) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Random rand;
                String thisUrl;
                try {
                    rand = new Random();
                    thisUrl = url + "/app.native.config?rand=" + rand.nextInt();
                    String retStr = HttpClient.getInstance().StringGet(thisUrl);
                    if (retStr == null || retStr.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error1" + thisUrl);
                        mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                        return;
                    }
                    UtilLog.d("laya", retStr);
                    String retUrl = "";
                    String tag = "";
                    Pattern pattern = Pattern.compile("addrWss\\s*:\\s*[\"']([^'\"]+)[\"']\\s*,");
                    Matcher matcher = pattern.matcher(retStr);
                    if (matcher.find()) {
                        // group(0) is the whole matched text and is used only for logging.
                        // group(1) is the address itself.
                        tag = matcher.group(0);
                        retUrl = matcher.group(1);
                        UtilLog.e("laya", tag + " " + retUrl);
                    }
                    if (retUrl != null && !retUrl.equals("")) {
                        HttpClient.getInstance().WebSocketGet(retUrl, version -> {
                            // A null version means the socket closed or failed without a reply.
                            if (version == null) {//webvew网络出错，提示重启
                                UtilLog.e("laya", "getUrlWithVersion error4" + thisUrl);
                                mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                                return;
                            }
                            UtilLog.d("laya", "WebSocketGet get" + version);
                            handler.update(version);
                        });
                    } else {
                        UtilLog.e("laya", "getUrlWithVersion error3" + thisUrl);
                        mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.sentry("laya", "getUrlWithVersion error2" + url + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(WebviewEngine.NetworkError);
                }
            }
        }.start();
    }

    public void game_plugin_onDestory() {
        // Lifecycle calls reach the engine only after game_plugin_init has completed. Before that,
        // they are ignored.
        if (inited) {
            mLayaGameEngine.onDestroy();
        }
    }

    public void game_plugin_onStop() {
        if (inited) {
            mLayaGameEngine.onStop();
        }
    }

    public void game_plugin_onResume() {
        if (inited) {
            mLayaGameEngine.onResume();
        }
    }

    public void game_plugin_onPause() {
        if (inited) {
            mLayaGameEngine.onPause();
        }
    }

    /**
     * Keys are matched without regard to case, and any other key is ignored. localize is turned on
     * only for the value "true", in any case.
     */
    public void game_plugin_set_option(String key, String value) {
        UtilLog.d("laya", "game_plugin_set_option key=" + key + " value=" + value);
        if (key.equalsIgnoreCase("gameUrl")) {
            mGameUrl = value;
        } else if (key.equalsIgnoreCase("localize")) {
            mLayaGameEngine.setLocalizable(value.equalsIgnoreCase("true"));
        }
    }

    /**
     * Set to true only at the very end of a successful game_plugin_init.
     */
    private boolean inited;

    public void game_plugin_init(int downloadThreadNum, int notchHeight, String sdk, String tag, int[] flags) {
        UtilLog.d("laya", "game_plugin_init url =" + mGameUrl);
        // An empty URL, or one shorter than two characters, stops setup before anything is
        // configured, and inited stays false.
        if (mGameUrl == null || mGameUrl.length() < 2) {
            UtilLog.e("laya", "引擎初始化失败，没有游戏地址 gameUrl = " + mGameUrl);
            return;
        }
        String url = mGameUrl;
        boolean isPlg = false;
        mLayaGameEngine.setIsPlugin(isPlg);
        mLayaGameEngine.setGameUrl(url);
        UtilLog.d("laya", "url=" + url);
        mLayaGameEngine.setAlertTitle(mContext.getString(R.string.alert_dialog_title));//如果给了设置了，退出界面弹出弹窗的标题显示()
        mLayaGameEngine.setStringOnBackPressed(mContext.getString(R.string.on_back_pressed));//如果给了返回键响应(不设置则为默认)
        mLayaGameEngine.setDownloadThreadNum(downloadThreadNum);//最大下载线程数
        // Passes the parent of the app's cache directory, as built by getCacheDir.
        mLayaGameEngine.setAppCacheDir(getCacheDir());//应用缓存目录的上一级目录

        String obb_main_path = "";
        String obb_patch_path = "";

        // Both expansion zip paths are passed as empty strings.
        mLayaGameEngine.setExpansionZipDir(obb_main_path, obb_patch_path);
        AssetManager assetManager = mContext.getAssets();
        mLayaGameEngine.setAssetInfo(assetManager);

        layaGameListener mEventListener = new layaGameListener();

        // The cast requires the Context given to newLayaEngine to be an Activity, or this line
        // throws a ClassCastException.
        mEventListener.activity = (Activity) mContext;
        mLayaGameEngine.setLayaEventListener(mEventListener);//游戏事件监听接口，用来监听关注游戏的事件(比如退出游戏需要用到)

        mLayaGameEngine.setInterceptKey(true);
        // All the setters above run before onCreate, and the JSON parameters below are set after
        // it.
        mLayaGameEngine.onCreate();


        LayaConch5 conch = (LayaConch5) mLayaGameEngine;
        // The sdk string is used as a key with the value 1, next to notchHeight, flags[0] as
        // package, flags[1] as clientType and tag as versionTag. A flags array shorter than two
        // throws an exception that is not a JSONException, so it is not caught here.
        JSONObject param = new JSONObject();
        try {
            param.put("notchHeight", notchHeight);
            param.put(sdk, 1);
            param.put("package", flags[0]);
            param.put("clientType", flags[1]);
            param.put("versionTag", tag);
            conch.setParamExt(param.toString());
        } catch (JSONException e) {
            UtilLog.sentry("laya", "game_plugin_init error1 " + e.toString());
            e.printStackTrace();
        }
        conch.setRuntimeExt();
        UtilLog.d("laya", "game_plugin_init soPath=" + conch.getSoPath() + " jarfile=" + conch.getJarFile() + " appcache=" + conch.getAppCacheDir());
        inited = true;
    }

    public View game_plugin_get_view() {
        UtilLog.d("laya", "game_plugin_get_view");
        return mLayaGameEngine.getAbsLayout();
    }

    //	这里监听的LayaEventListener（）的，用来监听游戏的事件的（比如退出游戏）
    static class layaGameListener implements ILayaEventListener {
        public Activity activity;

        public layaGameListener() {
        }

        @Override
        public void showAssistantTouch(boolean show) {

        }

        @Override
        public void ExitGame() { //退出游戏的方法
            UtilLog.d("laya", "======exit");

            // Finishes the activity, drops the reference to it, then ends the whole process with
            // exit status 0.
            activity.finish();
            activity = null;
            System.exit(0);
        }

        @Override
        public void destory() {

        }
    }
}
