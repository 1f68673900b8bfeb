/*
 * Checks the first game load. The into-game script loads libs.js and then main.js, with slashes
 * escaped as JSON escapes them, and leaves debug.js out. The script also sets oldAddr to a ws
 * address. After hideSplash no splash is showing and the host's stack holds a single activity.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.AppCase;
import standin.host.HostWebView;

public class GameLoadTest extends AppCase {
    @Test
    public void gameLoadsFromTheGameServerIntoThePage() throws Exception {
        startGame();
        String into = HostWebView.scripts.stream().filter(s -> s.contains("loadJs([")).findFirst().get();
        assertTrue(into, into.contains("loadJs([\"js\\/libs.js\",\"js\\/main.js\"]);"));
        assertFalse(into.contains("debug.js"));
        assertTrue(into.contains("window[\"oldAddr\"]=\"ws:"));
        host.exec("call game.JSBridge hideSplash []");
        assertNull(shown(SplashDialog.class));
        assertEquals(1, host.stack.size());
    }
}
