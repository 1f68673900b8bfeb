/*
 * Receives SDK results as a type, a success flag and a parameter string; the constants name the
 * event types.
 */
package com.jallabex.base;

public interface SdkListener {
    String Evt = "evt";
    String PAY = "pay";
    String AD = "ad";
    String SDK__LOAD = "sdk_load";
    String LOGIN = "login";
    String LOGOUT = "logout";
    String REAL_NAME = "real_name";
    String EXIT = "exit";

    void onSdkEvent(String type, Boolean result, String params);

    void runViewJS(String js);
}
