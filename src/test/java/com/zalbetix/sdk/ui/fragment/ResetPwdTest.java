/*
 * Runs the forgotten-password flow from the login panel: the account step, then phone, SMS code
 * and new password, each with its refusals, and checks the saved logins in BaseCache before and
 * after.
 */
package com.zalbetix.sdk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.xy.group.data.BaseCache;

import org.json.JSONObject;
import org.junit.Test;

import standin.host.AppCase;
import standin.host.Host;

public class ResetPwdTest extends AppCase {
    /**
     * Forgotten password: account, bound phone + SMS code + new password (≥ 6); success switches account.
     * Only a reset the server took is saved, to that account's login alone.
     */
    @Test
    public void forgottenPasswordIsResetAndTheAccountSwitched() throws Exception {
        account.setRealNameSwitch(false);
        startGame();
        // Logging in demo02 and then demo01 leaves both saved, so the reset can be shown to touch
        // demo01 alone.
        accountLogin("demo02", "123456");
        host.exec("call eldetia.game.Market.Market LP_Logout [\"{}\"]");
        panelLogin("demo01", "123456");
        // Logging out opens the login panel holding the forgotten-password link.
        host.exec("call eldetia.game.Market.Market LP_Logout [\"{}\"]");
        showing("忘记密码？");
        host.exec("tap 忘记密码？");
        showing("xy_reset_pwd_btn_next");
        host.exec("tap xy_reset_pwd_btn_next");
        assertEquals("账号不能为空", Host.toast());
        host.exec("type xy_reset_pwd_et_phone nobody");
        host.exec("tap xy_reset_pwd_btn_next");
        toast("账号不存在");
        host.exec("type xy_reset_pwd_et_phone demo01");
        host.exec("tap xy_reset_pwd_btn_next");
        showing("xy_reset_new_et_phone");

        host.exec("tap xy_reset_pwd_tv_djyzm");
        assertEquals("手机号码不能为空", Host.toast());
        host.exec("type xy_reset_new_et_phone 13900000000");
        host.exec("tap xy_reset_pwd_tv_djyzm");
        toast("该手机号未绑定此账号");
        // The code label stays enabled after the refusal, so no countdown started.
        assertTrue("a refused code can be asked again", host.find("xy_reset_pwd_tv_djyzm").isEnabled());
        host.exec("type xy_reset_new_et_phone 13800000000");
        host.exec("tap xy_reset_pwd_tv_djyzm");
        until("sms", () -> account.lastSmsCode("13800000000") != null, 5000);
        String code = account.lastSmsCode("13800000000");
        host.exec("tap xy_reset_pwd_btn_commit");
        // With code and password both empty, the empty code is reported first.
        assertEquals("验证码不为空", Host.toast());
        host.exec("type xy_reset_pwd_et_yzm " + code);
        host.exec("type xy_reset_pwd_et_pwd 12345");
        host.exec("tap xy_reset_pwd_btn_commit");
        // Five characters, one short of the six required.
        assertEquals("密码长度不能小于6", Host.toast());
        // Picks a code that cannot match: 111111 if the real one is 000000, else 000000.
        host.exec("type xy_reset_pwd_et_yzm " + (code.equals("000000") ? "111111" : "000000"));
        host.exec("type xy_reset_pwd_et_pwd 654321");
        host.exec("tap xy_reset_pwd_btn_commit");
        toast("验证码错误");
        // A refused reset leaves demo01's saved password at 123456.
        assertEquals("123456", saved("demo01").optString("user_password"));

        host.exec("type xy_reset_pwd_et_yzm " + code);
        host.exec("tap xy_reset_pwd_btn_commit");
        toast("密码修改成功");
        until("page told", () -> ran("\"LP_Logout\", \"{\\\"code\\\":0}\""), 5000);
        // the login panel replaces the reset screen, with the new password filled in
        until("login panel", () -> host.stack.size() == 2 && host.find("xy_login_btn_login") != null, 5000);
        assertEquals("654321", ((TextView) host.find("xy_login_et_pwd")).getText().toString());
        // Logging in with the new password shows the server took it.
        panelLogin("demo01", "654321");
        // The other saved account keeps its password.
        assertEquals("123456", saved("demo02").optString("user_password"));
    }

    private static JSONObject saved(String name) {
        // First saved login with that user_name, or null when none matches.
        return BaseCache.CACHE.getPREAllLogin().stream().filter(l -> name.equals(l.optString("user_name"))).findFirst().orElse(null);
    }
}
