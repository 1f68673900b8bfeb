/*
 * Lists saved login records (JSON objects) in a popup and lets the user delete one. getView binds
 * each record to a recycled row and tags its delete icon with the row position. onClick reads that
 * tag and asks for confirmation in a MsgDialog. The dialog's left button removes the record from
 * BaseCache and from the list, redraws the rows and notifies the optional OnClickRemoveListener.
 * The constructor keeps the caller's list by reference, so removals here change that same list.
 */
package com.zalbetix.sdk.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetix.sdk.ui.view.MsgDialog;
import com.zalbetix.sdk.ui.view.MsgDialogModel;
import com.zalbetix.sdk.util.JJUtils;
import com.xy.group.data.BaseCache;
import com.xy.group.util.DialogSizeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditPopAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<JSONObject> mData;
    private LayoutInflater       mInflater;
    private Activity activity;
    public EditPopAdapter(ArrayList<JSONObject> data, Context context) {
        this.mData = data;
        this.mInflater = LayoutInflater.from(context);
        // The context must be an Activity, or this cast throws ClassCastException; the activity is
        // needed later to size the delete dialog.
        activity = (Activity) context;
    }

    /**
     * Looks up a string resource by its name through JJUtils, because resource IDs are resolved by
     * name throughout this code.
     */
    private String getString(String stringName) {
        return mInflater.getContext().getString(JJUtils.getStringResId(mInflater.getContext(), stringName));
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is only the position, so after a removal every later row's ID shifts down by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A row view is inflated only when there is none to recycle; its child views are cached in
        // a ViewHolder kept as the view's tag, and recycled rows read the holder back.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(JJUtils.getLayoutResId(mInflater.getContext(), "xy_center_item_pop_window"), parent, false);
            vh.xy_item_editpop_iv = convertView.findViewById(JJUtils.getIDResId(mInflater.getContext(), "xy_item_editpop_iv"));
            vh.xy_item_editpop_tv = convertView.findViewById(JJUtils.getIDResId(mInflater.getContext(), "xy_item_editpop_tv"));
            vh.xy_item_editpop_tv_date = convertView.findViewById(JJUtils.getIDResId(mInflater.getContext(), "xy_item_editpop_tv_date"));
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        JSONObject data = mData.get(position);
        String source = data.optString("source");
        // By default the row shows user_name.
        vh.xy_item_editpop_tv.setText(data.optString("user_name"));
        if (!JJUtils.isEmpty(source)) {
            // For source "KD" a non-empty mobile replaces the name, e.g.
            // {"source":"KD","mobile":"m1","user_name":"a"} shows "m1", while an empty mobile
            // falls back to "a".
            if (source.equals("KD")) {
                if (!TextUtils.isEmpty(data.optString("mobile"))) {
                    vh.xy_item_editpop_tv.setText(data.optString("mobile"));
                } else {
                    vh.xy_item_editpop_tv.setText(data.optString("user_name"));
                }
                vh.xy_item_editpop_tv_date.setText("上次登录时间:" + JJUtils.getDateHHMM(data.optString("time")));
                vh.xy_item_editpop_iv.setTag(position);
                vh.xy_item_editpop_iv.setOnClickListener(this);
            }
        }
        // The date and the click wiring run for every row whatever its source. The position tag
        // must be rewritten on each bind because a recycled row still carries the position it last
        // showed.
        vh.xy_item_editpop_tv_date.setText("上次登录时间:" + JJUtils.getDateHHMM(data.optString("time")));
        vh.xy_item_editpop_iv.setTag(position);
        vh.xy_item_editpop_iv.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position stored by getView.
        final int position = (int) v.getTag();
        final JSONObject login = mData.get(position);
        // The confirmation dialog gets the title and message resources plus the platform OK and
        // Cancel texts.
        final MsgDialog dialog = new MsgDialog(mInflater.getContext(), new MsgDialogModel(getString("xy_dialog_msg_title_wxts"), getString("xy_fragment_account_delete_msg"), mInflater.getContext().getString(android.R.string.ok), mInflater.getContext().getString(android.R.string.cancel)), new MsgDialog.OnClickButton() {
            @Override
            public void leftClick(View v) {
                // The left button deletes: first from the cache keyed by uid, then from the list
                // at the position captured when the icon was clicked, then the rows are redrawn.
                BaseCache.CACHE.deletePRElogin(login.optString("uid"));
                mData.remove(position);
                notifyDataSetChanged();
                if (onClickRemoveListener != null)
                    onClickRemoveListener.OnClickRemove();
            }

            @Override
            public void rightClick(View v) {

            }
        });
        dialog.show();
        // The dialog is sized with fixed values only after show() has been called.
        DialogSizeUtils.setDialog(activity, dialog, 800, 550);
    }

    private class ViewHolder {
        ImageView xy_item_editpop_iv;
        TextView  xy_item_editpop_tv;
        TextView  xy_item_editpop_tv_date;
    }

    /**
     * This listener is optional; when it is null, a removal notifies no one.
     */
    private OnClickRemoveListener onClickRemoveListener;

    public void setOnClickRemoveListener(OnClickRemoveListener onClickRemoveListener) {
        this.onClickRemoveListener = onClickRemoveListener;
    }

    public interface OnClickRemoveListener {
        void OnClickRemove();
    }
}
