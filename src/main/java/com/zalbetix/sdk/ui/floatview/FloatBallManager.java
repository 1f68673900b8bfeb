/*
 * Puts a draggable ball over the activity and tells a listener when it is tapped. The ball is an
 * ImageView in the decor view, and its FrameLayout margins are its position. BallTouch shifts
 * those margins during a drag, and dock snaps them to a side edge afterward. A tap is left to the
 * view's own click handling, which calls the listener. The touch fields carry one gesture from
 * down to up, and closeMenu reads the same drag flag. show must run first, since dragging and
 * docking need a parent.
 */
package com.zalbetix.sdk.ui.floatview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A float ball over the game: an ImageView added to the activity's decor view. A tap calls the
 * listener; a drag moves it, and on release (or closeMenu) it docks at the nearer side edge.
 */
public class FloatBallManager {
    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    private final Activity mActivity;
    private final FloatBallCfg mBallCfg;
    private final ImageView mBall;
    private OnFloatBallClickListener mListener;
    /**
     * Raw screen position at ACTION_DOWN; move deltas are measured from it.
     */
    private float mDownX, mDownY;
    /**
     * Margins at ACTION_DOWN, so each move sets start plus total finger travel instead of adding
     * up small steps.
     */
    private int mDownLeft, mDownTop;
    /**
     * True from the first move past the touch slop until up, cancel or closeMenu; it turns the
     * release into a dock instead of a click.
     */
    private boolean mDragging;

    public FloatBallManager(Activity activity, FloatBallCfg ballCfg, FloatMenuCfg menuCfg) {
        mActivity = activity;
        mBallCfg = ballCfg;
        mBall = new ImageView(activity);
        mBall.setImageDrawable(ballCfg.mIcon);
        mBall.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBall.setContentDescription("用户中心");
        mBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFloatBallClick();
                }
            }
        });
        mBall.setOnTouchListener(new BallTouch());
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        mListener = listener;
    }

    /** Adds the ball at its configured corner, or makes it visible again. */
    public void show() {
        // A ball taken out by hide has no parent and comes back with fresh params, at the left
        // edge and mOffsetY rather than where it was.
        if (mBall.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mBallCfg.mSize, mBallCfg.mSize);
            lp.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP; // FloatBallCfg.Gravity.LEFT_TOP
            lp.topMargin = mBallCfg.mOffsetY;
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mBall, lp);
        }
        mBall.setVisibility(View.VISIBLE);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) mBall.getParent();
        if (parent != null) {
            parent.removeView(mBall);
        }
    }

    /** Ends a drag still under way (the game is pausing) and docks the ball. */
    public void closeMenu() {
        if (mDragging) {
            mDragging = false;
            dock();
        }
    }

    private void dock() {
        ViewGroup parent = (ViewGroup) mBall.getParent();
        if (parent == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBall.getLayoutParams();
        int maxLeft = Math.max(0, parent.getWidth() - mBallCfg.mSize);
        // Snaps to the edge nearer the ball's centre. With a parent 1080 px wide and a 120 px
        // ball, maxLeft is 960. A left margin of 400 puts the centre at 460, below 540, so the
        // ball docks at 0; a margin of 500 gives 560 and docks at 960.
        lp.leftMargin = lp.leftMargin + mBallCfg.mSize / 2 < parent.getWidth() / 2 ? 0 : maxLeft;
        // Clamps the height so the whole ball stays inside the parent.
        lp.topMargin = Math.max(0, Math.min(lp.topMargin, parent.getHeight() - mBallCfg.mSize));
        mBall.setLayoutParams(lp);
    }

    private class BallTouch implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mDownLeft = lp.leftMargin;
                    mDownTop = lp.topMargin;
                    mDragging = false;
                    // Returns false so the view's own touch handling still gets the down and can
                    // turn the gesture into a click.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownX, dy = event.getRawY() - mDownY;
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // Movement under the slop on both axes is still treated as a tap.
                    if (!mDragging && Math.abs(dx) < slop && Math.abs(dy) < slop) {
                        return false;
                    }
                    mDragging = true;
                    lp.leftMargin = mDownLeft + (int) dx;
                    lp.topMargin = mDownTop + (int) dy;
                    v.setLayoutParams(lp);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        mDragging = false;
                        v.setPressed(false);
                        dock();
                        return true; // a drag is not a click
                    }
                    return false;
                default:
                    return false;
            }
        }
    }
}
