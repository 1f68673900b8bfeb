/*
 * Shows a full-screen overlay window that holds an XYMainWebView inside a tappable outer frame and
 * serves as that web view's WebViewControl. The constructor inflates the layout, sizes the content
 * frame from the screen orientation and creates the web view. show then attaches this view to the
 * activity's window through WindowManager and loads the URL. Tapping the outer frame, or
 * confirming the logout dialog that jsSwitchAccount raises, tears down the web view, removes the
 * window and reports to the host through onWebControl. openUrl requests from the page pass
 * straight to that host, and the other WebViewControl callbacks do nothing here.
 */
package com.zalbetix.sdk.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalbetix.sdk.callback.WebViewControl;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.MenuUtil;

public class XYMainWebWindow extends FrameLayout implements WebViewControl, View.OnClickListener {


    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWmParams;

    private FrameLayout xy_web_fl;
    private FrameLayout xy_web_fl_content;

    private FrameLayout.LayoutParams layoutParams;
    private Activity mActivity;
    private onWebControl mWebControl;

    public XYMainWebWindow(Activity activity, onWebControl webControl) {
        super(activity);
        mActivity = activity;
        mWebControl = webControl;
        //绑定布局
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(JJUtils.getLayoutResId(getContext(), "xy_main_webview"), null);
        xy_web_fl = v.findViewById(JJUtils.getIDResId(getContext(), "xy_webview_fl"));
        xy_web_fl_content = v.findViewById(JJUtils.getIDResId(getContext(), "xy_dialog_web_fl_content"));

        // Must run before the next two lines, because this call creates wv; until it runs, wv is
        // null.
        setOrientation();

        wv.getSettings().setDatabaseEnabled(true);
        // The window, not the web view, supplies the WebChromeClient, so JavaScript alerts are
        // built with this view's context.
        wv.setWebChromeClient(mWebChromeClient);

        xy_web_fl.setOnClickListener(this);
        addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * These public fields are refreshed by setOrientation: the current configuration, the computed
     * content width in pixels and the orientation constant.
     */
    public Configuration mConfiguration; //获取设置的配置信息
    public int widthPixels = 0;
    public int ori = 0;
    private XYMainWebView wv;

    /**
     * Sizes the content frame from the display width, using integer division: half in landscape,
     * seven eighths in portrait. A 2400-pixel landscape width gives 1200, and a 1080-pixel
     * portrait width gives 1080*7/8 = 945; any other orientation keeps the full width. Each call
     * creates a new XYMainWebView, adds it to the content frame and replaces the wv reference.
     */
    public void setOrientation() {
        mConfiguration = getResources().getConfiguration(); //获取设置的配置信息

        ori = mConfiguration.orientation; //获取屏幕方向
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);  //获取手机当前屏幕的宽高、密度
        widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            widthPixels = dm.widthPixels / 2;

        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            widthPixels = dm.widthPixels * 7 / 8;

        }
        wv = new XYMainWebView(getContext(), this);
        layoutParams = new FrameLayout.LayoutParams(widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
        xy_web_fl_content.setLayoutParams(layoutParams);

        xy_web_fl_content.addView(wv);

    }

    /**
     * Call only after the activity's decor view is attached, because its window token becomes the
     * token of this window; the URL is loaded after addView.
     */
    public void show(String url) {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        /*创建DisplayMetrics对象*/
        DisplayMetrics dm = new DisplayMetrics();
        /*取得窗口属性*/
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        /**
         * 窗口属性
         */
        mWmParams = new WindowManager.LayoutParams();

        MenuUtil.hideBottomUIMenu(mActivity, mWmParams);

        mWmParams.format = PixelFormat.RGBA_8888; // 设置PixelFormat
        // FLAG_NOT_TOUCH_MODAL不阻塞事件传递到后面的窗口
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;


        mWmParams.gravity = Gravity.LEFT | Gravity.TOP; //  调整悬浮窗显示的停靠位置为左侧置顶
        /*窗口的宽高*/
        mWmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mWmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        /*窗口的起始X坐标*/
        mWmParams.x = 0;
        /*窗口的起始Y坐标*/
        mWmParams.y = 0;

        // A window of the attached-dialog type needs the parent window's token; if the decor view
        // is not attached yet, that token is null and addView fails.
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        mWmParams.token = mActivity.getWindow().getDecorView().getWindowToken();
        mWindowManager.addView(this, mWmParams);
        if (!(wv == null)) {
            wv.loadUrl(url);
        }

    }

    @Override
    public void showWebFragment(String title, String url) {

    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {

            AlertDialog.Builder builder = new AlertDialog.Builder(XYMainWebWindow.this
                    .getContext());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            result.confirm();
                        }
                    });
            builder.show();
            return true;
        }


    };


    /**
     * Of the WebViewControl callbacks, only jsSwitchAccount and openUrl act in this window;
     * setTitle, showToast, the loading-view calls, onSuccess, onFail and the fragment calls do
     * nothing.
     */
    @Override
    public void setTitle(String title) {

    }

    @Override
    public void showToast(String message) {

    }

    @Override
    public void showLoadingView() {

    }

    @Override
    public void hideLoadingView() {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFail(String message) {

    }

    /**
     * Reached from the page through WebViewControl; nothing is torn down until the user confirms
     * in the dialog.
     */
    @Override
    public void jsSwitchAccount() {
        showExitDialog();
    }

    /**
     * Returns the host's answer unchanged; this window opens nothing itself.
     */
    @Override
    public boolean openUrl(String url, boolean newWindow) {
        return mWebControl.openUrl(url, newWindow);
    }

    @Override
    public void hideWebFragment() {

    }


    /**
     * The custom layout is set after show because the AlertDialog installs its own content when
     * shown, and a later setContentView replaces it.
     */
    private void showExitDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面
        window.setContentView(JJUtils.getLayoutResId(getContext(), "xy_view_switch_test"));
        TextView tv_title = window.findViewById(JJUtils.getIDResId(getContext(), "tv_no"));
        tv_title.setText("是否注销当前账户？");
        // 为确认按钮添加事件,关闭窗口并切换账户
        TextView tvOk = window.findViewById(JJUtils.getIDResId(getContext(), "tv_ok"));

        // Order matters: first the dialog closes, then the web view and overlay window are
        // removed, and only then is the host asked to show account switching.
        tvOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                dismiss();
                mWebControl.showSwitchAccount();
            }
        });
        // 关闭alert对话框
        TextView tvCancel = window.findViewById(JJUtils.getIDResId(getContext(), "tv_cancel"));
        tvCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    /**
     * Tears down in a fixed order: hide the system UI through MenuUtil, detach wv from its content
     * frame, stop loading, turn JavaScript off, clear and destroy it, then set it to null so a
     * later call skips this block. If show was never called, or on a repeat call, mWindowManager
     * is null, so removing the window throws; that exception is caught and printed.
     */
    public void dismiss() {
        if (null != wv) {
            MenuUtil.hideBottomUIMenu(mActivity);
            ViewParent parent = wv.getParent();
            if (null != parent) {
                ((ViewGroup) parent).removeView(wv);   //webview是被包含在FrameLayout中的
            }
            wv.stopLoading();
            wv.getSettings().setJavaScriptEnabled(false);
            wv.clearHistory();
            wv.clearView();
            wv.removeAllViews();
            wv.destroy();
            wv = null;
        }
        try {
            mWindowManager.removeViewImmediate(this);
            mWindowManager = null;
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onClick(View v) {
        // Only the outer frame registers this listener; the host is told first, and then the
        // window is dismissed.
        if (v.getId() == JJUtils.getIDResId(getContext(), "xy_webview_fl")) {
            mWebControl.onFloatBallTrue();
            dismiss();
        }

    }

    /**
     * Callbacks the host supplies: opening URLs for the page, showing account switching after the
     * logout is confirmed, and onFloatBallTrue when the outer frame is tapped.
     */
    public interface onWebControl {
        public boolean openUrl(String url, boolean newWindow);


        void showSwitchAccount();

        void onFloatBallTrue();
    }
}
