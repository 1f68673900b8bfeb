/*
 * Wraps one parsed server answer as an unchangeable code, message and data text. Callers such as
 * InitHandle and PayThread check getCode() first and then parse getData() as a JSON object
 * themselves.
 */
package com.xy.group.http.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server answer {"code":int,"msg":str,"data":...}; data is kept as its JSON text.
 */
public class ResponseData {
    private final int code;
    private final String msg;
    private final String data;

    public ResponseData(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * Object/array data become their JSON text, a string stays as it is, absent or null gives "".
     */
    public static ResponseData parse(String body) throws JSONException {
        // A body that is not a JSON object, or that lacks an integer "code", throws JSONException
        // to the caller; a missing "msg" gives "".
        JSONObject json = new JSONObject(body);
        Object data = json.opt("data");
        return new ResponseData(json.getInt("code"), json.optString("msg"),
                data == null || data == JSONObject.NULL ? "" : data.toString());
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ResponseData{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
