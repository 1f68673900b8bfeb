/*
 * Logs in, then leaves the account twice, once through the SDK's switch button and once through
 * LP_Logout from the page, counting the logout callbacks the page receives.
 */
package com.zalbetix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import standin.host.AppCase;

public class SwitchAccountTest extends AppCase {
    /**
     * The JS call with code 0 each logout sends; count(LOGOUT) rises by one per logout.
     */
    private static final String LOGOUT = "\"LP_Logout\", \"{\\\"code\\\":0}\"";

    /** Switch account from the SDK's login bar and log out from the page: the page hears "logout" each time. */
    @Test
    public void switchAndLogoutTellThePage() throws Exception {
        account.setRealNameSwitch(false);
        startGame();
        accountLogin("demo01", "123456");
        showing("切换用户");
        host.exec("tap 切换用户");
        until("page told", () -> count(LOGOUT) == 1, 5000);
        assertNull("float ball gone", host.find("用户中心"));
        // Only the game activity is left: the switch opened no login panel.
        assertEquals(1, host.stack.size());

        accountLogin("demo01", "123456");
        host.exec("call eldetia.game.Market.Market LP_Logout [\"{}\"]");
        until("page told", () -> count(LOGOUT) == 2, 5000);
        // the login panel opens again, with the saved account
        showing("xy_login_et_user");
        assertNull(host.find("用户中心"));
        panelLogin("demo01", "123456");
    }
}
