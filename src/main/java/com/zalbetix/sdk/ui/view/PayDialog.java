/*
 * Shows a checkout dialog for one order and starts payment through the chosen provider. The
 * constructor reads the order fields from the given JSON, and onCreate builds the views, fills
 * them and sets up the WebView. The confirm button then sends a signed pay request for the checked
 * method. For alipay, the returned URL is loaded into the WebView, whose client hands alipay links
 * to an external activity; when the page calls backGame, a Handler polls the order state until it
 * is paid or the query fails. For wxpay, a PayThread is queued, the returned URI is launched as an
 * intent, and the dialog closes.
 */
package com.zalbetix.sdk.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalbetix.sdk.callback.ApiCallback;
import com.zalbetix.sdk.pay.PayThread;
import com.zalbetix.sdk.pay.ThreadPoolManager;
import com.zalbetix.sdk.ui.XYBaseImpl;
import com.zalbetix.sdk.util.APKUtils;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.http.api.HttpManager;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.api.httpUtils;
import com.xy.group.http.client.OpenCallBack;
import com.xy.group.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDialog extends Dialog implements View.OnClickListener {

    /**
     * Shown when confirm is pressed; hidden by a failed pay request, by onStop, or when an alipay
     * link cannot open and the app is missing.
     */
    public ProgressDialog progressDialog;
    /**
     * Created only in startAlipayChecking; stopChecking dismisses it and is reached only from
     * check callbacks, which run after polling has started.
     */
    public ProgressDialog checkDialog;

    protected ApiCallback mCallback;

    private Activity mActivity;
    private Context mContext;

    private ImageView iv_close;
    private TextView tv_product;
    private TextView tv_red_price;
    private TextView tv_gone;
    private RadioGroup radioGroup;
    private RadioButton wechatPayBtn;
    private RadioButton aliPayBtn;
    private Button confirmPayBtn;

    private WebView mWebView;

    /**
     * Order data from the caller; the constructor reads it once, and addPayParams reads it again
     * for every request.
     */
    private JSONObject payJson;
    /**
     * Raw payment configuration as a JSON string, parsed by initData for its alipay and wxpay
     * keys. This and the three fields below are static, so they hold the values of the most
     * recently constructed dialog for every instance.
     */
    public static String payWay;
    public static String orderId;
    public static String productName;
    public static String redPrice;
    /**
     * Signature from the latest addPayParams call.
     */
    private String sign;
    private boolean checked = true;

    /**
     * Created on the first finished page and reused; each later page finish calls start on the
     * same object.
     */
    private CountDownTimer countDownTimer;

    /**
     * Payment codes parsed from payWay; an empty value means the method is not configured and its
     * radio button is hidden.
     */
    public String alipay;
    public String wechatPay;

    /**
     * Non-null only while alipay polling runs; startAlipayChecking uses it to avoid starting a
     * second loop.
     */
    private Handler handler;
    private Runnable runnable;
    public static ConcurrentHashMap<String, Thread> consoleThreadMap = new ConcurrentHashMap<>();

    /**
     * Sets up only the base dialog; payJson, progressDialog and the static order fields keep
     * whatever values they already had.
     */
    public PayDialog(Context context) {
        super(context);
    }

    /**
     * The context is cast to Activity, so it must be one, and jsonObject must be non-null; missing
     * keys become empty strings through optString.
     */
    public PayDialog(Context context, JSONObject jsonObject) {
        super(context, JJUtils.getStyleResId(context, "sdkDialogStyle"));
        mActivity = (Activity) context;
        mContext = context;
        payJson = jsonObject;
        orderId = payJson.optString("m_order_no");
        productName = payJson.optString("product_name");
        redPrice = payJson.optString("order_amt");
        payWay = payJson.optString("payment");
        progressDialog = new ProgressDialog(mContext);
    }

    /**
     * Asks the server once for the state of orderId. A failed request ends polling and reports 203
     * to XYBaseImpl. A 200 response whose data has state "1" ends polling and reports 0. Any other
     * state, a non-200 code or data that fails to parse leaves polling running for the next tick.
     */
    private void check() {
        new HttpManager(mContext).queryOrderRequest(orderId, new OpenCallBack() {

            @Override
            public void onFail(int code, String msg) {
                stopChecking();
                XYBaseImpl.getInstance().payNotify(203, "支付失败");
                ToastUtils.show(mContext, "支付失败");
            }

            @Override
            public void onSuccess(ResponseData responseData) {
                if (responseData.getCode() == 200) {
                    LogUtils.d("check AliPay order state: " + responseData.toString());
                    String data = responseData.getData();
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String state = jsonObject.optString("state");
                        if (state.equals("1")) {
                            stopChecking();
                            XYBaseImpl.getInstance().payNotify(0, "支付成功");
                            ToastUtils.show(mContext, "支付成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Must run after initView, because it writes to the views found there. Example: payWay
     * {"alipay":"a1"} gives alipay "a1" and wechatPay "", so the WeChat button is hidden and
     * tv_gone is shown. If payWay is not valid JSON, both stay null and both buttons are hidden.
     */
    private void initData() {
        tv_product.setText(productName);
        tv_red_price.setText("￥" + redPrice);
        LogUtils.d("PayDialog --- payWay " + payWay);

        try {
            JSONObject payWay_json = new JSONObject(payWay);
            alipay = payWay_json.optString("alipay");
            wechatPay = payWay_json.optString("wxpay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("PayDialog --- alipay: " + alipay + ", wechatPay: " + wechatPay);

        // 设置点击事件
        iv_close.setOnClickListener(this);
        confirmPayBtn.setOnClickListener(this);

        // 未配置的支付方式隐藏
        if (TextUtils.isEmpty(alipay)) {
            aliPayBtn.setVisibility(View.GONE);
            tv_gone.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(wechatPay)) {
            wechatPayBtn.setVisibility(View.GONE);
            tv_gone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the layout and every view id by name through JJUtils, so these names must match the
     * packaged resources.
     */
    private void initView() {
        setContentView(JJUtils.getLayoutResId(getContext(), "xy_dialog_pay"));
        iv_close = (ImageView) findViewById(JJUtils.getIDResId(getContext(), "xy_iv_pay_close"));
        tv_product = (TextView) findViewById(JJUtils.getIDResId(getContext(), "xy_tv_product"));
        tv_red_price = (TextView) findViewById(JJUtils.getIDResId(getContext(), "xy_tv_price_pay"));
        radioGroup = (RadioGroup) findViewById(JJUtils.getIDResId(getContext(), "xy_radioGroup"));
        wechatPayBtn = (RadioButton) findViewById(JJUtils.getIDResId(getContext(), "xy_rb_wechat_pay"));
        aliPayBtn = (RadioButton) findViewById(JJUtils.getIDResId(getContext(), "xy_rb_alipay"));
        confirmPayBtn = (Button) findViewById(JJUtils.getIDResId(getContext(), "xy_confirm_pay"));
        tv_gone = (TextView) findViewById(JJUtils.getIDResId(getContext(), "xy_tv_pay_set_gone"));
    }

    /**
     * The page loaded here runs the alipay flow; the bridge registered as androidPayJSPlug lets
     * that page call backGame.
     */
    private void initWebView() {
        mWebView = (WebView) findViewById(JJUtils.getIDResId(getContext(), "xy_web_view_pay"));

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportMultipleWindows(true); // 多窗口
        webSettings.setDomStorageEnabled(true); // 打开本地存储供JS调用
        webSettings.setGeolocationEnabled(true); // 启用地理定位
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        // 设置js交互
        mWebView.addJavascriptInterface(new JSBridge(), "androidPayJSPlug");
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Built as a field initializer, so it already exists when initWebView attaches it in onCreate.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every finished page, whatever its URL, arms a one-second timer whose onFinish
            // dismisses the whole dialog.
            if (countDownTimer == null) {
                countDownTimer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        dismiss();
                    }
                };
            }
            countDownTimer.start();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs with an alipay prefix go to whichever activity handles the URI. If starting it
            // throws, the dialog is dismissed when the app is present; otherwise the spinner
            // closes and an install prompt is shown.
            if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                LogUtils.d("shouldOverrideUrlLoading --- url1: " + url);
                try {
                    mActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    if (isAlipayInstall()) {
                        dismiss();
                    } else {
                        progressDialog.dismiss();
                        ToastUtils.show(mContext, "请先安装支付宝，再支付");
                    }
                }
                return true;
            } else if (url.startsWith("http") || url.startsWith("https")) {
                LogUtils.d("shouldOverrideUrlLoading --- url2: " + url);
            }
            // Every remaining URL, h5sdk or not, is loaded in this same WebView and reported as
            // handled.
            if (url.startsWith("https://h5sdk")) {
                LogUtils.d("shouldOverrideUrlLoading --- url3: " + url);
                view.loadUrl(url); //为当前webView加载请求地址
                return true;
            }
            LogUtils.d("shouldOverrideUrlLoading --- url4: " + url);
            view.loadUrl(url); //为当前webView加载请求地址
            return true;
        }
    };

    /**
     * Queues a PayThread for the order on the shared pool; only the wxpay path calls it, just
     * before the WeChat intent is launched.
     */
    private void startChecking(String order) {
        LogUtils.d("PayDialog --- startChecking");
        ThreadPoolManager.getInstance().addExecuteTask(new PayThread(mContext, order));
    }

    /**
     * 微信APP是否存在
     * 注册微信客户端
     */
    private boolean isWXAppInstalledAndSupported() {
        // Registers the app id with the WeChat SDK before asking whether the client is installed;
        // onClick only logs the result.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(getContext(), null);

        msgApi.registerApp("WECHAT_APP_ID");
        return msgApi.isWXAppInstalled() && msgApi.isWXAppInstalled();
    }

    /**
     * 微信第三方支付跳转到微信app
     */
    private void startThirdPayActivity(String url) {
        // Parses the server URL as an intent URI. Clearing the component and selector and adding
        // BROWSABLE leaves only the data and categories to pick the app that opens it. Any
        // failure, including no app that can handle it, shows the install-WeChat prompt.
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("请先安装微信，再支付");
            ToastUtils.show(mContext, "请先安装微信，再支付");
        }
    }

    /**
     * 支付宝-返回游戏后轮询判断是否完成支付
     */
    private void startAlipayChecking() {
        // Repeated backGame calls return here while a loop exists. Example: a call at 0 s checks
        // at 1 s, 6 s, 11 s and so on until stopChecking runs.
        if (handler != null) {
            return;
        }
        checkDialog = new ProgressDialog(mActivity);
        checkDialog.show();
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                check();
                // Reposting itself after each check keeps the loop going; removeCallbacks in
                // stopChecking ends it.
                handler.postDelayed(this, 5 * 1000);
            }
        };
        handler.postDelayed(runnable, 1 * 1000);
    }

    /**
     * 支付宝APP是否存在
     */
    public boolean isAlipayInstall() {
        // Counts as installed only when APKUtils.getAppInfo returns exactly 1 for the Alipay
        // package.
        return 1 == APKUtils.getAppInfo(getContext(), "com.eg.android.AlipayGphone");
    }

    /**
     * 微信APP是否存在
     */
    public boolean isWechatInstall() {
        return 1 == APKUtils.getAppInfo(getContext(), "com.tencent.mm");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == JJUtils.getIDResId(getContext(), "xy_confirm_pay")) {
            if (JJUtils.isFastDoubleClick()) {
                return;
            }
            progressDialog.show();
            // On success, the URL in field v is loaded into the WebView, whose client then routes
            // the alipay links. In this branch only onFail hides the spinner.
            if (aliPayBtn.isChecked()) {
                LogUtils.d("支付宝APP已安装为: " + isAlipayInstall());
                addPayParams(alipay);
                new HttpManager(mActivity).orderPayRequest(addPayParams(alipay), new OpenCallBack() {

                    @Override
                    public void onFail(int code, String msg) {
                        progressDialog.dismiss();
                        ToastUtils.show(mContext, msg);
                    }

                    @Override
                    public void onSuccess(ResponseData responseData) {
                        if (responseData.getCode() == 200) {
                            String data = responseData.getData();
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String ali_pay_url = jsonObject.optString("v");
                                LogUtils.d("ali_url: " + ali_pay_url);
                                mWebView.loadUrl(ali_pay_url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            if (wechatPayBtn.isChecked()) {
                LogUtils.d("微信APP已安装为: " + isWXAppInstalledAndSupported());
                addPayParams(wechatPay);
                new HttpManager(mActivity).orderPayRequest(addPayParams(wechatPay), new OpenCallBack() {

                    @Override
                    public void onFail(int code, String msg) {
                        progressDialog.dismiss();
                        ToastUtils.show(mContext, msg);
                    }

                    @Override
                    public void onSuccess(ResponseData responseData) {
                        // The polling thread is queued before the intent is launched. The dialog
                        // is dismissed after startThirdPayActivity returns, whether the launch
                        // worked or only showed its toast.
                        if (responseData.getCode() == 200) {
                            // 微信第三方支付中间网页
                            startChecking(orderId);
                            String data = responseData.getData();
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String wx_url = jsonObject.optString("v");
                                LogUtils.d("wx_url: " + wx_url);
                                startThirdPayActivity(wx_url);
                                dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } else if (v.getId() == JJUtils.getIDResId(getContext(), "xy_iv_pay_close")) {
            dismiss();
        }
    }

    /**
     * Builds the pay request from payJson plus the chosen payment code, with a fixed currency of
     * CNY. tm is in Unix seconds, so 1700000000123 ms becomes "1700000000". httpUtils.getKey signs
     * all the other entries before sign is added. If signing throws, sign keeps its previous
     * value, which is null on the first call.
     */
    public HashMap<String, String> addPayParams(String payment) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tm", System.currentTimeMillis() / 1000 + "");
        params.put("cchid", payJson.optString("cchid"));
        params.put("appid", payJson.optString("appid"));
        params.put("mdid", payJson.optString("mdid"));
        params.put("access_token", payJson.optString("access_token"));
        params.put("m_order_no", payJson.optString("m_order_no"));
        params.put("order_amt", payJson.optString("order_amt"));
        params.put("currency", "CNY");
        params.put("payment", payment);

        params.put("product_id", payJson.optString("product_id"));
        params.put("product_name", payJson.optString("product_name"));
        params.put("product_amount", payJson.optString("product_amount"));
        params.put("product_desc", payJson.optString("product_desc"));
        params.put("ext", payJson.optString("ext"));

        LogUtils.w("hashMap no sign = " + params.keySet());

        try {
            sign = httpUtils.getKey(params, mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.w("hashMap = " + sign);
        params.put("sign", sign);
        return params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCancelable(false);

        initView();
        initData();
        initWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        progressDialog.dismiss();
    }

    /**
     * Clearing handler and runnable lets a later backGame start a new polling loop.
     */
    private void stopChecking() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        handler = null;
        runnable = null;
        checkDialog.dismiss();
    }

    /**
     * Exposed to page scripts as androidPayJSPlug.backGame(); the page calls it to begin polling
     * the order state.
     */
    private class JSBridge {
        @JavascriptInterface
        public void backGame() {
            LogUtils.d("backGame()");
            startAlipayChecking();
        }
    }
}
