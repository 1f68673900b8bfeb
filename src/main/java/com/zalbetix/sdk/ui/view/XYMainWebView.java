/*
 * Defines the WebView used as the content of XYMainWebWindow, set up at construction with the same
 * settings, cookies and XYModel JavaScript interface as XWebView. It shows a loading dialog when
 * created and closes it on onPageFinished or in destroy. Its WebViewClient only logs page starts,
 * errors and SSL errors. It sets no WebChromeClient and does not override URL loading, so the
 * owning window installs the chrome client and in-page links are loaded by the WebView itself.
 */
package com.zalbetix.sdk.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalbetix.sdk.callback.WebViewControl;
import com.zalbetix.sdk.ui.fragment.WebJavascriptInterface;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.view.LoadingProgressDialog;

public class XYMainWebView extends WebView {

    private static final String TAG = "jill";


    private LoadingProgressDialog dialog;

    private WebViewControl mCallback;

    public XYMainWebView(Context context, AttributeSet attrs, int defStyleAttr, WebViewControl callback) {
        super(context, attrs, defStyleAttr);
        init(context, callback);
    }

    public XYMainWebView(Context context, AttributeSet attrs, WebViewControl callback) {
        this(context, attrs, Resources.getSystem().getIdentifier("webViewStyle", "attr", "android"), callback);
    }


    public XYMainWebView(Context context, WebViewControl callback) {
        super(context);
        init(context, callback);
    }


    /**
     * The callback is stored before initWebViewSettings so that the JavaScript interface receives
     * it; the loading dialog shown here is closed by the first onPageFinished or by destroy,
     * whichever comes first.
     */
    private void init(Context context, WebViewControl callback) {
        this.mCallback = callback;
        dialog = new LoadingProgressDialog(context);
        dialog.show();
        initWebViewSettings();
    }



    private void initWebViewSettings() {
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        // Page scripts reach a WebJavascriptInterface built around mCallback under the global name
        // XYModel; for XYMainWebWindow that callback is the window itself.
        addJavascriptInterface(new WebJavascriptInterface(mCallback), "XYModel");
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.setWebViewClient(mWebViewClient);
        // 隐藏滚动条
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

    }


    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.d("onPageFinished=====" + url);
            //取消 显示加载中
            if (!(dialog == null) || dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.d("onPageStarted=====" + url);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            LogUtils.d("onReceivedError=====" + error);
            // The error description is read only on API 23 (M) and later; older versions log just
            // the request method and URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogUtils.d("加载异常：" + request.getMethod() + "===" + request.getUrl().toString() + "***ERR***" + error.getDescription().toString());
            } else{
                LogUtils.d("加载异常：" + request.getMethod() + "===" + request.getUrl().toString());
            }


        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtils.d("onReceivedSslError=====" + error);
        }


    };

    @Override
    public void destroy() {
        dialog.dismiss();
        super.destroy();
    }





}
