/*
 * Shows a full-screen splash dialog as a single static instance, with an optional logo fade, then
 * a background with a loading bar and tip text that track staged load progress, and finally closes
 * on request. showSplashDialog builds the dialog, and showSplash shows it and either reveals the
 * background at once or fades a logo in. In that second case, a main-looper handler message starts
 * a crossfade to the background. Progress and stage updates arrive through static entry points and
 * are posted to the UI thread. A close request made before the background is up is stored in
 * haveClose and replayed by showBgAfter, which ends the dialog through the handler.
 */
package game;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jallabex.notchlib.NotchScreenManager;
import com.jallabex.pjj.R;

import engine.GameCore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SplashDialog extends Dialog {

    static final int evt_closeDialg = 1;
    static final int evt_switchLogo = 2;
    static final int evt_showLoading = 3;

    /**
     * Start percent for each loading stage; stage i fills the bar from entry i to entry i+1, so
     * stage 2 covers 25 to 90.
     */
    static final Map<Integer,Integer> loadValue = new HashMap<Integer,Integer>(){{
        put(0,0);
        put(1,20);
        put(2,25);
        put(3,90);
        put(4,100);
    }};

    /**
     * Tip text for each stage key, shown in front of the formatted percentage.
     */
    static final Map<Integer,String> loadStr = new HashMap<Integer,String>(){{
        put(0,"正在准备游戏资源");
        put(1,"正在检查游戏版本");
        put(2,"正在下载游戏更新");
        put(3,"正在加载更新（不消耗流量）");
        put(4,"进入游戏");
    }};

    public int mFullScreen;
    private final Activity mAct;
    private ImageView mLogo1,mLogo2,mBg,mLoadbg;
    private ProgressBar mLoadingbar;
    private TextView mTipsView;
    private ValueAnimator mAni = null;
    /**
     * Set once the close message is posted, so later dismiss calls return early and the message is
     * sent only once.
     */
    private boolean closeSent = false;
    /**
     * haveBg turns true once the background and loading views are on screen; haveClose records a
     * dismiss request made before that point.
     */
    private boolean haveBg = false , haveClose = false;
    private int stage = 0;
    /**
     * The single live instance. It is set by showSplashDialog and cleared in closeDlg, and a
     * second show is ignored while it is non-null.
     */
    private static SplashDialog mDialog = null ;

    public static void hideSplashDialog() {
        if(mDialog != null){
            mDialog.dismissSplash();
        }
    }
    /**
     * Reads the instance into a local once, so the null check and the call use the same object.
     */
    public static void setDialogSplashPercent(int percent,int total){
        SplashDialog dialog = mDialog;
        if(dialog != null){
            dialog.setPercentOut(percent,total);
        }
    }

    public static void setLoadingStage(int p){
        if(mDialog != null){
            mDialog.setStageOut(p);
        }
    }

    public static void showSplashDialog(Activity act, int fullScreen, boolean haveBg) {
        if(mDialog != null)
            return;

        mDialog = new SplashDialog(act, fullScreen);
        mDialog.showSplash(haveBg);
    }

    /**
     * The finally block clears the instance even when dismiss throws, so a later showSplashDialog
     * can create a new one. The callback after it runs on every path.
     */
    private static void closeDlg()
    {
        UtilLog.d("laya","closeDlg");
        try {
            if (null != mDialog) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            mDialog = null;
        }
        // notify eldetia.game.Market.Market.LP_enterBBS
        GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_enterBBS","closeSplash");
    }

    /**
     * Private: instances come only from showSplashDialog, which keeps the single-instance rule.
     */
    private SplashDialog(Activity c, int fullScreen) {
        super(c, R.style.Splash);
        mFullScreen = fullScreen;
        mAct = c;
    }

    Handler mSplashHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case evt_closeDialg:
                {
                    // Drops pending messages of all three kinds, so no queued switchBg runs on a
                    // closing dialog.
                    mSplashHandler.removeMessages(evt_closeDialg);
                    mSplashHandler.removeMessages(evt_switchLogo);
                    mSplashHandler.removeMessages(evt_showLoading);
                    closeDlg();
                    break;
                }
                case evt_showLoading: {
                    switchBg();
                    break;
                }
            }
        }
    };
    /**
     * Ending a running animator first fires its end listener. The new animator then runs values 0
     * to 500 over 500 ms, mapped to logo alpha 0 to 1. Ending or cancelling it posts
     * evt_showLoading, which starts switchBg on the main thread.
     */
    private void showLogoNo(){
        if(mAni != null){
            mAni.end();
        }
        mLogo2.setVisibility(View.VISIBLE);
        mLogo2.setAlpha(0);
        mLogo1.setVisibility(View.INVISIBLE);

        mAni = ValueAnimator.ofFloat(0,500);
        mAni.setDuration(500);
        mAni.addUpdateListener(animation -> {
            Float f = (Float)animation.getAnimatedValue();
            mLogo2.setAlpha(f/500.0f);
        });
        mAni.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                mLogo2.setVisibility(View.VISIBLE);
                mLogo2.setAlpha(1.0f);
                mSplashHandler.sendEmptyMessage(evt_showLoading);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                mLogo2.setVisibility(View.VISIBLE);
                mLogo2.setAlpha(1.0f);
                mSplashHandler.sendEmptyMessage(evt_showLoading);
            }
        });
        mAni.start();
    }

    private void showSplash(boolean haveBg){
        // Lets content draw under the system bars, then hides them. They reappear only briefly on
        // a swipe.
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
        final WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        //show with style
        getWindow().setWindowAnimations(R.style.SplashDialog);
        // show() triggers onCreate, which finds the views, so every view field is set only from
        // this call on.
        show();

        Matrix matrix = new Matrix();
        WindowManager wm = (WindowManager) mAct.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
            Point pt = new Point();
            wm.getDefaultDisplay().getRealSize(pt);

            // The matrix scales a 750-unit width to the screen. For a 1080x2400 screen the ratio
            // is 2.22, so s=1.44 and the y shift is (2400-2520)/2=-60.
            float sh = (float) pt.y / (float)pt.x;

            if(sh >= 1.7677777777777777){
                float s = (float)pt.x / 750.0f;
                matrix.setScale(s,s,0,0);
                matrix.postTranslate(0,((float)pt.y - 1750.0f * s) / 2.0f);
            }else{
                // On a screen below the threshold the width is taken from the height at 9/16. For
                // 1080x1800, sw=1012.5, s=1.35, and the shifts are x 33.75 and y -281.25.
                float sw = (float)pt.y * 9.0f / 16.0f;
                float s = sw / 750.0f;
                matrix.setScale(s,s,0,0);
                matrix.postTranslate(((float)pt.x - sw) / 2.0f,((float)pt.y - 1750.0f * s) / 2.0f);
            }
        }
        mBg.setImageMatrix(matrix);

        if(haveBg){
            mLogo1.setVisibility(View.INVISIBLE);
            mLogo1.setAlpha(0);
            mLogo2.setVisibility(View.INVISIBLE);
            mLogo2.setAlpha(0);
            mBg.setVisibility(View.VISIBLE);
            mBg.setAlpha(1);
            mLoadingbar.setVisibility(View.VISIBLE);
            mLoadbg.setVisibility(View.VISIBLE);
            mTipsView.setVisibility(View.VISIBLE);
            showBgAfter();
        }
        else{
            showLogoNo();
        }
    }

    /**
     * Marks the background as shown. If a dismiss came in earlier, it jumps to stage 4 at 100
     * percent, and setPercent then calls dismissSplash, which can now post the close.
     */
    private void showBgAfter() {
        haveBg = true;
        if(haveClose){
            this.setStage(4);
            this.setPercent(100,100);
        }
    }

    private void switchBg(){
        if(mAni != null){
            mAni.end();
        }

        mAni = ValueAnimator.ofFloat(0,500);
        mAni.setDuration(500);
        SplashDialog dlg = this;
        mAni.addUpdateListener(animation -> {
            Float f = (Float)animation.getAnimatedValue();
            // The logo fades out over values 0 to 250 and the background fades in over 250 to 500.
            // At f=375, logo alpha is 0 and background alpha is 0.5.
            float alpha1 = Math.max(0,1.0f - f/250.0f);
            float alpha2 = f > 250 ? (f - 250.0f) / 250.0f : 0;
            mLogo2.setAlpha(alpha1);
            mBg.setAlpha(alpha2);
        });
        mAni.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mLogo2.setVisibility(View.VISIBLE);
                mLogo2.setAlpha(1.0f);
                mBg.setVisibility(View.VISIBLE);
                mBg.setAlpha(0.0f);
                // The loading bar, its backing and the tips stay hidden during the crossfade and
                // come back in the end or cancel handler.
                mLoadingbar.setVisibility(View.INVISIBLE);
                mLoadbg.setVisibility(View.INVISIBLE);
                mTipsView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                mLogo2.setVisibility(View.INVISIBLE);
                mLogo2.setAlpha(0.0f);
                mBg.setVisibility(View.VISIBLE);
                mBg.setAlpha(1.0f);
                mLoadingbar.setVisibility(View.VISIBLE);
                mLoadbg.setVisibility(View.VISIBLE);
                mTipsView.setVisibility(View.VISIBLE);
                dlg.showBgAfter();
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                mLogo2.setVisibility(View.INVISIBLE);
                mLogo2.setAlpha(0.0f);
                mBg.setVisibility(View.VISIBLE);
                mBg.setAlpha(1.0f);
                mLoadingbar.setVisibility(View.VISIBLE);
                mLoadbg.setVisibility(View.VISIBLE);
                mTipsView.setVisibility(View.VISIBLE);
                dlg.showBgAfter();
            }
        });
        mAni.start();
    }

    public void dismissSplash(){
        UtilLog.d("laya","dismissSplash");
        if(closeSent)
        {
            UtilLog.d("laya","dismissSplash flag");
            return;
        }
          // With the background not yet shown, the request is only recorded. showBgAfter replays
          // it once the crossfade finishes or the background is shown directly.
          if(!haveBg)
        {
            UtilLog.d("laya","dismissSplash haveBg");
            haveClose = true;
            return;
        }
        closeSent = true;
        mSplashHandler.sendEmptyMessage(evt_closeDialg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A positive mFullScreen lets the dialog draw into the notch area; zero or a negative
        // value keeps it out.
        if(mFullScreen > 0) {
            NotchScreenManager.getInstance().setDisplayInNotch(this);
        }else{
            NotchScreenManager.getInstance().setNotDisplayInNotch(this);
        }
        setContentView(R.layout.splash_dialog);
        mTipsView = findViewById(R.id.tipsView);
        mLogo1 = findViewById(R.id.logoView1);
        mLogo2 = findViewById(R.id.logoView2);
        mLoadingbar = findViewById(R.id.loadbar);
        mLoadbg = findViewById(R.id.loadbg);
        mBg = findViewById(R.id.logo2);
        stage = 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes both down and up events for back, so the user cannot cancel the splash with the
        // back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true; // do nothing
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Posts to the UI thread because the view updates in setPercent must run there.
     */
    private void setPercentOut(int percent,int total){
        mAct.runOnUiThread(()->{setPercent(percent,total);});
    }

    private void setPercent(int percent,int total){
        // Reads the current stage's start and next-stage end. Stage 4 has no next entry and uses
        // 100.
        Integer l1 = loadValue.get(stage);
        Integer l2 = loadValue.get(stage + 1);
        String str = loadStr.get(stage);

        if(l2 == null){
            l2 = 100;
        }
        // Interpolates within the current stage and clamps to the stage end. At stage 2, percent=50
        // and total=100 give 25+65*0.5=57.5. At stage 4 there is no next entry, so the end is 100.
        float val = l1 + (l2 - l1) * ((float)percent / (float)total);
        // Only the upper bound is clamped. A total of zero with a positive percent gives infinity,
        // which clamps to the stage end, while a negative percent can fall below the stage start.
        if(val > (float)l2){
            val = (float)l2;
        }

        mLoadingbar.setProgress((int) val);
        mTipsView.setText(String.format(Locale.ENGLISH, "%s(%.2f%%)", str, val));

        // Completion is triggered only by percent exactly 100 at stage 3 or later.
        if(percent == 100 && stage >= 3){
            dismissSplash();
        }
    }

    private void setStageOut(int p){
        mAct.runOnUiThread(()->{setStage(p);});
    }

    /**
     * Stage keys outside 0 to 4 are ignored and leave the stage and display as they were. A valid
     * stage jumps the bar to that stage's start percent.
     */
    private void setStage(int p){
        Integer l1 = loadValue.get(p);
        String str = loadStr.get(p);
        if(l1 == null){
            return;
        }
        stage = p;
        mLoadingbar.setProgress(l1);
        mTipsView.setText(String.format(Locale.ENGLISH, "%s(%d%%)", str, l1));
    }
}
