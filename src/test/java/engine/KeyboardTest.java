/*
 * Checks how changes in the keyboard height become onSoftKeyboard scripts in the page. A 50 px cut
 * sends nothing, and 200 sends one open event with that height. Repeating 200 sends no second
 * event, and 0 sends the close event.
 */
package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.host.AppCase;

public class KeyboardTest extends AppCase {
    private static final String EVENT = "app.manager.event(\"onSoftKeyboard\", ";

    /** The soft keyboard's opening, height and closing reach the page, each change once; a navigation-bar-sized cut is no keyboard. */
    @Test
    public void keyboardOpenAndHeightReachThePage() throws Exception {
        startGame();
        host.exec("keyboard 50");
        host.pump(300);
        assertEquals(0, count(EVENT));
        host.exec("keyboard 200");
        until("keyboard open", () -> ran(EVENT + "[true, 200])"), 2000);
        host.exec("keyboard 200");
        host.pump(300);
        // Still one event in total, so an unchanged height is not reported again.
        assertEquals(1, count(EVENT));
        host.exec("keyboard 0");
        until("keyboard closed", () -> ran(EVENT + "[false, 0])"), 2000);
    }
}
