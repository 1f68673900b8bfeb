/*
 * Stand-in for the native game engine's interface (eldetia.game.conch.ILayaGameEgine): the
 * settings and life-cycle calls the app makes on the engine.
 */
package eldetia.game.conch;

import android.content.res.AssetManager;
import android.view.View;

public interface ILayaGameEgine {
    void onCreate();

    void onDestroy();

    void onStop();

    void onResume();

    void onPause();

    void setLocalizable(boolean localizable);

    void setIsPlugin(boolean isPlugin);

    void setGameUrl(String url);

    void setAlertTitle(String title);

    void setStringOnBackPressed(String text);

    void setDownloadThreadNum(int num);

    void setAppCacheDir(String dir);

    void setExpansionZipDir(String mainPath, String patchPath);

    void setAssetInfo(AssetManager assets);

    void setLayaEventListener(ILayaEventListener listener);

    void setInterceptKey(boolean intercept);

    /** The engine's view, for the activity to show. */
    View getAbsLayout();
}
