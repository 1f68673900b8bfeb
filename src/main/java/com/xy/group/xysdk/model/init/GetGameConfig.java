package com.xy.group.xysdk.model.init;

import android.content.Context;

import com.xy.group.xysdk.callback.XYResultListener;

/**
 * The game's init step as MSDKInitManager.getGameConfig set it up: the app context and the
 * listener the init result goes to.
 */
public class GetGameConfig {
    private final Context context;
    private final XYResultListener listener;

    public GetGameConfig(Context context, XYResultListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }
}
