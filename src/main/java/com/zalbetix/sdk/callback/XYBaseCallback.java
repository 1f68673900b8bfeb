/*
 * Notifications passed from the SDK's UI layer up to its channel: account switches, payment,
 * real-name, login and exit results, each with a status code or a JSON payload.
 */
package com.zalbetix.sdk.callback;

import org.json.JSONObject;

/**
 * What XYBaseImpl reports to its channel (XYChannel).
 */
public interface XYBaseCallback {
    /** The SDK switched account by itself (bar, user center, password change). */
    void xySwitchAccountNotify();

    /** The game asked to switch account. */
    void xySwitchAccountNotify(int code);

    void xyPayNotify(int code, String msg);

    void xyRealNameNotify(boolean isReal, JSONObject data);

    void xyLoginNotify(int code, JSONObject data);

    void xyLoginOrderNotify(int code, JSONObject data);

    void xyExitGame(int code);
}
