/*
 * Blocks its thread while polling, so it must run off the main thread. OpenCallBack answers arrive
 * on the main thread, and a main-thread run would wait out every 30 s timeout. Forty tries at 3 s
 * give at least two minutes of polling, plus however long each query takes. The final result is
 * posted back to the main thread.
 */
package com.zalbetix.sdk.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xy.group.http.api.HttpManager;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.client.OpenCallBack;
import com.zalbetix.sdk.ui.XYBaseImpl;
import com.zalbetix.sdk.util.LogUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls an order (WeChat pay, paid outside the app) every INTERVAL ms until the server reports it
 * paid (code 200, state "1") or MAX_TRIES answers went by; the result goes to the game through
 * XYBaseImpl.payNotify: 0 "支付成功", or 203 "支付失败" when it was never paid.
 */
public class PayThread implements Runnable {
    private static final long INTERVAL = 3000;
    private static final int MAX_TRIES = 40;

    private final Context mContext;
    private final String orderId;

    public PayThread(Context context, String orderId) {
        mContext = context.getApplicationContext();
        this.orderId = orderId;
    }

    @Override
    public void run() {
        boolean paid = false;
        try {
            for (int i = 0; i < MAX_TRIES && !paid; i++) {
                // The sleep comes before each query, so the first check happens 3 s after the task
                // starts.
                Thread.sleep(INTERVAL);
                paid = queryPaid();
            }
        } catch (InterruptedException e) {
            // An interrupt ends polling silently, and no payNotify is sent for the order.
            return;
        }
        LogUtils.d("PayThread --- order " + orderId + " paid: " + paid);
        final int code = paid ? 0 : 203;
        final String msg = paid ? "支付成功" : "支付失败";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XYBaseImpl.getInstance().payNotify(code, msg);
            }
        });
    }

    private boolean queryPaid() throws InterruptedException {
        // The answer is written on the main thread and read here after the latch opens, so the
        // flag is shared through an AtomicBoolean.
        final AtomicBoolean paid = new AtomicBoolean();
        final CountDownLatch done = new CountDownLatch(1);
        new HttpManager(mContext).queryOrderRequest(orderId, new OpenCallBack() {
            @Override
            public void onFail(int code, String msg) {
                done.countDown();
            }

            @Override
            public void onSuccess(ResponseData data) {
                // A code other than 200, data that does not parse, or a state other than "1" all
                // count as not paid for this round.
                if (data.getCode() == 200) {
                    try {
                        paid.set("1".equals(new JSONObject(data.getData()).optString("state")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The latch is released on every answer, paid or not, so the wait below ends as
                // soon as the server replies.
                done.countDown();
            }
        });
        // On timeout the round counts as unpaid and polling continues; a late answer then sets a
        // flag that is no longer read.
        done.await(30, TimeUnit.SECONDS);
        return paid.get();
    }
}
