/*
 * Base for screens using the xy_fragment_base_title_logo layout. initView places the subclass's
 * getContentView() into the content frame. Clicks from any view that uses this fragment as its
 * listener are passed by ID to the abstract onClick(int). getContentRootLayout returns that frame,
 * which is null before initView.
 */
package com.zalbetix.sdk.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseLogoFragment extends BaseFragment implements View.OnClickListener {
    private FrameLayout xy_base_title_fl_content;

    @Override
    protected int getLayoutId() {
        return this.getLayoutResId("xy_fragment_base_title_logo");
    }

    @Override
    protected void initView(View view) {
        xy_base_title_fl_content = view.findViewById(getIDResId("xy_base_title_fl_content"));
        xy_base_title_fl_content.addView(getContentView());
    }

    protected FrameLayout getContentRootLayout(){
        return xy_base_title_fl_content;
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        onClick(viewID);
    }

    protected abstract View getContentView();

    protected abstract void onClick(final int viewID);

}
