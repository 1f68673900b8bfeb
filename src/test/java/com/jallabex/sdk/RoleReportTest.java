/*
 * Logs in, sends role data through LP_buyProps on the Market bridge and reads the report the local
 * account server recorded.
 */
package com.jallabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import standin.host.AppCase;

public class RoleReportTest extends AppCase {
    /** LP_buyProps: the role data reaches the account server for the logged-in user; text that is no JSON is logged and dropped. */
    @Test
    public void roleDataReachesTheServer() throws Exception {
        account.setRealNameSwitch(false);
        startGame();
        accountLogin("demo01", "123456");
        host.exec("call eldetia.game.Market.Market LP_buyProps " + new JSONArray().put(
                "{\"server_id\":\"1\",\"server_name\":\"一区\",\"role_id\":\"r9\",\"role_name\":\"勇者\",\"role_level\":12}"));
        // The report is sent in the background, so the test waits for it.
        until("role report", () -> !account.roleReports().isEmpty(), 5000);
        // The numeric role_level 12 arrives as the string "12", the logged-in user's uid 10001 is
        // added, and the keys come in sorted order.
        assertEquals("{\"role_id\":\"r9\",\"role_level\":\"12\",\"role_name\":\"勇者\",\"server_id\":\"1\","
                + "\"server_name\":\"一区\",\"uid\":\"10001\"}", account.roleReports().get(0));
        // "{" cannot be parsed as JSON.
        host.exec("call eldetia.game.Market.Market LP_buyProps [\"{\"]");
        assertTrue(logged("sdk report error1"));
        host.pump(500);
        // Still one report after pumping: the bad message sent nothing.
        assertEquals(1, account.roleReports().size());
    }
}
