/*
 * A message dialog that gets its style from ResUtil and its xy_dialog_msg_warm layout from
 * JJUtils, both looked up by resource name; it sets no listeners and no data.
 */
package com.zalbetix.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.zalbetix.sdk.util.JJUtils;
import com.xy.group.util.ResUtil;

public class WarmDialog extends Dialog {

    public WarmDialog(Context context) {
        super(context, ResUtil.getStyleResId(context, "sdkDialogStyle"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JJUtils.getLayoutResId(getContext(), "xy_dialog_msg_warm"));
    }

}
