/*
 * Drives the page-to-platform message call LP_sendMessageToPlatform through a started game and
 * checks each effect in turn. A clip message puts its str on the clipboard, and a store message
 * prints an intent. Malformed messages are logged and leave the clipboard as it was. A restart
 * shows the splash and loads the game again, and a close exits with status 0. send wraps each
 * message in a one-element JSON array, e.g. ["{\"method\":\"clip\"}"], so the call gets the
 * message string as its only argument.
 */
package eldetia.game.Market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import game.ExitTrap;
import game.SplashDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.host.AppCase;
import standin.host.Host;
import standin.host.HostWebView;

public class MarketTest extends AppCase {
    /** LP_sendMessageToPlatform: clipboard, the store, restart, close; bad messages are logged and dropped. */
    @Test
    public void platformMessagesReachTheApp() throws Exception {
        startGame();
        host.exec("call game.JSBridge hideSplash []");
        ClipboardManager clip = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        send("{\"method\":\"clip\",\"str\":\"邀请码 A1\"}");
        assertEquals("邀请码 A1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Host.out is swapped for a buffer only around the store message so the printed intent can
        // be read; the finally puts System.out back even if send throws.
        Host.out = new PrintStream(printed, true, "UTF-8");
        try {
            send("{\"method\":\"goToGooglePlay\"}");
        } finally {
            Host.out = System.out;
        }
        String intent = printed.toString("UTF-8");
        assertTrue(intent, intent.contains("[intent] ") && intent.contains("pkg=com.android.vending")
                && intent.contains("https://play.google.com/store/apps/details?id=com.jallabex.pjj"));

        send("{\"method\":\"clip\"}");
        // A clip message without str and a bare non-array argument are both rejected; the argument
        // error must be logged exactly once, and the clipboard must still hold the earlier text.
        host.exec("call eldetia.game.Market.Market LP_sendMessageToPlatform x");
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("LP_sendMessageToPlatform error1")).count());
        assertTrue(logged("Market callFunc error1"));
        assertEquals("邀请码 A1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Clearing the recorded scripts means the loadJs([ wait below can only be met by the
        // reload, not by the first load.
        HostWebView.scripts.clear();
        send("{\"method\":\"restartApp\"}");
        assertNotNull(shown(SplashDialog.class));
        until("the game loaded again", () -> ran("loadJs(["), 30000);

        assertEquals(Integer.valueOf(0), ExitTrap.status(() -> send("{\"method\":\"closeApp\"}")));
        assertTrue(host.top().isFinishing());
    }

    private void send(String message) throws Exception {
        host.exec("call eldetia.game.Market.Market LP_sendMessageToPlatform " + new org.json.JSONArray().put(message));
    }
}
