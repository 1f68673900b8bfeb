package com.zalbetix.sdk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.xy.group.data.BaseCache;
import com.xy.group.http.api.ApiUrl;
import com.xy.group.http.api.ResponseData;
import com.zalbetix.sdk.callback.ApiCallback;
import com.zalbetix.sdk.callback.LoginBaseCallback;
import com.zalbetix.sdk.callback.XYBaseCallback;
import com.zalbetix.sdk.ui.XYBaseImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.host.AppCase;

public class LoginFragmentTest extends AppCase {
    private static final String OK = "\"LP_Login\", \"{\\\"code\\\":0,\\\"uid\\\":\\\"10001\\\"";

    /** Account login with its messages, the page's callback, then the saved account: auto login, drop-down, delete. */
    @Test
    public void accountLoginIsSavedForNextTime() throws Exception {
        account.setIdentify("demo01", 1);
        startGame();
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
        assertEquals(2, account.answers.stream().filter("/user/login 200"::equals).count());

        // after a switch the panel lists the saved account: a row fills the fields, its icon deletes it
        host.exec("tap 切换用户");
        host.exec("call eldetia.game.Market.Market LP_Login [\"{}\"]");
        host.exec("type xy_login_et_user x");
        host.exec("tap xy_login_iv_popwindow");
        host.exec("tap 13800000000");
        assertEquals("demo01", text("xy_login_et_user"));
        assertEquals("123456", text("xy_login_et_pwd"));
        host.exec("tap xy_login_iv_popwindow");
        host.exec("tap xy_item_editpop_iv");
        assertEquals(1, BaseCache.CACHE.getPREAllLogin().size());
        host.exec("tap xy_msg_btn_left");
        assertEquals(0, BaseCache.CACHE.getPREAllLogin().size());
        assertEquals("", text("xy_login_et_user"));
    }

    private void tapLogin(String toast) throws Exception {
        host.pump(600); // the button's double-tap guard
        host.exec("tap xy_login_btn_login");
        toast(toast);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** The default login is the latest saved one; saving a uid again replaces it; deleting the default clears it. */
    @Test
    public void savedLogins() {
        BaseCache c = BaseCache.CACHE;
        c.init(RuntimeEnvironment.getApplication());
        c.addPRElogin("1", "{\"uid\":\"1\"}");
        c.addPRElogin("2", "{\"uid\":\"2\"}");
        c.addPRElogin("1", "{\"uid\":\"1\",\"time\":\"t\"}");
        assertEquals("t", c.getPREloginDef().optString("time"));
        assertEquals(2, c.getPREAllLogin().size());
        c.deletePRElogin("2");
        assertEquals("1", c.getPREloginDef().optString("uid"));
        c.deletePRElogin("1");
        assertNull(c.getPREloginDef());
        assertEquals(0, c.getPREAllLogin().size());
    }

    /**
     * Login data: bind_info "[]" or an object (uinfo as object or text) is saved with the account;
     * the real-name panel (tag 35) opens when the switch is on, identify is 2 or 3 and no identity is bound.
     */
    @Test
    public void loginDataHandling() throws Exception {
        BaseCache.CACHE.init(RuntimeEnvironment.getApplication());
        InvocationHandler none = (p, m, a) -> null;
        ApiCallback api = (ApiCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ApiCallback.class}, none);
        JSONObject kd = new JSONObject().put("user_password", "pw").put("source", "KD");
        new LoginBaseCallback(null, api, kd).onSuccess(new ResponseData(200, "", login("3", "[]", 3, false)));
        assertEquals("{\"access_token\":\"t3\",\"mobile\":\"\",\"user_name\":\"xy3\",\"user_password\":\"pw\",\"source\":\"KD\"",
                BaseCache.CACHE.getPREloginDef().toString().replaceAll(",\"time.*", ""));
        new LoginBaseCallback(null, api, kd).onSuccess(new ResponseData(200, "",
                login("4", "{\"mobile\":\"139\",\"idcard\":\"110\",\"real_name\":\"张三\"}", 2, true)));
        JSONObject saved = BaseCache.CACHE.getPREloginDef();
        assertEquals("139 110 张三", saved.optString("mobile") + " " + saved.optString("idcard") + " " + saved.optString("real_name"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XYBaseImpl impl = XYBaseImpl.getInstance();
        impl.init(activity, (XYBaseCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {XYBaseCallback.class}, none));
        impl.myDialog = null;
        impl.hideFloatView();
        ApiUrl.XY_REAL_NAME_SWITCH = "true";
        impl.loginSuccessNotify(new JSONObject(login("5", "[]", 3, false)));
        assertEquals(35, shadowOf(activity).getNextStartedActivity().getIntExtra("SHOW_TAG_FRAGMENT", 0));
        impl.loginSuccessNotify(new JSONObject(login("5", "[]", 1, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        impl.loginSuccessNotify(new JSONObject(login("6", "{\"mobile\":\"\",\"idcard\":\"110\",\"real_name\":\"张三\"}", 2, true)));
        assertNull("identity bound", shadowOf(activity).getNextStartedActivity());
        impl.hideFloatView();
    }

    /** Login data as the server sends it; uinfo and auth_info as JSON text when asText. */
    private static String login(String uid, String bindInfo, int identify, boolean asText) throws Exception {
        JSONObject uinfo = new JSONObject().put("uid", uid).put("uname", "xy" + uid).put("bind_info", new JSONTokener(bindInfo).nextValue());
        JSONObject auth = new JSONObject().put("identify", identify);
        return new JSONObject().put("uid", uid).put("access_token", "t" + uid)
                .put("uinfo", asText ? uinfo.toString() : uinfo).put("auth_info", asText ? auth.toString() : auth).toString();
    }
}
