/*
 * Opens the real-name panel from the page with LP_enterBBS and follows what the page hears: -1
 * while nobody is logged in, nothing while input is refused, and 0 with the stored identity once
 * verified.
 */
package com.zalbetix.sdk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.AppCase;
import standin.host.Host;

public class RealNameTest extends AppCase {
    /**
     * Start of every answer to LP_enterBBS, so count(PAGE) counts them.
     */
    private static final String PAGE = "\"LP_enterBBS\", ";

    /** Real name from the page (LP_enterBBS → tag 35): messages, not verified, verified → real_name event. */
    @Test
    public void realNameFromThePageReachesThePage() throws Exception {
        // The switch is off so logging in opens no real-name panel of its own.
        account.setRealNameSwitch(false);
        startGame();
        // nobody logged in: the request cannot go out and the page hears "not verified"
        host.exec("call eldetia.game.Market.Market LP_enterBBS []");
        showing("xy_real_name_confirm_btn");
        host.exec("type xy_real_name_et_realname 张三");
        host.exec("type xy_real_name_et_real_num 11010119900101123X");
        confirm();
        until("not verified", () -> ran(PAGE + "\"{\\\"code\\\":-1,\\\"data\\\":{}}\""), 5000);
        // Without a login the request is not sent, and the toast asks for a new login.
        assertEquals("登录状态已失效，请重新登录", Host.toast());

        accountLogin("demo01", "123456");
        host.exec("call eldetia.game.Market.Market LP_enterBBS []");
        showing("xy_real_name_confirm_btn");
        confirm();
        assertEquals("身份信息不能为空", Host.toast());
        host.exec("type xy_real_name_et_realname 张三");
        host.exec("type xy_real_name_et_real_num 123");
        confirm();
        toast("姓名或身份证号码格式错误");
        assertTrue("a refused number keeps the panel", host.find("xy_real_name_confirm_btn") != null);
        // Still only the -1 answer: refused input sends nothing to the page.
        assertEquals(1, count(PAGE));

        host.exec("type xy_real_name_et_real_num 11010119900101123X");
        confirm();
        // The answer carries demo01's uid 10001 and the name just entered.
        until("verified", () -> ran(PAGE + "\"{\\\"code\\\":0,\\\"data\\\":{\\\"uid\\\":\\\"10001\\\",\\\"real_name\\\":\\\"张三\\\""), 5000);
        assertEquals(1, host.stack.size());
    }

    /** Taps submit after the panel's double-tap guard (500 ms). */
    private void confirm() throws Exception {
        host.pump(600);
        host.exec("tap xy_real_name_confirm_btn");
    }
}
