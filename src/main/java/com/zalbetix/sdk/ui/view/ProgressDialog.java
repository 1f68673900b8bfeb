/*
 * A modal spinner dialog: the constructor applies the translucent window style by name, and
 * onCreate inflates the xy_dialog_progress layout when the dialog is first shown.
 */
package com.zalbetix.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.zalbetix.sdk.util.JJUtils;

public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, JJUtils.getStyleResId(context, "xy_style_dialog_window_translucent"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JJUtils.getLayoutResId(getContext(), "xy_dialog_progress"));
    }
}
