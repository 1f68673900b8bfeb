/*
 * Read-only dialog with a title, one or two value lines and an OK button that closes it. Each
 * constructor fixes the lines. The phone form leaves the second line null, and onCreate then hides
 * that line's view.
 */
package com.zalbetix.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalbetix.sdk.util.JJUtils;

/**
 * Shows what the account already has: the bound phone number, or the real name and ID number.
 */
public class ShowInformationDialog extends Dialog {
    private final String mTitle;
    private final String mLine1;
    /**
     * null only in the one-value form; onCreate uses this to show one line or two.
     */
    private final String mLine2;

    /** Title and one value (the bound phone number). */
    public ShowInformationDialog(Context context, String title, String info) {
        super(context, JJUtils.getStyleResId(context, "sdkDialogStyle"));
        mTitle = title;
        mLine1 = info;
        mLine2 = null;
    }

    /** Title, real name and ID number. */
    public ShowInformationDialog(Context context, String title, String realName, String idCard) {
        super(context, JJUtils.getStyleResId(context, "sdkDialogStyle"));
        mTitle = title;
        // The labels are added here, so the two-value form shows "姓名：" and "身份证号：" before the
        // values, while the one-value form shows info with no label.
        mLine1 = "姓名：" + realName;
        mLine2 = "身份证号：" + idCard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        setContentView(JJUtils.getLayoutResId(c, "xy_dialog_show_information"));
        ((TextView) findViewById(JJUtils.getIDResId(c, "xy_info_tv_title"))).setText(mTitle);
        ((TextView) findViewById(JJUtils.getIDResId(c, "xy_info_tv_line1"))).setText(mLine1);
        TextView line2 = findViewById(JJUtils.getIDResId(c, "xy_info_tv_line2"));
        if (mLine2 == null) {
            // GONE rather than INVISIBLE, so the empty line takes no space.
            line2.setVisibility(View.GONE);
        } else {
            line2.setText(mLine2);
        }
        findViewById(JJUtils.getIDResId(c, "xy_info_btn_ok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
