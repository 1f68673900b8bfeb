/*
 * Shows a titled WebView page with a back icon that dismisses the dialog. onCreate inflates the
 * views, enables JavaScript and DOM storage, and shows a loading dialog that each finished page
 * hides. It also registers a bridge that opens URLs in another app, and only then loads the page.
 * For the customer-service title, the URL is first extended with signed account and app
 * parameters; any other title loads the URL unchanged.
 */
package com.zalbetix.sdk.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.api.network.XYData;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.http.api.httpUtils;
import com.xy.group.view.LoadingProgressDialog;
import com.xy.group.xysdk.model.init.SDKDataConfig;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDialog extends Dialog implements View.OnClickListener {

    /**
     * Created once per dialog in onCreate and reused if the dialog is created again.
     */
    public LoadingProgressDialog loadingDialog;

    private Context mContext;
    private Activity mActivity;

    private ImageView iv_web_back;
    private TextView tv_web_title;
    private WebView webView;
    private String str_title;
    private String str_url;
    /**
     * The signed URL that initData builds for the customer-service page.
     */
    private String gs_url;
    private String access_token;
    private String app_id;
    private String md_id;
    private String tm;
    private String sign;

    /**
     * The context is cast to Activity, and title must be non-null because initData calls equals on
     * it.
     */
    public WebViewDialog(Context context, String title, String url) {
        super(context, JJUtils.getStyleResId(context, "xy_style_dialog_window_translucent"));
        mContext = context;
        mActivity = (Activity) context;
        str_title = title;
        str_url = url;
    }

    /**
     * Must run after onCreate has found webView. The title "客服服务中心" selects the signed path. That
     * path uses tm in Unix seconds and the access_token of the stored account, which stays null
     * when no account is stored. It puts the app id under cchid and also adds mdid.
     * httpUtils.getKey signs those four entries, and the five values are copied into JSON and
     * joined onto str_url.
     */
    private void initData() {
        LogUtils.d("WebViewDialog ---> str_title: " + str_title);
        if (str_title.equals("客服服务中心")) {
            HashMap<String, String> map = new HashMap<>();
            JSONObject jsonObject = new JSONObject();

            JSONObject accountJson = XYData.getAccountUserinfo();
            LogUtils.d("WebViewDialog ---> jsonObject: " + (accountJson != null));
            if (accountJson != null) {
                access_token = accountJson.optString("access_token");
            }
            tm = System.currentTimeMillis() / 1000 + "";
            app_id = SDKDataConfig.getAppID(mContext);
            md_id = SDKDataConfig.getMDID(mContext);

            map.put("tm", tm);
            map.put("access_token", access_token);
            map.put("cchid", app_id);
            map.put("mdid", md_id);
            LogUtils.w("WebViewDialog ---> map no sign= " + map.keySet());

            try {
                sign = httpUtils.getKey(map, mContext);
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogUtils.w("WebViewDialog ---> map= " + sign);

            try {
                jsonObject.put("tm", tm);
                jsonObject.put("access_token", access_token);
                jsonObject.put("cchid", app_id);
                jsonObject.put("mdid", md_id);
                jsonObject.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            gs_url = HttpUtils.jointURL(str_url, jsonObject);
            LogUtils.d("WebViewDialog ---> url: " + str_url);
            webView.loadUrl(gs_url);
        } else {
            webView.loadUrl(str_url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == JJUtils.getIDResId(getContext(), "xy_iv_web_view_back")) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JJUtils.getLayoutResId(getContext(), "xy_dialog_web_view"));
        iv_web_back = findViewById(JJUtils.getIDResId(getContext(), "xy_iv_web_view_back"));
        tv_web_title = findViewById(JJUtils.getIDResId(getContext(), "xy_tv_web_view_title"));
        webView = findViewById(JJUtils.getIDResId(getContext(), "xy_web_view_content"));

        iv_web_back.setOnClickListener(this);
        tv_web_title.setText(str_title);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置让JavaScript 可用
        webSettings.setDomStorageEnabled(true); // 打开本地存储供JS调用
        webSettings.setDatabaseEnabled(true);

        if (loadingDialog == null) {
            loadingDialog = new LoadingProgressDialog(mContext);
        }
        loadingDialog.show();

        // Hides the loading dialog on every finished page, including later navigations.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
            }
        });

        // 注册JS接口,页面中以 androidJSPlug 调用
        webView.addJavascriptInterface(new JavaScriptInterface(), "androidJSPlug");

        // Runs last so the client and bridge are in place before the first load.
        initData();
    }

    /**
     * Exposed to page scripts as androidJSPlug.startWeb(url); it opens the URL with ACTION_VIEW in
     * whichever app handles it, started in a new task.
     */
    final class JavaScriptInterface {
        @JavascriptInterface
        public void startWeb(String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        }
    }
}
