/*
 * Logs demo02 in and opens the user center from the float ball again and again, each item closing
 * or covering it: bind phone, real name, the service, agreement and privacy pages, password change
 * and switch account. Phone and real name are set once and then shown in ShowInformationDialog,
 * and the service URL's sign is recomputed here.
 */
package com.zalbetix.sdk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.xy.group.data.BaseCache;
import com.zalbetix.sdk.ui.view.ShowInformationDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

import standin.host.AppCase;
import standin.host.Host;

public class UserCenterTest extends AppCase {
    private static final String LOGOUT = "\"LP_Logout\", \"{\\\"code\\\":0}\"";

    /**
     * Float ball → user center: account shown; bind phone while unbound, then the bound number;
     * real name while none is stored, then the stored identity; service page with a signed URL;
     * agreement and privacy pages; password change and log out, each telling the page.
     */
    @Test
    public void userCenterServesTheLoggedInAccount() throws Exception {
        // Real name is switched off so login shows no panel and the center's own real-name item is
        // used.
        account.setRealNameSwitch(false);
        startGame();
        accountLogin("demo02", "123456");
        center();
        assertEquals("当前账号: demo02", text("xy_tv_user_account"));

        host.exec("tap xy_rl_user_bind_phone");
        showing("xy_bindphone_btn_bind");
        host.exec("tap xy_bindphone_btn_bind");
        // An empty number is refused first, then a number without a code.
        assertEquals("手机号不能为空", Host.toast());
        host.exec("type xy_bindphone_et_phone 13900000001");
        host.exec("tap xy_bindphone_btn_bind");
        assertEquals("请输入验证码", Host.toast());
        // Tapping the code label makes the server send an SMS; the test waits for it.
        host.exec("tap xy_bind_txt_yzm");
        until("sms", () -> account.lastSmsCode("13900000001") != null, 5000);
        host.exec("type xy_bindphone_et_yzm " + account.lastSmsCode("13900000001"));
        host.exec("tap xy_bindphone_btn_bind");
        toast("绑定成功");
        // A successful bind closes the center, leaving only the game.
        until("center closed", () -> host.stack.size() == 1, 5000);
        center();
        host.exec("tap xy_rl_user_bind_phone");
        // Once bound, the item shows the number instead of the bind panel.
        assertEquals("13900000001", text("xy_info_tv_line1"));
        host.exec("back");

        host.exec("tap xy_rl_user_real_name");
        showing("xy_real_name_confirm_btn");
        host.exec("type xy_real_name_et_realname 李四");
        host.exec("type xy_real_name_et_real_num 110101199001011234");
        host.pump(600);
        host.exec("tap xy_real_name_confirm_btn");
        until("center closed", () -> host.stack.size() == 1, 5000);
        center();
        host.exec("tap xy_rl_user_real_name");
        assertNotNull(shown(ShowInformationDialog.class));
        // Once stored, the item shows the identity instead of the panel.
        assertEquals("身份证号：110101199001011234", text("xy_info_tv_line2"));
        host.exec("back");

        host.exec("tap xy_iv_user_center_gs");
        Uri service = Uri.parse(page());
        assertEquals("/page/service", service.getPath());
        // Signed text: the fields in alphabetical order joined by &, with the app key xy1001appkey
        // appended without a separator, e.g. access_token=T&cchid=1001&mdid=1&tm=N followed by the
        // key.
        String signed = "access_token=" + service.getQueryParameter("access_token") + "&cchid=1001&mdid=1&tm="
                + service.getQueryParameter("tm") + "xy1001appkey";
        // MD5 of the UTF-8 text as 32 lowercase hex digits; %032x keeps leading zeros that
        // BigInteger drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))));
        // The token is the one the page received at login.
        assertTrue("the user's token", ran("\\\"access_token\\\":\\\"" + service.getQueryParameter("access_token") + "\\\""));
        assertEquals(md5, service.getQueryParameter("sign"));
        host.exec("back");
        host.exec("tap xy_tv_user_center_yhxy");
        assertEquals("http://127.0.0.1:18090/page/agreement", page());
        host.exec("back");
        host.exec("tap xy_tv_user_center_yszc");
        assertEquals("http://127.0.0.1:18090/page/privacy", page());
        host.exec("back");

        host.exec("tap xy_rl_user_change_pwd");
        showing("xy_reset_new_et_phone");
        host.exec("type xy_reset_new_et_phone 13900000001");
        host.exec("tap xy_reset_pwd_tv_djyzm");
        toast("验证码已发送");
        host.exec("type xy_reset_pwd_et_yzm " + account.lastSmsCode("13900000001"));
        // A three-letter password is refused before the code is checked.
        host.exec("type xy_reset_pwd_et_pwd abc");
        host.exec("tap xy_reset_pwd_btn_commit");
        assertEquals("密码长度不能小于6", Host.toast());
        host.exec("type xy_reset_pwd_et_pwd abcdef");
        String code = account.lastSmsCode("13900000001");
        // As in ResetPwdTest, a code that cannot match the one sent.
        host.exec("type xy_reset_pwd_et_yzm " + (code.equals("000000") ? "111111" : "000000"));
        host.exec("tap xy_reset_pwd_btn_commit");
        toast("验证码错误");
        assertEquals("a refused change keeps the saved password", "123456", BaseCache.CACHE.getPREloginDef().optString("user_password"));
        host.exec("type xy_reset_pwd_et_yzm " + code);
        host.exec("tap xy_reset_pwd_btn_commit");
        toast("密码修改成功");
        // A successful change logs out: the page hears it and the center closes.
        until("page told", () -> count(LOGOUT) == 1 && host.stack.size() == 1, 5000);
        assertNull("float ball gone", host.find("用户中心"));

        accountLogin("demo02", "abcdef");
        center();
        host.exec("tap xy_rl_user_switch_account");
        // Cancel in the confirm dialog logs nothing out; OK does.
        host.exec("tap tv_cancel");
        assertEquals(1, count(LOGOUT));
        host.exec("tap xy_rl_user_switch_account");
        host.exec("tap tv_ok");
        until("page told", () -> count(LOGOUT) == 2 && host.stack.size() == 1, 5000);
    }

    private void center() throws Exception {
        host.exec("tap 用户中心");
        showing("xy_tv_user_account");
    }

    private String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    /** The URL the open web dialog loaded. */
    private String page() {
        return shadowOf((WebView) host.find("xy_web_view_content")).getLastLoadedUrl();
    }
}
