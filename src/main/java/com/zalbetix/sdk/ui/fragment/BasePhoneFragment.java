/*
 * Base for screens using the xy_fragment_base_title_phone layout. initView places the subclass's
 * getContentView() into the content frame. Clicks are passed by view ID to the abstract
 * onClick(int). closeFragment asks mCallback to close this fragment and does nothing while
 * mCallback is null.
 */
package com.zalbetix.sdk.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;

public abstract class BasePhoneFragment extends BaseFragment implements View.OnClickListener {
    private FrameLayout xy_base_title_fl_content;

    @Override
    protected int getLayoutId() {
        return this.getLayoutResId("xy_fragment_base_title_phone");
    }

    @Override
    protected void initView(View view) {
         xy_base_title_fl_content = view.findViewById(getIDResId("xy_base_title_fl_content"));
        xy_base_title_fl_content.addView(getContentView());
    }

    protected void closeFragment() {
        if (mCallback != null) {
            mCallback.closeFragment(this);
        }
    }


    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        onClick(viewID);
    }

    protected abstract View getContentView();

    protected abstract void onClick(final int viewID);


}
