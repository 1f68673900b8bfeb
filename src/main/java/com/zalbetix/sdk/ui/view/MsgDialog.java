/*
 * Two-button confirm dialog whose texts come from a MsgDialogModel. Its layout, view ids and style
 * are looked up by name. Both buttons share one click handler, which closes the dialog before
 * calling the listener.
 */
package com.zalbetix.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalbetix.sdk.util.JJUtils;

/**
 * A confirm dialog with a title, a message and two buttons; either button closes it after telling
 * the listener.
 */
public class MsgDialog extends Dialog implements View.OnClickListener {
    public interface OnClickButton {
        void leftClick(View v);

        void rightClick(View v);
    }

    private final MsgDialogModel mModel;
    private final OnClickButton mListener;
    /**
     * Kept so onClick can tell the left button from any other view by identity.
     */
    private Button mLeft;

    public MsgDialog(Context context, MsgDialogModel model, OnClickButton listener) {
        super(context, JJUtils.getStyleResId(context, "sdkDialogStyle"));
        mModel = model;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        setContentView(JJUtils.getLayoutResId(c, "xy_dialog_msg"));
        ((TextView) findViewById(JJUtils.getIDResId(c, "xy_msg_tv_title"))).setText(mModel.title);
        ((TextView) findViewById(JJUtils.getIDResId(c, "xy_msg_tv_msg"))).setText(mModel.msg);
        mLeft = findViewById(JJUtils.getIDResId(c, "xy_msg_btn_left"));
        Button right = findViewById(JJUtils.getIDResId(c, "xy_msg_btn_right"));
        mLeft.setText(mModel.leftText);
        right.setText(mModel.rightText);
        mLeft.setOnClickListener(this);
        right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Closing first lets the listener show another dialog or finish the activity without this
        // one staying up.
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v == mLeft) {
            mListener.leftClick(v);
        } else {
            // Any view other than mLeft counts as the right button.
            mListener.rightClick(v);
        }
    }
}
