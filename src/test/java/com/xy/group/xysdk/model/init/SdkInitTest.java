/*
 * Starts the app with the account server stopped, waits for CustomAlertDialog with the load-error
 * text, restarts the server and taps the dialog's button, then checks the values the init answer
 * stored in SDKDataConfig and ApiUrl.
 */
package com.xy.group.xysdk.model.init;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.jallabex.pjj.R;
import com.xy.group.http.api.ApiUrl;

import org.json.JSONObject;
import org.junit.Test;

import game.CustomAlertDialog;
import standin.account.AccountServer;
import standin.host.AppCase;

public class SdkInitTest extends AppCase {
    /** Init with the account server down: sdk_load fails, the dialog's button retries, the game loads. */
    @Test
    public void failedInitIsRetriedFromTheDialog() throws Exception {
        // Stopped before host.start, so the very first init request fails.
        account.stop();
        host.start();
        until("the retry dialog", () -> shown(CustomAlertDialog.class) != null, 15000);
        Context c = host.top();
        TextView tips = shown(CustomAlertDialog.class).findViewById(R.id.textView);
        assertEquals(c.getString(R.string.sdk_load_error), tips.getText().toString());
        // The same port 18090 the SDK's URLs use, so the retry reaches the new server.
        account = AccountServer.start(18090);
        host.exec("tap button");
        // A loadJs([ call on the page shows the game has loaded.
        until("into game", () -> ran("loadJs(["), 30000);
        // what the init answer handed out is kept
        assertEquals("1001", SDKDataConfig.getAppID(c));
        assertEquals("xy1001appkey", SDKDataConfig.getAppKey(c));
        assertEquals("http://127.0.0.1:18090/page/service", ApiUrl.XY_SERVICE_CENTER);
        assertEquals("true", ApiUrl.XY_REAL_NAME_SWITCH);
        assertEquals("1", new JSONObject(ApiUrl.XY_PAYMENT).getString("alipay"));
    }
}
