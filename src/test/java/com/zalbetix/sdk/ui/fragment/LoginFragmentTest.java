/*
 * Runs the account panel end to end against the local account server: input checks, a wrong then
 * right password, automatic login from the saved account, and the saved-account drop-down with its
 * delete. OK is only the start of the page's callback, so the fields after the uid can vary
 * without breaking count(OK).
 */
package com.zalbetix.sdk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallabex.pjj.R;

import com.xy.group.data.BaseCache;
import com.zalbetix.sdk.ui.XYBaseImpl;

import org.junit.Test;

import standin.host.AppCase;

public class LoginFragmentTest extends AppCase {
    private static final String OK = "\"LP_Login\", \"{\\\"code\\\":0,\\\"uid\\\":\\\"10001\\\"";

    /**
     * Account login with its messages, the page's callback, then the saved account: auto login, drop-down, delete
     * (a login saved without a source stays listed by its own name); an answer without uinfo still logs in.
     */
    @Test
    public void accountLoginIsSavedForNextTime() throws Exception {
        // demo01 is marked as verified, so its login opens no real-name panel.
        account.setIdentify("demo01", 1);
        startGame();
        // A second saved login, so one row is left after demo01's is deleted.
        BaseCache.CACHE.addPRElogin("10009", "{\"uid\":\"10009\",\"user_name\":\"old01\",\"source\":\"\"}");
        host.exec("call eldetia.game.Market.Market LP_Login [\"{}\"]");
        host.exec("tap xy_phone_register_login");
        tapLogin("请输入账号");
        host.exec("type xy_login_et_user demo01");
        tapLogin("请输入密码");
        host.exec("type xy_login_et_pwd 111111");
        tapLogin("账号或密码错误");
        host.exec("type xy_login_et_pwd 123456");
        host.pump(600);
        host.exec("tap xy_login_btn_login");
        until("the page's login", () -> count(OK) == 1, 10000);
        assertNotNull(host.find("demo01,登录成功!"));
        assertNotNull("float ball", host.find("用户中心"));
        assertEquals("verified: no real-name panel", 1, host.stack.size());

        // next time the saved name and password log in without a panel
        host.pump(3500);
        host.exec("call eldetia.game.Market.Market LP_Login [\"{}\"]");
        until("automatic login", () -> count(OK) == 2, 10000);
        // Both logins went to /user/login with an answer of 200, the second made from the saved
        // name and password.
        assertEquals(2, account.answers.stream().filter("/user/login 200"::equals).count());

        // after a switch the panel lists the saved account: a row fills the fields, its icon deletes it
        host.exec("tap 切换用户");
        host.exec("call eldetia.game.Market.Market LP_Login [\"{}\"]");
        // A name is typed first, so the row tapped next must overwrite it.
        host.exec("type xy_login_et_user x");
        host.exec("tap xy_login_iv_popwindow");
        // demo01's row is shown by its bound phone number.
        host.exec("tap 13800000000");
        assertEquals("demo01", text("xy_login_et_user"));
        assertEquals("123456", text("xy_login_et_pwd"));
        host.exec("tap xy_login_iv_popwindow");
        View rows = host.find("xy_item_editpop_iv");
        // Walks up from the icon to the ListView holding the rows, whatever layouts sit between.
        while (!(rows instanceof ListView)) {
            rows = (View) rows.getParent();
        }
        ((ListView) rows).getChildAt(0).findViewById(R.id.xy_item_editpop_iv).performClick(); // demo01's row
        // The delete icon only asks; the saved list keeps both entries until the dialog's left
        // button confirms.
        assertEquals(2, BaseCache.CACHE.getPREAllLogin().size());
        host.exec("tap xy_msg_btn_left");
        assertEquals(1, BaseCache.CACHE.getPREAllLogin().size());
        // The name field held the deleted account, so it is emptied.
        assertEquals("", text("xy_login_et_user"));
        host.pump(100);
        assertEquals("old01", text("xy_item_editpop_tv"));
        assertNull(host.find("13800000000"));

        // Hands the SDK a result with request and result code 31 whose data carries only a uid.
        XYBaseImpl.getInstance().onActivityResult(31, 31, new Intent().putExtra("ACTIVITY_SEND_DATA", "{\"uid\":\"10001\"}"));
        until("the page's login", () -> count(OK) == 3, 5000);
    }

    private void tapLogin(String toast) throws Exception {
        host.pump(600); // the button's double-tap guard
        host.exec("tap xy_login_btn_login");
        toast(toast);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
