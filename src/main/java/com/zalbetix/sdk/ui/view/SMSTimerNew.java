/*
 * Pairs an SMS code request with a 60 s countdown on the button that asked for it. Each static
 * sender builds a timer, starts the count at once, then posts the request with the timer's
 * callback. That callback stops the count and frees the button when the request fails or the
 * server answers with a code other than 200. It shows the server's message in either case. The
 * button's text is saved when the timer is built and comes back when the count ends.
 */
package com.zalbetix.sdk.ui.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalbetix.sdk.api.network.HttpUtils;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;
import com.xy.group.util.ToastUtils;

/**
 * Requests an SMS code and counts down on the "get code" text: disabled and "重新获取(60s)" …
 * until it may be asked again. A failed request stops the count at once and shows why.
 * The request's mobile is the number to send to, its sendType one of: 7 phone
 * login/register (as PhoneNextFragment's is_login), 5 bind phone, 3 find password, 4 change password.
 */
public class SMSTimerNew {
    private static final int SECONDS = 60;
    private static final String TYPE_PHONE_REGISTER = "7";
    private static final String TYPE_BIND_PHONE = "5";
    private static final String TYPE_FIND_PWD = "3";
    private static final String TYPE_RESET_PWD = "4";

    private final Context mContext;
    private final TextView mView;
    /**
     * Button text at construction, restored by reset.
     */
    private final CharSequence mIdleText;
    private final CountDownTimer mTimer;

    private SMSTimerNew(Context context, TextView view) {
        mContext = context;
        mView = view;
        mIdleText = view.getText();
        mTimer = new CountDownTimer(SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds, so 59400 ms shows 60s and 1200 ms
                // shows 2s; a positive remainder never shows 0s.
                mView.setText("重新获取(" + ((millisUntilFinished + 999) / 1000) + "s)");
            }

            @Override
            public void onFinish() {
                reset();
            }
        };
    }

    private void start() {
        // Disabled so a second tap cannot start another count on the same button.
        mView.setEnabled(false);
        mView.setText("重新获取(" + SECONDS + "s)");
        mTimer.start();
    }

    private void reset() {
        mView.setText(mIdleText);
        mView.setEnabled(true);
    }

    /** Stops the count; the caller sets the text and state it wants. */
    public void cancelTimer() {
        mTimer.cancel();
    }

    private OpenCallBack callback() {
        return new OpenCallBack() {
            @Override
            public void onFail(int code, String msg) {
                // The count started before the request, so a failure must stop it here or the
                // button stays disabled until the minute runs out.
                mTimer.cancel();
                reset();
                ToastUtils.show(mContext, msg);
            }

            @Override
            public void onSuccess(ResponseData data) {
                // A 200 answer keeps the count running; any other code frees the button for
                // another try.
                if (data.getCode() != 200) {
                    mTimer.cancel();
                    reset();
                }
                ToastUtils.show(mContext, data.getMsg());
            }
        };
    }

    /** The count starts at once, before the request is answered. */
    private static SMSTimerNew started(Context context, TextView view) {
        SMSTimerNew timer = new SMSTimerNew(context, view);
        timer.start();
        return timer;
    }

    public static SMSTimerNew sendSMSPhoneRegister(Context context, TextView view, String mobile) {
        SMSTimerNew timer = started(context, view);
        HttpUtils.postMessageCode(context, mobile, TYPE_PHONE_REGISTER, timer.callback());
        return timer;
    }

    /** mobile is empty when the account already has a number (the server then uses that one). */
    public static SMSTimerNew sendSMSBindPhone(Context context, TextView view, String mobile) {
        SMSTimerNew timer = started(context, view);
        HttpUtils.postMessageCode(context, mobile, TYPE_BIND_PHONE, timer.callback());
        return timer;
    }

    public static SMSTimerNew sendSMSFindPwd(Context context, TextView view, String mobile, String userName) {
        SMSTimerNew timer = started(context, view);
        // postMessageCodePwd takes userName before mobile, the reverse of this method's parameter
        // order.
        HttpUtils.postMessageCodePwd(context, userName, mobile, TYPE_FIND_PWD, timer.callback());
        return timer;
    }

    public static SMSTimerNew sendSMSResetPwd(Context context, TextView view, String mobile, String userName) {
        SMSTimerNew timer = started(context, view);
        HttpUtils.postMessageCodePwd(context, userName, mobile, TYPE_RESET_PWD, timer.callback());
        return timer;
    }
}
