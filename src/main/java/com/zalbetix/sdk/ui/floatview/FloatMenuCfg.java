package com.zalbetix.sdk.ui.floatview;

/**
 * The ball's menu area: its size and the size of one item (px). The SDK puts no items in it, so a
 * tap on the ball goes straight to the click listener.
 */
public class FloatMenuCfg {
    public final int mSize;
    public final int mItemSize;

    public FloatMenuCfg(int size, int itemSize) {
        mSize = size;
        mItemSize = itemSize;
    }
}
