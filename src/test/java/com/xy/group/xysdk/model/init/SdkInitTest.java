package com.xy.group.xysdk.model.init;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.jallabex.pjj.R;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.xy.group.http.api.httpUtils;
import com.xy.group.xysdk.callback.XYResultListener;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import game.CustomAlertDialog;
import standin.account.AccountServer;
import standin.host.AppCase;

public class SdkInitTest extends AppCase {
    /** Init with the account server down: sdk_load fails, the dialog's button retries, the game loads. */
    @Test
    public void failedInitIsRetriedFromTheDialog() throws Exception {
        account.stop();
        host.start();
        until("the retry dialog", () -> shown(CustomAlertDialog.class) != null, 15000);
        Context c = host.top();
        TextView tips = shown(CustomAlertDialog.class).findViewById(R.id.textView);
        assertEquals(c.getString(R.string.sdk_load_error), tips.getText().toString());
        account = AccountServer.start(18090);
        host.exec("tap button");
        until("into game", () -> ran("loadJs(["), 30000);
        // what the init answer handed out is kept
        assertEquals("1001", SDKDataConfig.getAppID(c));
        assertEquals("xy1001appkey", SDKDataConfig.getAppKey(c));
        assertEquals("http://127.0.0.1:18090/page/service", ApiUrl.XY_SERVICE_CENTER);
        assertEquals("true", ApiUrl.XY_REAL_NAME_SWITCH);
        assertEquals("1", new JSONObject(ApiUrl.XY_PAYMENT).getString("alipay"));
    }

    /** An init answer other than 200 fails with the server's code and message and stores nothing. */
    @Test
    public void refusedInitFails() {
        Context c = RuntimeEnvironment.getApplication();
        String[] got = new String[1];
        InitHandle.handleInitRsp(c, new InitParams(), new ResponseData(401, "签名错误", "{\"appid\":\"9\"}"), new XYResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                got[0] = "success";
            }

            @Override
            public void onFail(int code, String msg) {
                got[0] = code + " " + msg;
            }
        });
        assertEquals("401 签名错误", got[0]);
        assertEquals("", SDKDataConfig.getAppID(c));
    }

    /** The signature: non-empty parameters but sign, sorted, k=v joined by &, then the app key; MD5. */
    @Test
    public void requestsAreSigned() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SDKDataConfig.putAppKey(c, "key");
        HashMap<String, String> p = new HashMap<>();
        p.put("tm", "100");
        p.put("appid", "1001");
        p.put("mobile", "");
        p.put("ext", null);
        p.put("sign", "old");
        p.put("Z", "z");
        // MD5 of "Z=z&appid=1001&tm=100key"
        assertEquals("f937a69d6a09ba54d0a15e3d548a8251", httpUtils.getKey(p, c));
    }
}
