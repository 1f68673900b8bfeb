/*
 * Turns global layout passes into keyboard open and close events by comparing the root view's
 * height with the bottom of the visible window frame. The last state is kept, so the listener
 * hears only changes.
 */
package engine;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the layout of a view for the soft keyboard: when the visible window frame ends well above
 * the root view's bottom, the keyboard is open and covers that height. Changes are reported.
 */
class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    interface SoftKeyboardListener {
        /**
         * @param open      keyboard shown
         * @param high      height it covers in px (0 when closed)
         * @param original  root view height in px
         * @param notchHigh top of the visible frame (status bar / notch) in px
         */
        void onChange(boolean open, int high, int original, int notchHigh);
    }

    private final View mView;
    private final SoftKeyboardListener mListener;
    private boolean mOpen = false;
    private int mHigh = 0;

    GlobalLayoutListener(View view, SoftKeyboardListener listener) {
        mView = view;
        mListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        int original = mView.getRootView().getHeight();
        // The height is zero before the first layout; skipping that pass avoids a false reading.
        if (original <= 0) {
            return;
        }
        Rect frame = new Rect();
        mView.getWindowVisibleDisplayFrame(frame);
        int covered = original - frame.bottom;
        // a covered part above a fifth of the screen is a keyboard, less is a navigation bar
        boolean open = covered > original / 5;
        // With a root height of 2340 px and a frame bottom of 1500, 840 px are covered, more than
        // 468, so the keyboard is open with high 840. A bottom of 2214 leaves 126 px, under 468,
        // so it counts as closed.
        int high = open ? covered : 0;
        // A height change while the keyboard stays open, such as a switch to another keyboard, is
        // reported too.
        if (open != mOpen || high != mHigh) {
            mOpen = open;
            mHigh = high;
            mListener.onChange(open, high, original, frame.top);
        }
    }
}
