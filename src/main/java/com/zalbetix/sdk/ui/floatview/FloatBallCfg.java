/*
 * Immutable float ball settings that FloatBallManager reads to size, draw and first place the
 * ball.
 */
package com.zalbetix.sdk.ui.floatview;

import android.graphics.drawable.Drawable;

/**
 * The float ball: size (px), icon and its offset (px) from the corner it starts at. LEFT_TOP is the
 * only corner, so the gravity is not kept.
 */
public class FloatBallCfg {
    public enum Gravity {
        LEFT_TOP
    }

    public final int mSize;
    public final Drawable mIcon;
    /**
     * Becomes the ball's top margin when FloatBallManager first adds the ball.
     */
    public final int mOffsetY;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity, int offsetY) {
        mSize = size;
        mIcon = icon;
        mOffsetY = offsetY;
    }
}
