/*
 * Pays through LP_CZ with both methods and checks the order the local server received, the pay URL
 * and the status polling the SDK runs against /order/query until it tells the page success or
 * fail. The second test builds PayDialog directly with a payment map to see which methods it
 * offers. queries counts /order/query answers, so polling shows as that count rising.
 */
package com.zalbetix.sdk.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallabex.pjj.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.host.AppCase;
import standin.host.Host;

public class PayDialogTest extends AppCase {
    private static final String SUCCESS = "\"LP_CZ\", \"success\"";
    /**
     * Order fields for the directly built dialog; shownDialog adds the payment map under
     * "payment".
     */
    private static final String ORDER = "{\"appid\":\"1001\",\"cchid\":\"1\",\"mdid\":\"1\",\"access_token\":\"tk\","
            + "\"m_order_no\":\"g9\",\"order_amt\":\"6.00\",\"product_id\":\"p60\",\"product_name\":\"60元宝\","
            + "\"product_amount\":1,\"product_desc\":\"\",\"ext\":\"\"}";

    /**
     * LP_CZ → pay dialog. Alipay: pay page in the dialog, backGame → polling, paid → success. WeChat:
     * intent to the pay page + polling, paid → success. Polling ends once paid; close orders nothing.
     * Server gone: a failed query ends the polling with one failure; a failed order ends the wait.
     */
    @Test
    public void payFromThePage() throws Exception {
        account.setRealNameSwitch(false);
        startGame();
        accountLogin("demo01", "123456");
        pay("g1");
        PayDialog dialog = (PayDialog) shown(PayDialog.class);
        assertEquals("60元宝", text("xy_tv_product"));
        // dmoney 6 is shown as ￥6.00.
        assertEquals("￥6.00", text("xy_tv_price_pay"));
        assertNull("both methods configured", host.find("xy_tv_pay_set_gone"));
        host.exec("check xy_rb_alipay");
        host.exec("tap xy_confirm_pay");
        // Choosing Alipay loads the pay page in the dialog's own WebView and closes the dialog.
        until("pay page loaded, dialog closed", () -> !dialog.isShowing(), 5000);
        WebView page = dialog.findViewById(R.id.xy_web_view_pay);
        // payment=1 marks Alipay; WeChat below uses payment=2.
        assertEquals("http://127.0.0.1:18090/page/pay?m_order_no=g1&payment=1", shadowOf(page).getLastLoadedUrl());
        // backGame from the page's JS plug starts the status polling.
        host.exec("call androidPayJSPlug backGame []");
        until("polling", () -> queries() > 0, 5000);
        assertFalse("unpaid stays unpaid", ran("\"LP_CZ\""));
        account.markPaid("g1");
        until("paid", () -> ran(SUCCESS), 8000);

        pay("g2");
        host.exec("check xy_rb_wechat_pay");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Host.out is swapped for a buffer to catch the printed intent and put back in finally, so
        // later output still reaches System.out even when the wait fails.
        Host.out = new PrintStream(printed, true, "UTF-8");
        try {
            host.exec("tap xy_confirm_pay");
            until("intent", () -> printed.toString().contains("[intent] "), 5000);
        } finally {
            Host.out = System.out;
        }
        assertTrue(printed.toString(), printed.toString().contains("http://127.0.0.1:18090/page/pay?m_order_no=g2&payment=2"));
        // WeChat leaves through an intent, so no dialog stays open.
        assertNull(shown(PayDialog.class));
        long queries = queries();
        // Compared with the count before the tap, so only new queries count.
        until("polling", () -> queries() > queries, 5000);
        account.markPaid("g2");
        until("paid", () -> count(SUCCESS) == 2, 8000);
        long after = queries();
        host.pump(6000);
        // No query in the following 6 s: polling stopped once paid.
        assertEquals("polling ended", after, queries());

        pay("g3");
        host.exec("tap xy_iv_pay_close");
        assertNull(shown(PayDialog.class));
        host.pump(500);
        // Still g2: closing the dialog ordered nothing, and the page heard nothing new.
        assertEquals("g2", account.lastOrderId());
        assertEquals(2, count("\"LP_CZ\""));

        pay("g4");
        host.exec("check xy_rb_alipay");
        host.exec("tap xy_confirm_pay");
        until("pay page loaded", () -> shown(PayDialog.class) == null, 5000);
        host.exec("call androidPayJSPlug backGame []");
        long polled = queries();
        until("polling", () -> queries() > polled, 5000);
        // The server stops while polling, so the next query fails.
        account.stop();
        until("failure", () -> ran("\"LP_CZ\", \"fail\""), 8000);
        host.pump(6000);
        // One fail only, and no polling after it.
        assertEquals("polling ended", 1, count("\"LP_CZ\", \"fail\""));
        pay("g5");
        host.exec("check xy_rb_alipay");
        host.exec("tap xy_confirm_pay");
        // With the server down even the order fails, and its ProgressDialog is closed.
        toast("网络异常，请检查网络连接");
        assertNull(shown(ProgressDialog.class));
    }

    /** A method the server did not configure (missing or empty) is hidden, and the "no method" line shows. */
    @Test
    public void unconfiguredMethodsAreHidden() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // wxpay given as empty counts as unconfigured, the same as a missing key.
        PayDialog d = shownDialog(a, "{\"alipay\":\"1\",\"wxpay\":\"\"}");
        assertEquals(View.VISIBLE, d.findViewById(R.id.xy_rb_alipay).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.xy_rb_wechat_pay).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.xy_tv_pay_set_gone).getVisibility());
        d.dismiss();
        // This time alipay is missing.
        d = shownDialog(a, "{\"wxpay\":\"2\"}");
        assertEquals(View.GONE, d.findViewById(R.id.xy_rb_alipay).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.xy_rb_wechat_pay).getVisibility());
    }

    private static PayDialog shownDialog(Activity a, String payment) throws Exception {
        PayDialog d = new PayDialog(a, new JSONObject(ORDER).put("payment", payment));
        d.show();
        return d;
    }

    private void pay(String order) throws Exception {
        host.exec("call eldetia.game.Market.Market LP_CZ " + new JSONArray().put(
                "{\"doid\":\"" + order + "\",\"dmoney\":6,\"dpt\":\"60元宝\",\"product_id\":\"p60\"}"));
        host.pump(600); // the SDK's buttons drop a tap within 500 ms of the last (JJUtils.isFastDoubleClick)
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private long queries() {
        synchronized (account.answers) {
            // The list is locked while counting, since answers may be added meanwhile.
            return account.answers.stream().filter(s -> s.startsWith("/order/query")).count();
        }
    }
}
