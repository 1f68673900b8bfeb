/*
 * Checks the resource-version poll checkDccVersion while a game is playing. Checks against
 * unchanged resources change nothing. A new assets id brings up the splash and reloads the game
 * with that content. A check that fails while the game server is down holds off the page's later
 * checks. The number of "checkDccVersion update url" log lines counts how many checks actually
 * started.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.SplashDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.game.GameServer;
import standin.host.AppCase;
import standin.host.HostWebView;

public class DccVersionTest extends AppCase {
    /** checkDccVersion while playing: same resources → nothing; new ones → reload with them; server down → retry later. */
    @Test
    public void versionCheckWhilePlaying() throws Exception {
        startGame();
        host.exec("call game.JSBridge hideSplash []");
        check(1);
        check(2);                       // "ok" let the next check run
        HostWebView.scripts.clear();
        // Changing the assets id on the game server is what makes the third check find new
        // resources.
        game.setAssetsId("0123456789abcdef0123456789abcdef");
        check(3);
        assertNotNull(shown(SplashDialog.class));
        until("the new resources loaded", () -> ran("loadJs(["), 30000);
        assertTrue(logged("updateDcc content0123456789abcdef0123456789abcdef"));

        game.stop();
        check(4);                       // fails: retried by the timer in 60 s ...
        game = GameServer.start(new File("stubs/game"), 18080, 18081);
        // With the server back, this page call must not start a fifth check within the one-second
        // pump, so the count stays at 4.
        host.exec("call game.JSBridge checkDccVersion []");
        host.pump(1000);
        assertEquals(4, checks());      // ... and the page's checks wait for it
    }

    private void check(int n) throws Exception {
        host.exec("call game.JSBridge checkDccVersion []");
        // Waits for both the nth request line and a logged content line, then pumps 300 ms so the
        // check settles before the next one is issued.
        until("check " + n, () -> checks() == n && logged("checkDccVersion content"), 5000);
        host.pump(300);
    }

    private static long checks() {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("checkDccVersion update url")).count();
    }
}
