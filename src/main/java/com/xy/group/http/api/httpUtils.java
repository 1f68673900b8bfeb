/*
 * Builds the signature sent with SDK requests: an MD5 over the sorted request parameters with the
 * app key appended at the end.
 */
package com.xy.group.http.api;

import android.content.Context;
import android.text.TextUtils;

import com.xy.group.xysdk.model.init.SDKDataConfig;
import com.zalbetix.sdk.util.JJUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class httpUtils {
    /**
     * Request signature: the non-empty parameters except "sign", sorted by name, joined as
     * k=v&k=v, followed by the app key; MD5 as 32 lower-case hex chars. IOException is declared
     * for the callers (PayDialog, WebViewDialog), which catch it.
     */
    public static String getKey(HashMap<String, String> params, Context context) throws IOException {
        List<String> keys = new ArrayList<>(params.keySet());
        // Sorting by name makes the signed text independent of HashMap order. String order
        // compares UTF-16 code units, so "Amount" sorts before "amount".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            // Empty values are left out, so {a=1, b="", c=2} is signed as "a=1&c=2" followed by
            // the app key.
            if ("sign".equals(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        sb.append(SDKDataConfig.getAppKey(context));
        return JJUtils.getMD5(sb.toString());
    }
}
