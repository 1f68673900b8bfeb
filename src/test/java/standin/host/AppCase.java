/*
 * Base class for the app tests. Before each test it clears the recorded page scripts and views and
 * starts the sentry, game and account servers on fixed local ports; after the test it stops them
 * in reverse order. Its helpers wait by pumping the host in 20 ms steps until a condition holds.
 * They also query which scripts the pages ran, what the app logged and which dialogs are showing.
 * Most tests begin with startGame, which starts the app and waits for the into-game script.
 */
package standin.host;

import static org.junit.Assert.fail;

import android.app.Dialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.account.AccountServer;
import standin.game.GameServer;
import standin.sentry.SentryServer;

/** The app as the start command runs it: stand-in servers, the host, the page side of the WebViews. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, Host.Keyboard.class})
public abstract class AppCase {
    protected SentryServer sentry;
    protected GameServer game;
    protected AccountServer account;
    // JUnit makes a new instance for each test, so each test gets a fresh host.
    protected final Host host = new Host();

    @Before
    public void startServers() throws Exception {
        // The script and view records are static and outlive a test, so without clearing them one
        // test's records could satisfy the next test's waits.
        HostWebView.scripts.clear();
        HostWebView.views.clear();
        sentry = SentryServer.start(18070);
        game = GameServer.start(new File("stubs/game"), 18080, 18081);
        account = AccountServer.start(18090);
    }

    @After
    public void stopServers() {
        account.stop();
        game.stop();
        sentry.stop();
    }

    /** Runs the app until cond holds; fails after ms. */
    protected void until(String what, BooleanSupplier cond, long ms) {
        // The deadline is checked only between pumps, so a wait may overrun ms by one 20 ms pump
        // before failing; a condition already true returns without pumping.
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            host.pump(20);
        }
    }

    /** Whether a script run in a page held part. */
    protected static boolean ran(String part) {
        return HostWebView.scripts.stream().anyMatch(s -> s.contains(part));
    }

    /** Whether the app logged a line holding part. */
    protected static boolean logged(String part) {
        // String.valueOf lets log entries with a null message be searched without failing.
        return ShadowLog.getLogs().stream().anyMatch(l -> String.valueOf(l.msg).contains(part));
    }

    // Returns the first showing dialog of that type, or null; the isShowing check skips dialogs
    // that were shown and have since been dismissed.
    protected static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /** How many scripts run in the pages held part. */
    protected static long count(String part) {
        return HostWebView.scripts.stream().filter(s -> s.contains(part)).count();
    }

    /** Runs the app until the latest toast reads text. */
    protected void toast(String text) {
        until("toast " + text, () -> text.equals(Host.toast()), 5000);
    }

    /** Runs the app until a view with this id name, text or description is shown. */
    protected void showing(String view) {
        until(view, () -> host.find(view) != null, 5000);
    }

    /** Logs in from the page with an account and its password, until the page has the login. */
    protected void accountLogin(String user, String password) throws Exception {
        host.exec("call eldetia.game.Market.Market LP_Login [\"{}\"]");
        panelLogin(user, password);
    }

    /** Logs in on the open login panel (phone login → account login), until the page has the login. */
    protected void panelLogin(String user, String password) throws Exception {
        // ok matches the start of an LP_Login callback with code 0 as it appears escaped in the
        // script; counting before the tap keeps an earlier login from satisfying this wait.
        String ok = "\"LP_Login\", \"{\\\"code\\\":0";
        long before = count(ok);
        until("login panel", () -> host.find("xy_login_et_user") != null || host.find("xy_phone_register_login") != null, 5000);
        // When the phone-login panel opens first, tapping its account-login entry brings up the
        // user and password fields.
        if (host.find("xy_login_et_user") == null) {
            host.exec("tap xy_phone_register_login");
            showing("xy_login_et_user");
        }
        host.exec("type xy_login_et_user " + user);
        host.exec("type xy_login_et_pwd " + password);
        host.pump(600); // the SDK's buttons drop a tap within 500 ms of the last (JJUtils.isFastDoubleClick)
        host.exec("tap xy_login_btn_login");
        until("login of " + user, () -> count(ok) > before, 10000);
    }

    /** Starts the app and waits for the game page's into-game script. */
    protected void startGame() {
        host.start();
        until("into game", () -> ran("loadJs(["), 30000);
    }
}
