/*
 * Hosts the game inside an Android WebView and coordinates its startup: one shared instance owns
 * the main game view, a secondary overlay view for links, and a local Server started on the first
 * free port. setGameUrl resolves a version on a worker thread through a config file and a
 * websocket. On the UI thread it then resets three readiness flags and starts loading the bundled
 * index page, fetching the remote script list and querying an optional old server in parallel.
 * Every background result comes back as a Message to mUpdateHandler on the main looper, which
 * alone updates the flags and calls pageIsReady once all three are set. initView must run before
 * setGameUrl, initLinkWebview or openLink, because they use mAct and mWebview.
 */
package engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jallabex.pjj.R;

import game.JSBridge;
import game.SplashDialog;
import game.UtilLog;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldetia.game.Market.Market;

import org.json.JSONException;
import org.json.JSONObject;

class WebviewEngine {

    /**
     * Message codes for mUpdateHandler, posted from worker threads, WebView callbacks and the
     * public methods; postMessage lets other classes send any of them directly.
     */
    public static final int GamePageReady = 61;
    public static final int NetworkError = 62;
    public static final int RunJs = 63;
    public static final int CallBackToJS = 64;
    public static final int SetDebug = 65;
    public static final int BaseReady = 66;
    public static final int WebviewCrash = 67;
    public static final int SpaceError = 68;
    public static final int OldServerReady = 69;
    public static final int CheckWebview = 699;

    private Activity mAct;
    private WebView mWebview;
    private WebView mLinkWebview;
    private static WebviewEngine ms_sdk;
    /**
     * Bound to the main looper so that every WebView call and every readiness-flag change happens
     * on the UI thread, even when the message comes from a download thread.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GamePageReady:
                    // Only the first GamePageReady after setGameUrl resets the flags counts, and
                    // later duplicates are dropped; msg.obj is the loader script built by
                    // processGamePage.
                    if (!pageReady) {
                        mGamePage = (String) msg.obj;
                        pageReady = true;
                        // Three-way gate: whichever of GamePageReady, BaseReady and OldServerReady
                        // arrives last calls pageIsReady, so their arrival order does not matter.
                        if (baseReady && oldServerReady) {
                            pageIsReady();
                        }
                    }
                    break;
                case NetworkError:
                    // Clearing initFlag lets the next setGameUrl round start, and makes
                    // pageIsReady and intoGame do nothing for the failed round.
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    GameCore.getInstance().dccReloadPage(null, null);
                    break;
                case SpaceError:
                    initFlag = false;
                    UtilLog.e("laya", "reloadPage webview net error");
                    // Same handling as NetworkError, but a user-facing text about low phone
                    // storage is passed as the first argument.
                    GameCore.getInstance().dccReloadPage("手机空间不足", null);
                    break;
                case WebviewCrash:
                    initFlag = false;
                    UtilLog.e("laya", "WebviewCrash");
                    GameCore.getInstance().dccReloadPage(null, null);
                    break;
                // RunJs and CallBackToJS evaluate the script the same way and differ only in the
                // log line; the script is skipped once destroy has nulled mWebview, and the null
                // callback discards the result.
                case RunJs: {
                    String js = (String) msg.obj;
                    UtilLog.d("laya", "chrome runJS: " + js);
                    if (mWebview != null) {
                        mWebview.evaluateJavascript(js, null);
                    }
                    break;
                }
                case CallBackToJS: {
                    String js = (String) msg.obj;
                    UtilLog.d("laya", "chrome CallBackToJS:" + js);
                    if (mWebview != null) {
                        mWebview.evaluateJavascript(js, null);
                    }
                    break;
                }
                case SetDebug:
                    WebView.setWebContentsDebuggingEnabled(true);
                    break;
                // Sent by the main view's onPageFinished once the bundled index page has loaded.
                case BaseReady:
                    if (!baseReady) {
                        baseReady = true;
                        if (pageReady && oldServerReady) {
                            pageIsReady();
                        }
                    }
                    break;
                case OldServerReady:
                    if (!oldServerReady) {
                        // msg.obj is the websocket address from the old server's config, or ""
                        // when there is no old URL or no address was found.
                        mOldServer = (String) msg.obj;
                        oldServerReady = true;
                        if (pageReady && baseReady) {
                            pageIsReady();
                        }
                    }
                    break;
                // evaluateJavascript reports the script's last value JSON-encoded, so a boolean
                // false arrives as the text "false". The flag is written with commit, which is
                // synchronous, so it is stored before System.exit ends the process.
                case CheckWebview: {
                    String js = (String) msg.obj;
                    if (mWebview != null) {
                        mWebview.evaluateJavascript(js, result -> {
                            if (result.equalsIgnoreCase("false")) {
                                mAct.getSharedPreferences("wbb", Context.MODE_PRIVATE).edit().putString("webgl", "false").commit();
                                System.exit(0);
                            }
                        });
                    }
                    break;
                }
            }
        }
    };

    /**
     * mGameUrl is the versioned base URL, mOldGameUrl the secondary server base or "", mGamePage
     * the script intoGame runs, and mOldServer the old server's websocket address.
     */
    private String mGameUrl = "";
    private String mOldGameUrl = "";
    private String mGamePage = "";
    private String mOldServer = "";
    private boolean pageReady = false;
    private boolean baseReady = false;
    private boolean oldServerReady = false;

    private Server mFileServer = null;
    /**
     * True from the moment setGameUrl accepts a version until intoGame runs or an error message
     * arrives; it blocks overlapping setGameUrl rounds and gates pageIsReady and intoGame.
     */
    private boolean initFlag = false;

    public static WebviewEngine getInstance() {
        if (ms_sdk == null)
            ms_sdk = new WebviewEngine();
        return ms_sdk;
    }

    /**
     * Fetches app.native.config and extracts an addrWss entry with a regex that needs a trailing
     * comma, so `addrWss: 'X',` yields X. WebSocketGet is then asked for the version, and
     * handler.update receives it on the callback's thread. An empty body, a missing address, a
     * null version or any exception each send NetworkError instead.
     */
    private void getUrlWithVersion(final String oldUrl, final GameCore.UrlVersionHandler handler) {
        Thread task = new Thread() {
            @Override
            public void run() {
                try {
                    Random random = new Random();
                    // The random query value only varies the URL so caches are bypassed; nextInt
                    // can be negative, giving for example rand=-42.
                    String url = oldUrl + "/app.native.config?rand=" + random.nextInt();
                    String result = HttpClient.getInstance().StringGet(url);
                    if (result == null || result.equals("")) {
                        UtilLog.e("laya", "getUrlWithVersion error1" + url);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                    } else {
                        UtilLog.d("laya", result);
                        String wsUrl = "";
                        Pattern pwss = Pattern.compile("addrWss\\s*:\\s*[\"']([^'\"]+)[\"']\\s*,");
                        Matcher mwss = pwss.matcher(result);
                        if (mwss.find()) {
                            // group(0) is the whole matched text and is only logged; group(1) is
                            // the address itself.
                            String wss = mwss.group(0);
                            wsUrl = mwss.group(1);
                            UtilLog.e("laya", wss + " " + wsUrl);
                        }
                        if (wsUrl == null || wsUrl.equals("")) {
                            UtilLog.e("laya", "getUrlWithVersion error3" + url);
                            mUpdateHandler.sendEmptyMessage(NetworkError);
                        } else {
                            HttpClient.getInstance().WebSocketGet(wsUrl, version -> {
                                if (version == null) {
                                    UtilLog.e("laya", "getUrlWithVersion error4" + url);
                                    mUpdateHandler.sendEmptyMessage(NetworkError);
                                } else {
                                    UtilLog.d("laya", "WebSocketGet get" + version);
                                    handler.update(version);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.d("laya", "getUrlWithVersion error2" + oldUrl + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        };
        task.start();
    }

    /**
     * Loads the bundled game/index.html with the local server's native_index.html as base URL, so
     * relative references resolve against that server, and its onPageFinished later sends
     * BaseReady. The remote native_index.html is then downloaded on a worker thread and handed to
     * processGamePage, which posts GamePageReady.
     */
    private void initGamePage(final String gameUrl, final String[] js) {
        SplashDialog.setLoadingStage(0);
        String page = Utils.getAssetsFile(mAct, "game/index.html");
        mWebview.loadDataWithBaseURL(mFileServer.getServerUrl() + "/native_index.html", page, "text/html", "utf-8", null);
        UtilLog.d("laya", "initGamePage start " + gameUrl);
        // The probe's final expression, webgl_support(), is the value the CheckWebview handler
        // checks; a false result stores the webgl flag and exits the app. The probe is queued, so
        // it runs after this UI task, against the page just started.
        CheckWebview("function webgl_support() {\n" +
                "    try {\n" +
                "        var canvas = document.createElement('canvas');\n" +
                "        return (!!window.WebGLRenderingContext && (canvas.getContext('webgl') || canvas.getContext('experimental-webgl'))) != null;\n" +
                "    } catch (e) {\n" +
                "        return false;\n" +
                "    }\n" +
                "};webgl_support();");
        Thread task = new Thread() {
            @Override
            public void run() {
                try {
                    Random random = new Random();
                    String url = gameUrl + "/native_index.html?rand=" + random.nextInt();
                    String result = HttpClient.getInstance().StringGet(url);
                    if (result == null || result.equals("")) {
                        UtilLog.e("laya", "initGamePage error1" + gameUrl);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                    } else {
                        UtilLog.d("laya", "initGamePage end " + gameUrl);
                        processGamePage(result, js);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.d("laya", "initGamePage error2" + mGameUrl + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        };
        task.start();
    }

    /**
     * An empty URL posts OldServerReady with "" at once so the gate is not held up. Otherwise the
     * config is fetched and a missing addrWss entry still reports ready with ""; only an empty
     * body or an exception becomes NetworkError.
     */
    private void oldGameServer(final String oldGameUrl) {
        if (oldGameUrl.length() <= 0) {
            Message msg = new Message();
            msg.what = OldServerReady;
            msg.obj = "";
            mUpdateHandler.sendMessage(msg);
            return;
        }
        UtilLog.d("laya", "oldGameServer start " + oldGameUrl);
        Thread task = new Thread() {
            @Override
            public void run() {
                try {
                    Random random = new Random();
                    String url = oldGameUrl + "/app.native.config?rand=" + random.nextInt();
                    String result = HttpClient.getInstance().StringGet(url);
                    if (result == null || result.equals("")) {
                        UtilLog.e("laya", "oldGameServer error1" + oldGameUrl);
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                    } else {
                        UtilLog.d("laya", "oldGameServer end " + oldGameUrl);
                        Pattern pwss = Pattern.compile("addrWss\\s*:\\s*[\"']([^'\"]+)[\"']\\s*,");
                        Matcher mwss = pwss.matcher(result);
                        String wsUrl = "";
                        if (mwss.find()) {
                            wsUrl = mwss.group(1);
                        }
                        if (wsUrl == null || wsUrl.equals("")) {
                            wsUrl = "";
                        }
                        Message msg = new Message();
                        msg.what = OldServerReady;
                        msg.obj = wsUrl;
                        mUpdateHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.d("laya", "oldGameServer error2" + oldGameUrl + " " + e.getMessage());
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        };
        task.start();
    }

    /**
     * Runs on the main thread once all three flags are set, and only while initFlag shows that
     * this round has not failed; it passes the versioned game URL to the file server.
     */
    private void pageIsReady() {
        if (initFlag) {
            mFileServer.updateDcc(mGameUrl);
        }
    }

    /**
     * Builds the script intoGame will run: each caller entry followed by ";\n", then a loadJs call
     * listing the src of every script tag marked loader="laya". For example, js {"a=1"} and a page
     * with <script loader="laya" src="x.js"> and <script src="y.js"> give
     * a=1;\nloadJs(["x.js"]);\n. Comments are stripped first, so commented-out script tags are not
     * collected.
     */
    private void processGamePage(String html, String[] js) {
        Pattern p = Pattern.compile("<!--[\\s\\S]*?-->");
        Matcher m = p.matcher(html);
        html = m.replaceAll("");

        // Groups: 1 is the closing slash, 2 the tag name, 3 the attribute text and 4 a
        // self-closing slash. Closing </script> tags also match, but they have no attributes and
        // are skipped.
        p = Pattern.compile("<(/|)([\\w.]+)(?: +|)?([^>]*?)(/|)>");
        m = p.matcher(html);

        StringBuilder path = new StringBuilder();
        for (String e : js) {
            path.append(e).append(";\n");
        }
        path.append("loadJs([");
        boolean flag = false;
        while (m.find()) {
            String tag = m.group(2);
            if (!Objects.equals(tag, "script")) continue;
            String attrs = m.group(3);
            boolean islay = false;
            String src = "";
            if (attrs != null && !attrs.equals("")) {
                // Only quoted values match, so an unquoted value such as src=x.js is ignored.
                Pattern attr = Pattern.compile("(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
                Matcher mAttr = attr.matcher(attrs);
                while (mAttr.find()) {
                    String attrName = mAttr.group(1);
                    String value = mAttr.group(2);
                    if (attrName != null && value != null) {
                        // The matched value still carries its quotes and is always at least two
                        // characters long, so the substring removes them; '' becomes "".
                        if (!Objects.equals(value, "")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        if (attrName.equals("loader") && value.equals("laya")) {
                            islay = true;
                        }
                        if (attrName.equals("src")) {
                            src = value;
                        }
                    }
                }
            }
            if (islay && !src.equals("")) {
                // JSONObject.quote turns the path into an escaped JavaScript string literal.
                path.append(JSONObject.quote(src)).append(",");
                flag = true;
            }
        }
        // The trailing comma is dropped only when at least one path was added; with none the
        // output is loadJs([]).
        if (flag) {
            path.setLength(path.length() - 1);
        }
        path.append("]);\n");
        UtilLog.d("laya", "processGamePage path=>" + path);
        Message msg = new Message();
        msg.what = GamePageReady;
        msg.obj = path.toString();
        mUpdateHandler.sendMessage(msg);
    }

    /**
     * Queues the script for evaluation on the main thread; only a result of "false" has an effect,
     * described in the handler.
     */
    public void CheckWebview(String js) {
        Message msg = new Message();
        msg.what = CheckWebview;
        msg.obj = js;
        mUpdateHandler.sendMessage(msg);
    }

    /**
     * String.valueOf turns a null argument into the text "null", so JavaScript receives the string
     * "null" rather than null. The call is queued and runs on the main thread.
     */
    public void callBackToJS(String sign, String error, String result) {
        String js = "window.jsBriage.callBackToJS(" + JSONObject.quote(String.valueOf(sign)) + ", "
                + JSONObject.quote(String.valueOf(error)) + ", " + JSONObject.quote(String.valueOf(result)) + ")";
        Message msg = new Message();
        msg.what = CallBackToJS;
        msg.obj = js;
        mUpdateHandler.sendMessage(msg);
    }

    /**
     * Hides and blanks the link view, turns off its JavaScript and pauses it, but keeps the
     * object; openLink resumes it and turns JavaScript back on.
     */
    public void closeLink() {
        if (mLinkWebview != null) {
            mLinkWebview.setVisibility(View.INVISIBLE);
            mLinkWebview.getSettings().setJavaScriptEnabled(false);
            mLinkWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mLinkWebview.onPause();
        }
    }

    /**
     * Stops the file server and tears down both views, detaching each from its parent before
     * destroying it. The fields are nulled so that later handler messages skip evaluation and the
     * next initView starts a new server.
     */
    public void destroy() {
        if (mFileServer != null) {
            mFileServer.closeAllConnections();
            mFileServer = null;
        }
        if (mWebview != null) {
            ViewParent parent = mWebview.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebview);
            }
            mWebview.getSettings().setJavaScriptEnabled(false);
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();
            mWebview.removeAllViews();
            mWebview.destroy();
            mWebview.clearFormData();
            mWebview.clearAnimation();
            mWebview = null;
        }
        if (mLinkWebview != null) {
            ViewParent parent = mLinkWebview.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mLinkWebview);
            }
            mLinkWebview.getSettings().setJavaScriptEnabled(false);
            mLinkWebview.clearHistory();
            mLinkWebview.removeAllViews();
            mLinkWebview.destroy();
            mLinkWebview = null;
        }
    }

    /**
     * Needs initView to have set mAct and mWebview, because its render-process handler forwards to
     * the main view's client. The view fills R.id.layer but stays invisible until openLink
     * positions and shows it.
     */
    public void initLinkWebview() {
        mLinkWebview = new WebView(mAct);
        mLinkWebview.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        ((RelativeLayout) mAct.findViewById(R.id.layer)).addView(mLinkWebview);

        mLinkWebview.setBackgroundColor(Color.parseColor("#ffffff"));
        mLinkWebview.setVerticalScrollBarEnabled(false);
        mLinkWebview.setInitialScale(0);
        mLinkWebview.setVisibility(View.INVISIBLE);
        mLinkWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mLinkWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // 与游戏页共用渲染进程，交给游戏页的处理
                return mWebview.getWebViewClient().onRenderProcessGone(view, detail);
            }
        });

        WebSettings webSettings = mLinkWebview.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setAllowContentAccess(false);
        // The later of the two setAllowFileAccess calls wins, so this view ends up with file
        // access enabled.
        webSettings.setAllowFileAccess(true);
    }

    /**
     * A null act keeps the previous activity. A second call destroys the old views and server
     * first. Ports are tried from 34500 through 34599, and the first one for which the Server
     * constructor does not throw is kept; if all 100 fail, mFileServer stays null and the last
     * failure is reported.
     */
    public void initView(Activity act) {
        if (act != null) {
            mAct = act;
        }
        if (mWebview != null) {
            destroy();
        }
        if (mFileServer == null) {
            int port = 34500;
            for (int i = 0; i < 100; i++) {
                try {
                    mFileServer = new Server(mAct, port);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (i >= 99) {
                        UtilLog.sentry("laya", "WebServer start failed" + e.getMessage());
                    }
                }
                port++;
            }
        }
        mWebview = new WebView(mAct);
        mWebview.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        ((RelativeLayout) mAct.findViewById(R.id.layer)).addView(mWebview);

        mWebview.setBackgroundColor(Color.parseColor("#000000"));
        mWebview.setVerticalScrollBarEnabled(false);
        mWebview.setInitialScale(0);
        // Clearing the cache, including disk files, makes each initialization fetch game resources
        // again.
        mWebview.clearCache(true);

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDatabaseEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setAllowContentAccess(false);
        WebView.setWebContentsDebuggingEnabled(true);

        // Exposed to pages as window.javaBriage. Calls arrive on a WebView background thread, so
        // they are posted to the main-thread handler; the target is chosen by substring, and any
        // className containing ".JSBridge" or ".Market" matches.
        class JavaScriptInterface {
            @JavascriptInterface
            public void call(String className, String funcName, String paramsStr) {
                if (className.contains(".JSBridge")) {
                    mUpdateHandler.post(() -> JSBridge.callFunc(funcName, paramsStr));
                } else if (className.contains(".Market")) {
                    mUpdateHandler.post(() -> Market.callFunc(funcName, paramsStr));
                } else {
                    UtilLog.e("laya", "JavaScriptInterface call error no obj");
                }
            }
        }
        mWebview.addJavascriptInterface(new JavaScriptInterface(), "javaBriage");

        class MyWebChromeClient extends WebChromeClient {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Error-level console messages are logged and marked handled by returning true;
                // others return false and get default handling.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    UtilLog.e("laya",
                            "js log " + message.message() +
                                    " -- From line " + message.lineNumber() +
                                    " of " + message.sourceId()
                    );
                    return true;
                }
                return false;
            }
        }
        mWebview.setWebChromeClient(new MyWebChromeClient());

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                UtilLog.d("laya", "onPageFinished: " + url);
                mUpdateHandler.sendEmptyMessage(BaseReady);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash false means the system killed the renderer to reclaim memory. The link
                // view is rebuilt and hidden again, while the main view is detached, destroyed and
                // reported through WebviewCrash for a reload. Returning true tells the WebView the
                // app has handled it and should keep running; a real crash returns false, which
                // lets the default handling end the app.
                if (!detail.didCrash()) {
                    if (view == mLinkWebview) {
                        if (mLinkWebview != null) {
                            ViewParent parent = mLinkWebview.getParent();
                            if (parent != null) {
                                ((ViewGroup) parent).removeView(mLinkWebview);
                            }
                            mLinkWebview.destroy();
                        }
                        initLinkWebview();
                        closeLink();
                        return true;
                    } else {
                        UtilLog.e("laya", "System killed the WebView rendering process to reclaim memory. Recreating...");

                        if (mWebview != null) {
                            ViewParent parent = mWebview.getParent();
                            if (parent != null) {
                                ((ViewGroup) parent).removeView(mWebview);
                            }
                            mWebview.destroy();
                        }

                        mUpdateHandler.sendEmptyMessage(WebviewCrash);
                        return true;
                    }
                } else {
                    UtilLog.e("laya", "The WebView rendering process crashed!");
                    return false;
                }
            }

            // Returning true blocks every navigation the page starts itself, so the game page
            // cannot navigate away; loads started from code here are not affected.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                UtilLog.d("laya", "shouldOverrideUrlLoading: " + url);
                return true;
            }
        };
        mWebview.setWebViewClient(webViewClient);
    }

    /**
     * Runs once per successful round, since initFlag is cleared first. The readiness flags are not
     * checked: if GamePageReady has not arrived, mGamePage is "" and only the oldAddr assignment
     * runs.
     */
    public void intoGame() {
        if (initFlag) {
            initFlag = false;
            runJS(mGamePage + "window[\"oldAddr\"]=" + JSONObject.quote(String.valueOf(mOldServer)));
        }
    }

    /**
     * json needs x, y, w, h and url; positions are scaled by screen density, while topAdd is added
     * afterwards in physical pixels. For example, density 3, y 10 and topAdd 24 give a top margin
     * of 54. A missing key throws JSONException, and the view is hidden again.
     */
    public void openLink(String json, int topAdd) {
        DisplayMetrics dm = mAct.getResources().getDisplayMetrics();
        float devicePixelRatio = dm.density;
        if (mLinkWebview != null) {
            mLinkWebview.onResume();
            mLinkWebview.getSettings().setJavaScriptEnabled(true);
            try {
                JSONObject pos = new JSONObject(json);
                mLinkWebview.setVisibility(View.VISIBLE);

                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                margin.topMargin = (int) (pos.getInt("y") * devicePixelRatio) + topAdd;
                margin.leftMargin = (int) (pos.getInt("x") * devicePixelRatio);
                margin.width = (int) (pos.getInt("w") * devicePixelRatio);
                margin.height = (int) (pos.getInt("h") * devicePixelRatio);
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(margin);
                mLinkWebview.setLayoutParams(rllp);
                mLinkWebview.loadUrl(pos.getString("url"));
            } catch (JSONException e) {
                UtilLog.e("laya", "openLink call error1 " + e.getMessage());
                e.printStackTrace();
                mLinkWebview.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void postMessage(int what) {
        mUpdateHandler.sendEmptyMessage(what);
    }

    // 消息通知
    public void runJS(String js) {
        // Queued rather than evaluated directly, so it can be called from any thread, and scripts
        // run in order on the main thread.
        Message msg = new Message();
        msg.what = RunJs;
        msg.obj = js;
        mUpdateHandler.sendMessage(msg);
    }

    public void setDebug() {
        mUpdateHandler.sendEmptyMessage(SetDebug);
    }

    public void setGameUrl(String gameUrl, String gameUrlOld, String[] js) {
        if (gameUrl.endsWith("/")) {
            gameUrl = gameUrl.substring(0, gameUrl.length() - 1);
        }
        if (!(gameUrl.startsWith("http://") || gameUrl.startsWith("https://"))) {
            UtilLog.e("laya", "webview gameurl error " + gameUrl);
            return;
        }
        if (gameUrl.replace("://", "").contains("//")) {
            UtilLog.e("laya", "webview gameurl error " + gameUrl);
            return;
        }
        final String oldUrl = gameUrl;
        // The version arrives off the UI thread, so the rest hops to it. It is ignored while a
        // round is running (initFlag true) or when there is no main view.
        getUrlWithVersion(gameUrl, version -> mAct.runOnUiThread(() -> {
            if (mWebview != null) {
                if (initFlag) return;
                initFlag = true;

                GameCore.getInstance().clearCheckDccTimer();

                // The flags must be cleared before the two loads below start, or a stale true flag
                // could fire pageIsReady too early.
                pageReady = false;
                baseReady = false;
                oldServerReady = false;

                // "main" keeps the base URL; any other version is added as a path segment, so
                // version v2 gives base/v2.
                if (!version.equals("main")) {
                    mGameUrl = oldUrl + "/" + version;
                } else {
                    mGameUrl = oldUrl;
                }
                mOldGameUrl = "";
                // The old server is used only when it is non-empty and differs from the validated
                // base URL; otherwise oldGameServer gets "" and reports ready at once.
                if (gameUrlOld.length() > 0 && !gameUrlOld.equals(oldUrl)) {
                    mOldGameUrl = gameUrlOld;
                }

                mGamePage = "";
                mOldServer = "";

                oldGameServer(mOldGameUrl);
                initGamePage(mGameUrl, js);
            }
        }));
    }

    public void softKeyboardEvt(Boolean show, int height) {
        // show and height are pasted in as JavaScript literals (true/false and a number), and the
        // page receives an "onSoftKeyboard" event with [show, height].
        runJS("if(app&&app.manager&&app.manager.event) app.manager.event(\"onSoftKeyboard\", [" + show + ", " + height + "])");
    }
}
