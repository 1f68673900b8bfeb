/*
 * Declares the result holder of a notch query and the callback through which NotchScreenManager
 * hands it over.
 */
package com.jallabex.notchlib;

import android.graphics.Rect;

import java.util.List;

/**
 * Types of the notch (display cutout) query.
 */
public interface INotchScreen {

    /**
     * Receives the notch info once it is known.
     */
    interface INotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        /**
         * Set true only when at least one cutout rect was found.
         */
        public boolean hasNotch;
        /** The cutout rects in window pixels; empty when there is no notch. */
        public List<Rect> notchRects;
    }
}
