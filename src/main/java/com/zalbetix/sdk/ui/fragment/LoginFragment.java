/*
 * Shows the account login screen and sends credentials to the server. initData reads every cached
 * login from BaseCache and prefills the fields with the first entry whose source is "KD". When
 * that entry exists, it also builds a drop-down of cached accounts with "SJ" entries removed.
 * Choosing an item copies that entry's name and password into the fields. The login button
 * validates the input and posts it through HttpUtils. The response is handed to a
 * LoginBaseCallback together with a "KD" record of the credentials. The arrow icon tracks the
 * popup's open state through both onClick and onDismiss.
 */
package com.zalbetix.sdk.ui.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.zalbetix.sdk.callback.LoginBaseCallback;
import com.zalbetix.sdk.ui.adapter.EditPopAdapter;
import com.zalbetix.sdk.ui.view.WebViewDialog;
import com.zalbetix.sdk.util.JJUtils;
import com.zalbetix.sdk.util.LogUtils;
import com.xy.group.data.BaseCache;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.util.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginFragment extends BaseLogoFragment
    implements AdapterView.OnItemClickListener,
    PopupWindow.OnDismissListener
{

    private ImageView iv_login_back;
    /**
     * Static, like mContext, so newInstance sets it for whichever instance runs initData next.
     * When true, the back arrow is hidden and gets no listener.
     */
    private static boolean isHideBack;
    private ImageView iv_login_gs;
    public EditText xy_login_et_user;
    public EditText xy_login_et_pwd;

    private TextView xy_login_tv_zhaohui;
    private Button xy_login_btn_login;

    /**
     * 下拉管理
     */
    private ListPopupWindow mPopupWindow;
    private EditPopAdapter mPopAdapter;
    private ImageView xy_login_iv_popwindow;

    private ImageView xy_login_pwd_ishide;
    /**
     * True while the next tap on the eye icon should call HidePwd.
     */
    private boolean isHideFirst = true;

    /**
     * After setDefUserPwd this holds "KD" if a KD entry was found. Otherwise it holds the source
     * of the last entry scanned, or "" if that entry had none.
     */
    public String account_source;
    public String login_source;

    /**
     * Shared by all instances and used for the login request.
     */
    private static Context mContext;

    public static LoginFragment newInstance(Context context, boolean mIsHideBack){
        mContext = context;
        isHideBack = mIsHideBack;
        return new LoginFragment();
    }

    /**
     * 设置默认用户密码
     *
     * @param list 历史登录用户信息
     */
    private void setDefUserPwd(ArrayList<JSONObject> list){
        // Scans in list order and stops at the first KD entry, so earlier KD accounts win over
        // later ones.
        for(Iterator<JSONObject> it = list.iterator(); it.hasNext(); ){
            JSONObject jsonObject = it.next();
            account_source = jsonObject.optString("source");
            // optString gives "" for a missing key, so entries without a source are skipped rather
            // than throwing.
            if(TextUtils.isEmpty(account_source)){
                continue;
            }
            if(account_source.equals("KD")){
                try{
                    xy_login_et_user.setText(jsonObject.getString("user_name"));
                    // If the KD entry lacks a name or password, the exception is only printed; a
                    // name already set stays in the field.
                    xy_login_et_pwd.setText(jsonObject.getString("user_password"));
                } catch(JSONException e){
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    protected View getContentView(){
        View view = inflate("xy_fragment_login");
        iv_login_back = view.findViewById(getIDResId("xy_iv_login_back"));
        iv_login_gs = view.findViewById(getIDResId("xy_iv_login_gs"));
        xy_login_et_user = view.findViewById(getIDResId("xy_login_et_user"));
        xy_login_et_pwd = view.findViewById(getIDResId("xy_login_et_pwd"));
        xy_login_tv_zhaohui = view.findViewById(getIDResId("xy_login_tv_wjpwd"));
        xy_login_btn_login = view.findViewById(getIDResId("xy_login_btn_login"));
        xy_login_iv_popwindow = view.findViewById(getIDResId("xy_login_iv_popwindow"));

        xy_login_pwd_ishide = view.findViewById(getIDResId("xy_login_pwd_ishide"));

        xy_login_tv_zhaohui.setOnClickListener(this);
        xy_login_btn_login.setOnClickListener(this);
        xy_login_iv_popwindow.setOnClickListener(this);
        xy_login_pwd_ishide.setOnClickListener(this);
        iv_login_gs.setOnClickListener(this);
        return view;
    }

    @Override
    protected void initData(){
        //直接设置 -- "KD"来源
        ArrayList<JSONObject> list = BaseCache.CACHE.getPREAllLogin();
        LogUtils.d("LoginFragment ---> list size: " + list.size());
        // With an empty cache nothing is prefilled and the drop-down arrow stays hidden.
        if(list.size() > 0){
            setDefUserPwd(list);
            // The drop-down is built only when a KD entry was found. If every entry has another
            // source, the arrow is hidden and mPopupWindow stays null.
            if(account_source.equals("KD")){
                xy_login_iv_popwindow.setVisibility(View.VISIBLE);
                for(int i = 0; i < list.size(); i++){
                    try{
                        // getString throws when "source" is missing. The exception is caught, so
                        // that entry stays in the list.
                        login_source = list.get(i).getString("source");
                        if(TextUtils.isEmpty(login_source)){
                            continue;
                        }
                        if(login_source.equals("SJ")){
                            list.remove(i);
                            // Stepping back keeps the element that shifted into slot i from being
                            // skipped. For example, [KD, SJ, SJ] removes index 1, rechecks index 1
                            // and removes the second SJ, leaving [KD].
                            i--;
                        }
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                // The adapter shows the list after the SJ entries were removed.
                mPopAdapter = new EditPopAdapter(list, getActivity());
                mPopupWindow = new ListPopupWindow(getActivity(), null,
                        JJUtils.getStyleResId(getActivity(), "xy_style_list_popstyle"));
                mPopupWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
                mPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);

                mPopupWindow.setAdapter(mPopAdapter);
                mPopupWindow.setModal(true);//设置true就可以点击popupWindow之外的区域消失
                mPopupWindow.setAnchorView(xy_login_et_user);
                mPopupWindow.setVerticalOffset(DeviceUtils.dipToPx(getResources(), 2.0F));

                mPopupWindow.setListSelector(getResources().getDrawable(getDrawableResId("xy_de_list_item_pop")));
                mPopupWindow.setBackgroundDrawable(getResources().getDrawable(getDrawableResId("xy_bg_radius_white")));
                mPopupWindow.setOnItemClickListener(this);
                mPopupWindow.setOnDismissListener(this);
                // Removing an account from the drop-down clears both fields, whichever entry was
                // removed.
                mPopAdapter.setOnClickRemoveListener(new EditPopAdapter.OnClickRemoveListener(){
                    @Override
                    public void OnClickRemove(){
                        xy_login_et_user.setText("");
                        xy_login_et_pwd.setText("");
                    }
                });
            } else{
                xy_login_iv_popwindow.setVisibility(View.GONE);
            }
        } else{
            xy_login_iv_popwindow.setVisibility(View.GONE);
        }
        // Without a listener the hidden back arrow can never trigger showPhoneRegisterView.
        if(isHideBack){
            iv_login_back.setVisibility(View.GONE);
        } else{
            iv_login_back.setOnClickListener(this);
        }
    }


    @Override
    protected void onClick(int id){
        // Every click is ignored while no host callback is attached.
        if(mCallback == null){
            return;
        }

        if(id == getIDResId("xy_iv_login_back")){
            mCallback.showPhoneRegisterView();
        } else if(id == getIDResId("xy_iv_login_gs")){
            new WebViewDialog(getContext(), "客户服务中心", ApiUrl.XY_SERVICE_CENTER).show();
        }

        if(id == getIDResId("xy_login_tv_wjpwd")){
            mCallback.showResetPwdView();
        } else if(id == getIDResId("xy_login_btn_login")){
            // Repeated fast taps are dropped before any validation or request.
            if(JJUtils.isFastDoubleClick()){
                //防止用户频繁登录
                return;
            }

            String user = xy_login_et_user.getText().toString().trim();
            String pwd = xy_login_et_pwd.getText().toString().trim();
            if(TextUtils.isEmpty(user)){
                mCallback.showToast(getString(getStringResId("xy_login_et_user")));
                return;
            }

            if(TextUtils.isEmpty(pwd)){
                mCallback.showToast(getString(getStringResId("xy_login_et_pwd")));
                return;
            }

            // login is the request body, with "1" as is_login. loginJSON is the "KD" record handed
            // to LoginBaseCallback with the response.
            final JSONObject login = new JSONObject();
            final JSONObject loginJSON = new JSONObject();
            try{
                login.put("user_name", user);
                login.put("user_password", pwd);
                login.put("is_login", "1");
                loginJSON.put("user_name", user);
                loginJSON.put("user_password", pwd);
                loginJSON.put("source", "KD");
                //是否自动登录
                loginJSON.put("is_aut_login", false);
            } catch(JSONException e){
                e.printStackTrace();
            }
            LogUtils.d("LoginFragment ---> loginJSON user_name: " + user);
            HttpUtils.postLogin(mContext, login, new LoginBaseCallback(mContext, mCallback, loginJSON));
        } else if(id == getIDResId("xy_login_iv_popwindow")){
            // Dismissing here also sets the down arrow; onDismiss does the same for taps outside
            // the modal popup.
            if(mPopupWindow.isShowing()){
                mPopupWindow.dismiss();
                xy_login_iv_popwindow.setImageResource(getDrawableResId("xy_ic_pull_down"));
            } else{
                mPopupWindow.show();
                ListView listView = mPopupWindow.getListView();
                //设置Listview滚动条不可见
                if(listView != null){
                    listView.setVerticalScrollBarEnabled(false);
                }
                xy_login_iv_popwindow.setImageResource(getDrawableResId("xy_ic_pull_up"));
            }
        } else if(id == getIDResId("xy_login_pwd_ishide")){
            if(isHideFirst){
                HidePwd(xy_login_pwd_ishide, xy_login_et_pwd);
                isHideFirst = false;
            } else{
                passwordTrans(xy_login_pwd_ishide, xy_login_et_pwd);
                isHideFirst = true;
            }
            // Moves the cursor after the last character once the display mode has changed.
            int et_length = xy_login_et_pwd.getText().toString().length();
            xy_login_et_pwd.setSelection(et_length);
        }
    }

    @Override
    public void onDismiss(){
        // Runs on every dismissal, including outside taps and item selection, so the arrow always
        // returns to pointing down.
        xy_login_iv_popwindow.setImageResource(getDrawableResId("xy_ic_pull_down"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        mPopupWindow.dismiss();
        // Positions index the adapter's list, which already excludes SJ entries.
        JSONObject item = (JSONObject) mPopAdapter.getItem(position);
        String login_source = item.optString("source");
        // Only KD entries fill the fields. A KD entry without a password clears the password field
        // so an earlier account's password is not left behind.
        if(!JJUtils.isEmpty(login_source) && login_source.equals("KD")){
            xy_login_et_user.setText(item.optString("user_name"));
            if(!TextUtils.isEmpty(item.optString("user_password"))){
                xy_login_et_pwd.setText(item.optString("user_password"));
            } else{
                xy_login_et_pwd.setText("");
            }

        }
    }
}
