package com.xy.group.http.api;

/**
 * Switches and addresses the init answer hands out (set by InitHandle); the values here apply
 * until init has answered.
 */
public class ApiUrl {
    /** 客服中心页面 */
    public static String XY_SERVICE_CENTER = "";
    /** "false" hides the float ball */
    public static String XY_BOL_USER_BALL = "true";
    /** "true" opens the real-name panel after login for unverified users */
    public static String XY_REAL_NAME_SWITCH = "false";
    /** configured pay methods, JSON text like {"alipay":"1","wxpay":"2"}; a missing method is not offered */
    public static String XY_PAYMENT = "{}";
}
