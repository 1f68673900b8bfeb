/*
 * Base for the SDK's panel fragments: onCreateView inflates the subclass layout, then runs
 * initView and then initData. Resources are found by name through JJUtils, against a context that
 * falls back to the application context once the fragment is detached. Two helpers switch a
 * password field between masked and plain text.
 */
package com.zalbetix.sdk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zalbetix.sdk.callback.ApiCallback;
import com.zalbetix.sdk.util.JJUtils;

/**
 * Base of the SDK panels. The hosting activity (BaseActivity) is the ApiCallback; layouts, ids and
 * other resources are looked up by name.
 */
public abstract class BaseFragment extends Fragment {
    /** The hosting activity, set in onAttach; kept after detach so late request results still reach it. */
    protected ApiCallback mCallback;
    /**
     * Application context saved in onAttach, used when getContext() returns null after detach.
     */
    private Context mAppContext;

    /**
     * Resource id that onCreateView inflates against the container without attaching to it.
     */
    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    protected abstract void initData();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAppContext = context.getApplicationContext();
        if (context instanceof ApiCallback) {
            mCallback = (ApiCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // initView runs before initData so data loading can fill views that are already found.
        initView(view);
        initData();
        return view;
    }

    /**
     * getContext() is null while detached; the application context still answers lookups by name,
     * so helpers called from late callbacks keep working.
     */
    private Context context() {
        Context context = getContext();
        return context != null ? context : mAppContext;
    }

    /** Inflates a layout by name, without a parent (the caller adds it). */
    protected View inflate(String layoutName) {
        // A name with no layout gives id 0, which the inflater rejects with an exception.
        return LayoutInflater.from(context()).inflate(getLayoutResId(layoutName), null);
    }

    protected int getIDResId(String name) {
        return JJUtils.getIDResId(context(), name);
    }

    protected int getLayoutResId(String name) {
        return JJUtils.getLayoutResId(context(), name);
    }

    protected int getDrawableResId(String name) {
        return JJUtils.getDrawableResId(context(), name);
    }

    protected int getStringResId(String name) {
        return JJUtils.getStringResId(context(), name);
    }

    /** Shows the password as plain text (its mask is hidden); the eye icon shows "open". */
    protected void HidePwd(ImageView eye, EditText pwd) {
        pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        eye.setImageResource(getDrawableResId("xy_ic_pwd_show"));
        // Keeps the caret at the end of the text after the swap.
        pwd.setSelection(pwd.getText().length());
    }

    /** Masks the password again; the eye icon shows "closed". */
    protected void passwordTrans(ImageView eye, EditText pwd) {
        pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        eye.setImageResource(getDrawableResId("xy_ic_pwd_hide"));
        pwd.setSelection(pwd.getText().length());
    }
}
