/*
 * Placeholder ad SDK behind a lazily created singleton. Initialisation and loading do nothing,
 * getAdInit always returns false, and showAd reports failure at once through its callback.
 */
package com.jallabex.csjSdk;

import android.app.Activity;
import android.app.Application;

public class AdSdk {


    private static AdSdk ms_sdk;

    AdSdk() {

    }

    public static AdSdk getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new AdSdk();
        }
        return ms_sdk;
    }

    public boolean getAdInit(){
        return  false;
    }

    public interface AdCallback {
        void Event(Boolean success, String msg);
    }

    public void initActivity(Activity activity) {


    }

    public void initSdk(Application app, String appId, String appName) {
    }

    /**
     * The callback is never invoked here, so a caller waiting on a load result gets none.
     */
    public void loadAd(String codeId, int loadNum, boolean isExpressAd, AdCallback callback) {

    }

    public void showAd(boolean isAppLoad, String codeId, int showNum, AdCallback callback) {

        callback.Event(false, "ad not init");
    }
}
