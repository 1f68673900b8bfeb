/*
 * Modal spinner overlay with its own timeout. Attaching posts the timeout runnable and detaching
 * removes it, so only an overlay still in a window can fire it. removeLoading clears mRunning,
 * which stops the draw loop and also silences a timeout that is already due. onDraw runs its own
 * animation by asking for the next frame each time it draws.
 */
package com.zalbetix.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The "please wait" overlay BaseActivity lays over its window while a request runs: dims the
 * screen, turns an arc in the middle and swallows touches. If nobody removes it within
 * {@link #TIMEOUT_MS} it gives up and tells its listener, which removes it.
 */
public class LoadingView extends View {
    public interface onDismissListener {
        void loadViewDismiss();
    }

    private static final long TIMEOUT_MS = 30 * 1000;

    private final onDismissListener mListener;
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private int mAngle;
    /**
     * Stays true until removeLoading; the timeout and every frame check it.
     */
    private boolean mRunning = true;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mRunning && mListener != null) {
                mListener.loadViewDismiss();
            }
        }
    };

    public LoadingView(Context context, onDismissListener listener) {
        super(context);
        mListener = listener;
        mArcPaint.setStyle(Paint.Style.STROKE);
        // 4 dp in pixels: at a density of 3 the stroke is 12 px.
        mArcPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mArcPaint.setColor(0xFFFFFFFF);
        setBackgroundColor(0x66000000);
        setClickable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(mTimeout, TIMEOUT_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTimeout);
        super.onDetachedFromWindow();
    }

    /** Stops the spinner and the timeout; the caller then takes the view out of its parent. */
    public void removeLoading() {
        mRunning = false;
        removeCallbacks(mTimeout);
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning) {
            return;
        }
        // An 18 dp radius, 54 px at density 3, centred in the view.
        float r = 18 * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mArcRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(mArcRect, mAngle, 270, false, mArcPaint);
        // Steps 8 degrees per drawn frame and wraps at 360; at 60 frames a second one turn takes
        // 45 frames, 0.75 s.
        mAngle = (mAngle + 8) % 360;
        // Asks for the next frame, which keeps the arc turning without a separate animator.
        postInvalidateOnAnimation();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; // nothing under the overlay can be tapped while it shows
    }
}
