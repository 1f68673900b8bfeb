/*
 * Stand-in for the host's WebView page side (no browser engine runs under Robolectric): it prints
 * every URL and page a WebView loads and every script the app runs in a page, reports page loads to
 * the WebViewClient (onPageFinished) as a browser would, and keeps the views so page calls can be
 * handed to their JavaScript interfaces.
 */
package standin.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Logs loads and page scripts, keeps interface-bearing views, and posts onPageFinished to the main
 * looper after each load in place of a browser engine.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** Every script run in a page, in order. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Every WebView that got a JavaScript interface, newest last. */
    public static final List<WebView> views = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView self;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Host.print("[webview] load " + url);
        finished(url);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // Unlike a real WebView, empty or null data never produces an onPageFinished here.
        if (data != null && data.length() > 0) {
            Host.print("[webview] load page " + data.length() + " chars at " + baseUrl);
            finished(baseUrl);
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        scripts.add(script);
        Host.print("[js] " + script);
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        views.remove(self);
        views.add(self);
    }

    private void finished(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageFinished(self, url);
            }
        });
    }
}
