/*
 * Stand-in for the SDK's account and billing server (what com.xy.group.http.api.HttpManager talks to),
 * 127.0.0.1:18090. Form POSTs signed with the app key (httpUtils.getKey's rule), answers
 * {"code","msg","data"}; accounts, SMS codes, tokens and orders are kept in memory. SMS codes are
 * printed ("[account] sms <mobile> <code>") instead of sent. Orders stay unpaid: paying is not
 * possible here, only a test's markPaid marks one paid. Also serves the service, agreement,
 * privacy and pay pages (GET /page/...).
 */
package standin.account;

import java.io.UncheckedIOException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {
    /** XYgame_sys.json's appkey, which signs every request */
    static final String APP_KEY = "xy1001appkey";
    /** request parameters that are not role data */
    private static final Set<String> COMMON = Set.of("appid", "cchid", "mdid", "device_id", "tm", "sign", "access_token");

    private static class Account {
        String uid, uname, password, mobile = "", idcard = "", realName = "";
        int identify = 2;
    }

    private static class Order {
        String id, amount, product, payment;
        boolean paid;
    }

    /** A refused request: its answer code and message. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final NanoHTTPD http;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> devices = new HashMap<>();
    /** "send_type:mobile" → code still to be used */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<String> roleReports = Collections.synchronizedList(new ArrayList<>());
    /** "path code" of every API answer, in order */
    public final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    private int nextUid = 10001;
    private String lastOrderId;
    private boolean realNameSwitch = true;
    private final String alipay = "1", wxpay = "2";

    private AccountServer(int port) {
        base = "http://127.0.0.1:" + port;
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return AccountServer.this.serve(session);
            }
        };
    }

    /** Starts the server and seeds the demo accounts demo01 / 123456 (mobile 13800000000) and demo02 / 123456 (no mobile). */
    public static AccountServer start(int port) {
        AccountServer server = new AccountServer(port);
        try {
            server.http.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.addAccount("demo01", "123456", "13800000000");
        server.addAccount("demo02", "123456");
        System.out.println("[account] server on " + server.base + ", demo accounts demo01 / 123456 (mobile 13800000000), demo02 / 123456 (no mobile)");
        return server;
    }

    public void stop() {
        http.stop();
    }

    /** Adds an account with a plain password (stored as its MD5, as the client sends it); returns its uid. */
    public synchronized String addAccount(String name, String password, String mobile) {
        if (accounts.containsKey(name)) {
            throw new IllegalArgumentException("account exists: " + name);
        }
        Account a = create(name, md5(password));
        a.mobile = mobile == null ? "" : mobile;
        return a.uid;
    }

    public String addAccount(String name, String password) {
        return addAccount(name, password, null);
    }

    /** auth_info.identify of an account: 1 verified, 2 not verified, 3 to verify again. */
    public synchronized void setIdentify(String name, int identify) {
        accounts.get(name).identify = identify;
    }

    /** The init answer's real_name_switch. */
    public synchronized void setRealNameSwitch(boolean on) {
        realNameSwitch = on;
    }

    public synchronized String lastSmsCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    public synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        o.paid = true;
        System.out.println("[account] order " + orderId + " paid");
    }

    /** Every role report, as JSON text of the role data plus "uid". */
    public List<String> roleReports() {
        return new ArrayList<>(roleReports);
    }

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        String path = session.getUri();
        try {
            Map<String, String> p = new HashMap<>();
            if (session.getMethod() == NanoHTTPD.Method.POST) {
                session.parseBody(new HashMap<>());
            }
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                p.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            if (session.getMethod() == NanoHTTPD.Method.GET && path.startsWith("/page/")) {
                return page(path, p);
            }
            if (session.getMethod() != NanoHTTPD.Method.POST) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
            }
            JSONObject answer;
            try {
                if (!sign(p).equals(p.get("sign"))) {
                    throw new Refused(401, "签名错误");
                }
                answer = api(path, p);
                if (answer == null) {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
                }
            } catch (Refused r) {
                answer = new JSONObject().put("code", r.code).put("msg", r.getMessage());
            }
            System.out.println("[account] " + path + " " + answer.getInt("code") + " " + answer.getString("msg"));
            answers.add(path + " " + answer.getInt("code"));
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", answer.toString());
        } catch (IOException | NanoHTTPD.ResponseException | JSONException | RuntimeException e) {
            System.out.println("[account] " + path + " error " + e);
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8",
                    "{\"code\":500,\"msg\":\"服务器错误\"}");
        }
    }

    private synchronized JSONObject api(String path, Map<String, String> p) throws Refused, JSONException {
        Account a;
        String mobile;
        switch (path) {
            case "/sdk/init":
                JSONObject payment = new JSONObject();
                if (!alipay.isEmpty()) {
                    payment.put("alipay", alipay);
                }
                if (!wxpay.isEmpty()) {
                    payment.put("wxpay", wxpay);
                }
                return ok("初始化成功", new JSONObject().put("appid", "1001").put("cchid", "1").put("mdid", "1")
                        .put("service_url", base + "/page/service").put("agreement_url", base + "/page/agreement")
                        .put("privacy_url", base + "/page/privacy").put("float_ball", "true")
                        .put("real_name_switch", String.valueOf(realNameSwitch)).put("payment", payment));
            case "/user/login":
                String password = need(p, "user_password");
                a = account(p);
                if (a.password == null || !a.password.equalsIgnoreCase(password)) {
                    throw new Refused(405, "账号或密码错误");
                }
                return ok("登录成功", login(a, newToken(a)));
            case "/user/silent_login":
                String device = need(p, "device_id");
                a = devices.get(device);
                if (a == null) {
                    a = create(null, null);
                    devices.put(device, a);
                }
                return ok("登录成功", login(a, newToken(a)));
            case "/user/phone_login":
                mobile = mobile(p);
                useCode("7", mobile, p);
                a = byMobile(mobile);
                if (a == null) {
                    a = create(mobile, null);
                    a.mobile = mobile;
                }
                return ok("登录成功", login(a, newToken(a)));
            case "/user/phone_quick":
                mobile = mobile(p);
                a = user(p);
                if (!mobile.equals(a.mobile)) {
                    throw new Refused(403, "登录状态已失效，请重新登录");
                }
                return ok("登录成功", login(a, p.get("access_token")));
            case "/user/check_mobile":
                mobile(p);
                return ok("手机号可用", new JSONObject());
            case "/sms/send":
                return sendSms(p);
            case "/user/find_pwd":
                a = account(p);
                return ok("账号存在", new JSONObject().put("uid", a.uid)
                        .put("mobile", a.mobile.isEmpty() ? "" : a.mobile.substring(0, 3) + "****" + a.mobile.substring(7)));
            case "/user/find_pwd_commit":
                return changePassword(p, "3", null);
            case "/user/change_pwd":
                return changePassword(p, "4", user(p));
            case "/user/bind_phone":
                a = user(p);
                mobile = mobile(p);
                if (byMobile(mobile) != null) {
                    throw new Refused(409, "该手机号已绑定");
                }
                useCode("5", mobile, p);
                a.mobile = mobile;
                return ok("绑定成功", new JSONObject().put("mobile", mobile));
            case "/user/real_name":
                a = user(p);
                String name = need(p, "real_name").trim();
                String idcard = need(p, "idcard").trim().toUpperCase();
                if (name.isEmpty() || !idcard.matches("\\d{17}[\\dX]")) {
                    throw new Refused(400, "姓名或身份证号码格式错误");
                }
                a.realName = name;
                a.idcard = idcard;
                a.identify = 1;
                return ok("认证成功", new JSONObject().put("uid", a.uid).put("real_name", name).put("idcard", idcard).put("identify", 1));
            case "/role/report":
                a = user(p);
                JSONObject role = new JSONObject(new TreeMap<>(p));
                for (String key : COMMON) {
                    role.remove(key);
                }
                role.put("uid", a.uid);
                roleReports.add(role.toString());
                System.out.println("[account] role " + role);
                return ok("上报成功", new JSONObject());
            case "/order/pay":
                return pay(p);
            case "/order/query":
                Order o = orders.get(need(p, "m_order_no"));
                if (o == null) {
                    throw new Refused(404, "订单不存在");
                }
                return new JSONObject().put("code", 200).put("msg", o.paid ? "支付成功" : "订单未支付")
                        .put("data", new JSONObject().put("m_order_no", o.id).put("state", o.paid ? "1" : "0"));
            default:
                return null;
        }
    }

    private JSONObject sendSms(Map<String, String> p) throws Refused, JSONException {
        String type = p.getOrDefault("send_type", "");
        String mobile = p.getOrDefault("mobile", "");
        switch (type) {
            case "7":
                mobile = mobile(p);
                break;
            case "5":
                Account user = user(p);
                if (mobile.isEmpty()) {
                    mobile = user.mobile;
                }
                if (!mobile.matches("\\d{11}")) {
                    throw new Refused(400, "请输入正确的手机号");
                }
                break;
            case "3":
            case "4":
                Account a = account(p);
                if (a.mobile.isEmpty() || !a.mobile.equals(mobile)) {
                    throw new Refused(404, "该手机号未绑定此账号");
                }
                break;
            default:
                throw new Refused(400, "发送类型错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(type + ":" + mobile, code);
        lastCodes.put(mobile, code);
        System.out.println("[account] sms " + mobile + " " + code);
        return ok("验证码已发送", new JSONObject());
    }

    /** Find password (type 3) or change the logged-in user's password (type 4); old tokens end. */
    private JSONObject changePassword(Map<String, String> p, String type, Account self) throws Refused, JSONException {
        Account a = account(p);
        if (self != null && self != a) {
            throw new Refused(403, "登录状态已失效，请重新登录");
        }
        String mobile = p.getOrDefault("mobile", "");
        if (a.mobile.isEmpty() || !a.mobile.equals(mobile)) {
            throw new Refused(404, "该手机号未绑定此账号");
        }
        String password = need(p, "new_user_password");
        useCode(type, mobile, p);
        a.password = password.toLowerCase();
        tokens.values().removeIf(t -> t == a);
        return ok("密码修改成功", new JSONObject());
    }

    private JSONObject pay(Map<String, String> p) throws Refused, JSONException {
        user(p);
        String id = need(p, "m_order_no");
        String amount = need(p, "order_amt");
        String payment = need(p, "payment");
        try {
            if (Double.parseDouble(amount) <= 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new Refused(400, "订单金额错误");
        }
        if (!payment.equals(alipay) && !payment.equals(wxpay)) {
            throw new Refused(400, "不支持的支付方式");
        }
        Order o = orders.get(id);
        if (o != null && o.paid) {
            throw new Refused(409, "订单已支付");
        }
        o = new Order();
        o.id = id;
        o.amount = amount;
        o.product = p.getOrDefault("product_name", "");
        o.payment = payment;
        orders.put(id, o);
        lastOrderId = id;
        String url = base + "/page/pay?m_order_no=" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "&payment=" + payment;
        return ok("下单成功", new JSONObject().put("m_order_no", id).put("v", url));
    }

    private synchronized NanoHTTPD.Response page(String path, Map<String, String> p) {
        String title, body;
        switch (path) {
            case "/page/service":
                title = "客服服务中心";
                body = "<p>客服邮箱：service@example.com</p><p>工作时间：9:00-21:00</p>";
                break;
            case "/page/agreement":
                title = "用户协议";
                body = "<p>使用本游戏服务即表示您同意本协议。</p>";
                break;
            case "/page/privacy":
                title = "隐私政策";
                body = "<p>我们仅为提供服务收集必要的信息。</p>";
                break;
            case "/page/pay":
                Order o = orders.get(p.getOrDefault("m_order_no", ""));
                if (o == null) {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/html; charset=utf-8", html("订单不存在", ""));
                }
                title = "收银台";
                body = "<p>订单号：" + esc(o.id) + "</p><p>商品：" + esc(o.product) + "</p><p>金额：￥" + esc(o.amount)
                        + "</p><p>支付方式：" + (o.payment.equals(alipay) ? "支付宝" : "微信") + "</p><p>状态：" + (o.paid ? "已支付" : "未支付")
                        + "</p><p>（测试服务，此处不能付款）</p>"
                        + "<button onclick=\"window.androidPayJSPlug&&androidPayJSPlug.backGame()\">返回游戏</button>";
                break;
            default:
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", html(title, body));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject ok(String msg, JSONObject data) throws JSONException {
        return new JSONObject().put("code", 200).put("msg", msg).put("data", data);
    }

    /** uid and uname (xy<uid> when null) of a new account; password is an MD5 hex or null. */
    private Account create(String name, String password) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.uname = name == null ? "xy" + a.uid : name;
        a.password = password;
        accounts.put(a.uname, a);
        return a;
    }

    private String newToken(Account a) {
        String token = String.format("%032x", new BigInteger(128, random));
        tokens.put(token, a);
        return token;
    }

    /** The login data: uid, access_token, uinfo (bind_info [] while nothing is bound), auth_info. */
    private static JSONObject login(Account a, String token) throws JSONException {
        Object bind = a.mobile.isEmpty() && a.idcard.isEmpty() && a.realName.isEmpty() ? new JSONArray()
                : new JSONObject().put("mobile", a.mobile).put("idcard", a.idcard).put("real_name", a.realName);
        return new JSONObject().put("uid", a.uid).put("access_token", token)
                .put("uinfo", new JSONObject().put("uid", a.uid).put("uname", a.uname).put("bind_info", bind))
                .put("auth_info", new JSONObject().put("identify", a.identify));
    }

    private static String need(Map<String, String> p, String key) throws Refused {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new Refused(400, "缺少参数" + key);
        }
        return v;
    }

    private static String mobile(Map<String, String> p) throws Refused {
        String mobile = p.getOrDefault("mobile", "");
        if (!mobile.matches("\\d{11}")) {
            throw new Refused(400, "请输入正确的手机号");
        }
        return mobile;
    }

    private Account account(Map<String, String> p) throws Refused {
        Account a = accounts.get(need(p, "user_name"));
        if (a == null) {
            throw new Refused(404, "账号不存在");
        }
        return a;
    }

    private Account user(Map<String, String> p) throws Refused {
        Account a = tokens.get(p.getOrDefault("access_token", ""));
        if (a == null) {
            throw new Refused(403, "登录状态已失效，请重新登录");
        }
        return a;
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    private void useCode(String type, String mobile, Map<String, String> p) throws Refused {
        String key = type + ":" + mobile;
        if (!p.getOrDefault("verify_code", "").equals(codes.get(key))) {
            throw new Refused(406, "验证码错误");
        }
        codes.remove(key);
    }

    /** httpUtils.getKey's rule: non-empty parameters but sign, sorted, k=v&..., then the app key; MD5 hex. */
    static String sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return md5(sb + APP_KEY);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
