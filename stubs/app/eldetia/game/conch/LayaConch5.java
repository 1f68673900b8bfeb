/*
 * Stand-in for the native game engine (eldetia.game.conch.LayaConch5). It keeps what the app sets,
 * logs the calls (tag "engine-standin") and shows a plain view naming the game URL in place of the
 * engine's render surface; no game script runs.
 */
package eldetia.game.conch;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LayaConch5 implements ILayaGameEgine {
    private static final String TAG = "engine-standin";
    private final Context mContext;
    private FrameLayout mLayout;
    private String mGameUrl = "";
    private String mAppCacheDir = "";
    private String mParamExt = "";
    private String mAlertTitle = "";
    private String mStringOnBackPressed = "";
    private String mExpansionMain = "";
    private String mExpansionPatch = "";
    private boolean mLocalizable;
    private boolean mIsPlugin;
    private boolean mInterceptKey;
    private int mDownloadThreadNum;
    private AssetManager mAssets;
    private ILayaEventListener mListener;

    public LayaConch5(Context context) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate url=" + mGameUrl + " cache=" + mAppCacheDir + " threads=" + mDownloadThreadNum
                + " localizable=" + mLocalizable + " plugin=" + mIsPlugin + " interceptKey=" + mInterceptKey
                + " alert=" + mAlertTitle + "/" + mStringOnBackPressed + " obb=" + mExpansionMain + "," + mExpansionPatch
                + " assets=" + (mAssets != null) + " listener=" + (mListener != null));
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
    }

    @Override
    public void setLocalizable(boolean localizable) {
        mLocalizable = localizable;
    }

    @Override
    public void setIsPlugin(boolean isPlugin) {
        mIsPlugin = isPlugin;
    }

    @Override
    public void setGameUrl(String url) {
        mGameUrl = url;
    }

    @Override
    public void setAlertTitle(String title) {
        mAlertTitle = title;
    }

    @Override
    public void setStringOnBackPressed(String text) {
        mStringOnBackPressed = text;
    }

    @Override
    public void setDownloadThreadNum(int num) {
        mDownloadThreadNum = num;
    }

    @Override
    public void setAppCacheDir(String dir) {
        mAppCacheDir = dir;
    }

    @Override
    public void setExpansionZipDir(String mainPath, String patchPath) {
        mExpansionMain = mainPath;
        mExpansionPatch = patchPath;
    }

    @Override
    public void setAssetInfo(AssetManager assets) {
        mAssets = assets;
    }

    @Override
    public void setLayaEventListener(ILayaEventListener listener) {
        mListener = listener;
    }

    @Override
    public void setInterceptKey(boolean intercept) {
        mInterceptKey = intercept;
    }

    /** Start parameters for the game script (JSON text). */
    public void setParamExt(String param) {
        mParamExt = param;
        Log.i(TAG, "setParamExt " + param);
    }

    /** Hands the start parameters to the runtime. */
    public void setRuntimeExt() {
        Log.i(TAG, "setRuntimeExt " + mParamExt);
    }

    public String getSoPath() {
        return mContext.getApplicationInfo().nativeLibraryDir;
    }

    public String getJarFile() {
        return mContext.getApplicationInfo().sourceDir;
    }

    public String getAppCacheDir() {
        return mAppCacheDir;
    }

    @Override
    public View getAbsLayout() {
        if (mLayout == null) {
            mLayout = new FrameLayout(mContext);
            mLayout.setBackgroundColor(Color.BLACK);
            TextView text = new TextView(mContext);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            // The label takes the game URL at the first call only; a later setGameUrl leaves the
            // shown text unchanged.
            text.setText("engine stand-in\n" + mGameUrl);
            mLayout.addView(text, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return mLayout;
    }
}
