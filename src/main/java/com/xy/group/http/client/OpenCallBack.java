/*
 * Callback contract for HttpManager requests; T is bounded by ResponseData, so onSuccess always
 * receives the parsed code, message and data text.
 */
package com.xy.group.http.client;

import com.xy.group.http.api.ResponseData;

/**
 * Result of one HttpManager request, always delivered on the main thread. onSuccess gets every
 * answer the server gave (the caller checks getCode()), onFail a transport failure.
 */
public interface OpenCallBack<T extends ResponseData> {
    void onFail(int code, String msg);

    void onSuccess(T data);
}
