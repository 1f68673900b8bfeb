/*
 * Two-way result callback for SDK steps; InitHandle calls exactly one of its methods for each init
 * answer.
 */
package com.xy.group.xysdk.callback;

import android.os.Bundle;

/**
 * Result of an SDK step (init): onSuccess with what the step produced, onFail with a code and a
 * message.
 */
public interface XYResultListener {
    void onSuccess(Bundle bundle);

    void onFail(int code, String msg);
}
