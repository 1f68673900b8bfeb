/*
 * Only fills FloatBallManager's menuCfg parameter; the object holds no state.
 */
package com.zalbetix.sdk.ui.floatview;

/**
 * The ball's menu area, given its size and the size of one item (px). The SDK puts no items in it,
 * so a tap on the ball goes straight to the click listener and the sizes are not kept.
 */
public class FloatMenuCfg {
    public FloatMenuCfg(int size, int itemSize) {
    }
}
