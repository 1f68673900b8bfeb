/*
 * Callbacks a web page's host window implements so the page can drive titles, toasts, loading
 * state, result reporting, account switching and url routing, including opening another page.
 */
package com.zalbetix.sdk.callback;

/**
 * What the SDK's web pages (XWebView, XYMainWebView, WebJavascriptInterface) ask of the window
 * holding them.
 */
public interface WebViewControl {
    void showWebFragment(String title, String url);

    void setTitle(String title);

    void showToast(String msg);

    void showLoadingView();

    void hideLoadingView();

    void onSuccess();

    void onFail(String msg);

    void jsSwitchAccount();

    /** true when the url was handled here and the page must not load it. */
    boolean openUrl(String url, boolean newWindow);

    void hideWebFragment();
}
