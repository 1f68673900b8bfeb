/*
 * Shows the exit dialog and turns its button taps into exitGame calls on the host callback: 0 for
 * the exit button, 203 for the cancel button. The service icon opens the customer service page in
 * a WebViewDialog instead.
 */
package com.zalbetix.sdk.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.xy.group.http.api.ApiUrl;

/**
 * 退出悬浮框
 */
public class ExitFragment extends BaseLogoFragment
{
    private ImageView iv_exit_gs;
    private Button xy_exit_btn_exit;
    private Button xy_exit_btn_cancel;

    public static ExitFragment newInstance()
    {
        return new ExitFragment();
    }

    @Override
    protected View getContentView(){
        View view = inflate("xy_fragment_exit");
        iv_exit_gs = view.findViewById(getIDResId("xy_iv_exit_gs"));

        xy_exit_btn_exit = view.findViewById(getIDResId("xy_exit_btn_exit"));
        xy_exit_btn_cancel = view.findViewById(getIDResId("xy_exit_btn_cancel"));
        // The two buttons get listeners while the view is built. The service icon gets its
        // listener in initData.
        xy_exit_btn_exit.setOnClickListener(this);
        xy_exit_btn_cancel.setOnClickListener(this);
        return view;
    }

    @Override
    protected void initData(){
        iv_exit_gs.setOnClickListener(this);
    }

    @Override
    protected void onClick(int id){
        if(id == getIDResId("xy_iv_exit_gs")){
            new WebViewDialog(getContext(), "客户服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        } else if(id == getIDResId("xy_exit_btn_exit")){
            // The host receives the code passed here; exit and cancel differ only in this value.
            mCallback.exitGame(0);
        } else if(id == getIDResId("xy_exit_btn_cancel")){
            mCallback.exitGame(203);
        }
    }
}
