package com.zalbetix.sdk.ui.floatview;

import android.graphics.drawable.Drawable;

/**
 * The float ball: size (px), icon, the corner it starts at and its offset (px) from that corner.
 */
public class FloatBallCfg {
    public enum Gravity {
        LEFT_TOP
    }

    public final int mSize;
    public final Drawable mIcon;
    public final Gravity mGravity;
    public final int mOffsetY;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity, int offsetY) {
        mSize = size;
        mIcon = icon;
        mGravity = gravity;
        mOffsetY = offsetY;
    }
}
