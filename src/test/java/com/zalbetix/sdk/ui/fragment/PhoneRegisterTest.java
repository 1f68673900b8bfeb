/*
 * Walks the phone panel through the local account server: number checks, sending and entering the
 * SMS code, the agreement box and its pages, a wrong code, the right one and the real-name panel,
 * then an automatic phone login and a second account sent to real name. Taps on the main buttons
 * wait 600 ms first, past the double-tap guard.
 */
package com.zalbetix.sdk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.zalbetix.sdk.ui.view.WarmDialog;

import org.junit.Test;

import standin.host.AppCase;
import standin.host.HostWebView;

public class PhoneRegisterTest extends AppCase {
    /**
     * The number used for both phone logins; account.lastSmsCode reads the code the server sent to
     * it.
     */
    private static final String MOBILE = "13900001111";
    /**
     * Start of a successful page login; the uid and the fields after it are left open.
     */
    private static final String OK = "\"LP_Login\", \"{\\\"code\\\":0,";

    /**
     * Phone login: number checks, SMS code with its countdown, agreement box and pages, a wrong code,
     * the right one → page callback and the real-name panel; next time the saved phone logs in by itself.
     * An account without a real name that logs in after it gets the real-name panel too.
     */
    @Test
    public void phoneRegistrationLogsIn() throws Exception {
        startGame();
        host.exec("call eldetia.game.Market.Market LP_Login [\"{}\"]");
        next("手机号码不能为空");
        // Ten digits, one short of the eleven required.
        host.exec("type xy_phone_register_et_phone 1390000111");
        next("手机号码必须为11位数");
        host.exec("type xy_phone_register_et_phone " + MOBILE);
        host.pump(600);
        host.exec("tap xy_phone_register_btn");
        until("code panel", () -> host.find("xy_phone_register_tv_dj_yzm") != null, 5000);

        host.exec("tap xy_phone_register_tv_dj_yzm");
        TextView code = (TextView) host.find("xy_phone_register_tv_dj_yzm");
        assertFalse(code.isEnabled());
        toast("验证码已发送");
        // The countdown is running once the label shows 58 seconds left.
        until("counting down", () -> code.getText().toString().equals("重新获取(58s)"), 5000);
        host.exec("tap xy_phone_register_next_btn");
        // Tapping next without the agreement ticked shows WarmDialog instead of checking the code.
        assertNotNull("agreement not ticked", shown(WarmDialog.class));
        // The reminder closes by itself; the test only waits.
        until("the reminder closes", () -> shown(WarmDialog.class) == null, 8000);
        host.exec("check xy_phone_register_checkbox");
        host.exec("tap xy_phone_register_next_btn");
        toast("验证码不能为空");
        page("xy_phone_register_tv_yhxy", "/page/agreement");
        page("xy_phone_register_tv_yszc", "/page/privacy");
        // 000000 is taken by the server as a wrong code.
        host.exec("type xy_phone_register_et_yzm 000000");
        host.exec("tap xy_phone_register_next_btn");
        toast("验证码错误");

        // the wrong code leaves the account panel; its back arrow returns to the phone panel
        until("account panel", () -> host.find("xy_iv_login_back") != null, 5000);
        host.exec("tap xy_iv_login_back");
        host.exec("type xy_phone_register_et_phone " + MOBILE);
        host.pump(600);
        host.exec("tap xy_phone_register_btn");
        until("code panel", () -> host.find("xy_phone_register_tv_dj_yzm") != null, 5000);
        // The code the server actually sent, so this attempt succeeds.
        host.exec("type xy_phone_register_et_yzm " + account.lastSmsCode(MOBILE));
        host.exec("check xy_phone_register_checkbox");
        host.exec("tap xy_phone_register_next_btn");
        until("the page's login", () -> count(OK) == 1, 10000);
        // The page's login carries the phone number as uname.
        assertTrue(ran("\\\"uname\\\":\\\"" + MOBILE + "\\\""));
        until("real-name panel", () -> host.find("xy_real_name_confirm_btn") != null, 5000);
        // The real-name panel has no back arrow, so it must be finished.
        assertNull("it cannot be left", host.find("xy_iv_real_name_back"));
        host.exec("type xy_real_name_et_realname 张三");
        host.exec("type xy_real_name_et_real_num 11010119900101123X");
        host.pump(600); // the button's double-tap guard
        host.exec("tap xy_real_name_confirm_btn");
        until("back in the game", () -> host.stack.size() == 1, 10000);

        host.pump(3500);
        host.exec("call eldetia.game.Market.Market LP_Login [\"{}\"]");
        until("automatic phone login", () -> count(OK) == 2, 10000);
        // The repeat login went to /user/phone_quick and opened no panel.
        assertTrue(account.answers.contains("/user/phone_quick 200"));
        assertEquals(1, host.stack.size());

        host.exec("call eldetia.game.Market.Market LP_Logout [\"{}\"]");
        panelLogin("demo02", "123456");
        // Logging in as demo02 through the panel shows the real-name panel again.
        showing("xy_real_name_confirm_btn");
    }

    private void next(String toast) throws Exception {
        host.pump(600); // the button's double-tap guard
        host.exec("tap xy_phone_register_btn");
        toast(toast);
    }

    /** A link opens its page in the SDK's web dialog; the dialog's back arrow closes it. */
    private void page(String link, String path) throws Exception {
        host.exec("tap " + link);
        // The dialog's WebView is the latest entry in HostWebView.views.
        String url = shadowOf(HostWebView.views.get(HostWebView.views.size() - 1)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18090" + path, url);
        host.exec("tap xy_iv_web_view_back");
    }
}
