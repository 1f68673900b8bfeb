/*
 * The constructor takes a context and a listener and does nothing with either, so building this
 * object calls no listener method and has no effect.
 */
package com.xy.group.xysdk.model.init;

import android.content.Context;

import com.xy.group.xysdk.callback.XYResultListener;

/**
 * The game's init step as MSDKInitManager.getGameConfig set it up; nothing reads its context or
 * listener, so it keeps neither.
 */
public class GetGameConfig {
    public GetGameConfig(Context context, XYResultListener listener) {
    }
}
