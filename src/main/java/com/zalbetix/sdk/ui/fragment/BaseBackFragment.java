/*
 * Base for screens with a title bar above a content FrameLayout. The bar holds back, close and
 * title views. initView finds the bar views and places the subclass's getContentView() into the
 * frame. It routes all three bar clicks through onClick(View), then passes the frame to
 * isWebHeight so the subclass can adjust it. onClick sends bar IDs to backFragment, closeFragment
 * or clickTitle and forwards every other ID to the abstract onClick(int). Back and close act only
 * when mCallback is set.
 */
package com.zalbetix.sdk.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseBackFragment extends BaseFragment implements View.OnClickListener {
    protected ImageView xy_title_back;
    protected ImageView xy_title_close;
    private   TextView  xy_title_tv_title;
    private FrameLayout xy_base_title_fl_content;
    protected ImageView xy_iv_no_data;

    @Override
    protected int getLayoutId() {
        return this.getLayoutResId("xy_fragment_base_title_back");
    }

    @Override
    protected void initView(View view) {
        // The bar views are searched inside the included title layout, but the content frame is
        // searched in the root view.
        View tempView = view.findViewById(getIDResId("xy_main_in_title"));
        xy_title_back = tempView.findViewById(getIDResId("xy_title_back"));
        xy_title_close = tempView.findViewById(getIDResId("xy_title_close"));
        xy_title_tv_title = tempView.findViewById(getIDResId("xy_title_tv_title"));
        xy_base_title_fl_content = view.findViewById(getIDResId("xy_base_title_fl_content"));
        // getContentView runs here, so the subclass's views exist before isWebHeight sees the
        // frame.
        xy_base_title_fl_content.addView(getContentView());
        xy_title_back.setOnClickListener(this);
        xy_title_close.setOnClickListener(this);
        xy_title_tv_title.setOnClickListener(this);
        isWebHeight(xy_base_title_fl_content);
    }

    /**
     * Receives the content frame after the subclass content has been added to it.
     */
    protected abstract void isWebHeight(FrameLayout xy_base_title_fl_content);

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if (viewID == getIDResId("xy_title_back")) {
            backFragment();
        } else if (viewID == getIDResId("xy_title_close")) {
            closeFragment();
        } else if (viewID == getIDResId("xy_title_tv_title")) {
            clickTitle();
        } else {
            // Any other view that uses this fragment as its click listener reaches the subclass by
            // its ID.
            onClick(viewID);
        }
    }

    protected abstract View getContentView();

    protected abstract void onClick(final int viewID);

    protected void setTitle(String text) {
        // The null guard lets the title be set before initView without effect.
        if (xy_title_tv_title == null) {
            return;
        }
        xy_title_tv_title.setText(text);
    }

    /**
     * This overload has no guard, so it must be called after initView; a resId of 0 clears the
     * title.
     */
    protected void setTitle(int resId) {
        if (resId == 0) {
            xy_title_tv_title.setText("");
            return;
        }
        xy_title_tv_title.setText(resId);
    }

    protected void backFragment() {
        if (mCallback != null) {
            mCallback.backFragment(this);
        }
    }

    protected void closeFragment() {
        if (mCallback != null) {
            mCallback.closeFragment(this);
        }
    }

    protected boolean isFullscreen() {
        // Returns false unless a subclass overrides it.
        return false;
    }

    /**
     * Empty hook, run when the title text is clicked.
     */
    protected void clickTitle() {
    }

    protected void hideBack(boolean isHidden) {
        if (isHidden) {
            xy_title_back.setVisibility(View.GONE);
        } else {
            xy_title_back.setVisibility(View.VISIBLE);
        }
    }

    protected void hideClose(boolean isHidden) {
        if (isHidden) {
            xy_title_close.setVisibility(View.GONE);
        } else {
            xy_title_close.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 用于网络请求没有数据的时候，显示该图（只是为了占位）
     */
    protected void showNoDataView() {
        // At most one placeholder exists at a time; a second call returns early while one is
        // shown.
        if (xy_iv_no_data != null) {
            return;
        }
        if (xy_base_title_fl_content != null && getActivity() != null) {
            xy_iv_no_data = new ImageView(xy_base_title_fl_content.getContext());
            xy_iv_no_data.setImageResource(getDrawableResId("xy_no_data"));
            xy_iv_no_data.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Added as the last child of the FrameLayout, so it is drawn over the content.
            xy_base_title_fl_content.addView(xy_iv_no_data);
        }
    }

    /**
     * The field is cleared only when the view is actually removed, so a later showNoDataView can
     * add a fresh placeholder.
     */
    protected void hideNoDataView() {
        if (xy_iv_no_data == null) {
            return;
        }
        if (xy_base_title_fl_content != null && getActivity() != null) {
            xy_base_title_fl_content.removeView(xy_iv_no_data);
            xy_iv_no_data = null;
        }
    }

    protected void addView(View view) {
        // Calls made before initView are ignored.
        if (xy_base_title_fl_content == null)
            return;
        xy_base_title_fl_content.addView(view);
    }
}
