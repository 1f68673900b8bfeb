/*
 * Bridge that exposes four methods to page JavaScript. The WebView calls @JavascriptInterface
 * methods on a background thread, so each method only posts a Message. UIHandler, bound to the
 * main looper, then calls the matching WebViewControl method on the UI thread.
 */
package com.zalbetix.sdk.ui.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.zalbetix.sdk.callback.WebViewControl;
import com.zalbetix.sdk.util.LogUtils;

/**
 * Web JavaScript 接口实现类
 **/
public class WebJavascriptInterface {

    /**
     * These codes only route messages between the JS methods and UIHandler; they must simply be
     * distinct.
     */
    private static final int CLOSE_WINDOW = 11; // 结束整个混服页面
    private static final int SWITCH_ACCOUNT = 13; // 返回用户，跳转登录页面
    private static final int ONFAIL = 30; // 支付失败
    private static final int ONSUCCESS = 31; // 支付成功
    private final UIHandler mHandler;

    /**
     * UI Handler 用于处理与 UI 有关的操作
     *
     */
    private static class UIHandler extends Handler {

        /**
         * May be null, in which case every message is dropped.
         */
        private final WebViewControl mWebViewControl;

        UIHandler(WebViewControl webViewControl) {
            // Binding to the main looper makes handleMessage run on the UI thread whichever thread
            // sends the message.
            super(Looper.getMainLooper());
            this.mWebViewControl = webViewControl;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mWebViewControl == null) {
                return;
            }

            switch (msg.what) {
                // A failure is forwarded only when a message string came with it; a null from
                // JavaScript is dropped without calling onFail.
                case ONFAIL:
                    // 执行形游 平台的onfail 方法
                    if (msg.obj != null) {
                        mWebViewControl.onFail((String) msg.obj);
                    }
                    break;

                case ONSUCCESS:
                    // 执行形游 平台的onsuccess 方法
                    mWebViewControl.onSuccess();
                    break;

                case CLOSE_WINDOW:
                    mWebViewControl.hideWebFragment();
                    break;

                case SWITCH_ACCOUNT:
                    mWebViewControl.jsSwitchAccount();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public WebJavascriptInterface(WebViewControl webViewControl) {
        this.mHandler = new UIHandler(webViewControl);
    }

    /**
     * 关闭Web 窗口
     */
    @JavascriptInterface
    public void closeWindow() {
        LogUtils.d("调用了closeWindow==");
        // obtainMessage already targets mHandler; the pay methods use Message.obtain instead, and
        // sendMessage sets the target there, so both routes behave the same.
        final Message message = this.mHandler.obtainMessage();
        message.what = CLOSE_WINDOW;
        this.mHandler.sendMessage(message);

    }

    /**
     * 切换账号
     *
     */
    @JavascriptInterface
    public void switchAccount() {
        LogUtils.d("调用了switchAccount==");
        final Message message = this.mHandler.obtainMessage();
        message.what = SWITCH_ACCOUNT;
        this.mHandler.sendMessage(message);


    }

    /**
     * 内购succuss 回调
     *
     */
    @JavascriptInterface
    public void onPaySuccess() {
        LogUtils.d("*****************调用了onSuccess**********31");
        Message message = Message.obtain();
        message.what = ONSUCCESS;
        this.mHandler.sendMessage(message);

    }

    /**
     * 内购fail 回调
     *
     */
    @JavascriptInterface
    public void onPayFail(String data) {
        LogUtils.d("*****************调用了onFail**********30");
        Message message = Message.obtain();
        message.what = ONFAIL;
        // The JavaScript string travels as obj; a null here means the handler skips onFail.
        message.obj = data;
        this.mHandler.sendMessage(message);
    }

}
