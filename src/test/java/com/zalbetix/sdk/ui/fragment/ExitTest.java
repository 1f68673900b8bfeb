/*
 * Presses back in the game to bring up the exit panel, then tries both of its buttons, continue
 * and exit.
 */
package com.zalbetix.sdk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.ExitTrap;
import standin.host.AppCase;

public class ExitTest extends AppCase {
    private static final String CLOSE = "app.sdk.sdkMessage('onAppClose')";

    /** Back key → exit panel: cancel keeps playing; exit tells the page and closes the app. */
    @Test
    public void exitPanelClosesOrKeepsPlaying() throws Exception {
        startGame();
        host.exec("call game.JSBridge hideSplash []");
        host.exec("back");
        showing("xy_exit_btn_exit");
        host.exec("tap 继续游戏");
        // Continuing leaves the game activity alone on the stack and not finishing.
        assertEquals(1, host.stack.size());
        assertFalse(host.top().isFinishing());
        host.pump(200);
        // The pump gives a late onAppClose call time to show up; none may.
        assertFalse(logged(CLOSE));

        host.exec("back");
        showing("xy_exit_btn_exit");
        // ExitTrap.status runs the tap and returns the exit status it caught; exiting asks for 0.
        assertEquals((Integer) 0, ExitTrap.status(() -> host.exec("tap 退出游戏")));
        // the engine's runJS for the page (the page itself goes with the closing activity)
        until("page told", () -> logged(CLOSE), 3000);
        assertTrue(host.closed);
    }
}
