/*
 * Forces an old WebView user agent and an emulator hardware name before start so the app runs the
 * game in its native engine instead of the page. It then checks for a start-up toast. It also
 * checks that the same update and parameters are logged as on the page path, and that the engine's
 * view shows the local index page address.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

import standin.host.AppCase;

public class LayaEngineTest extends AppCase {
    /** On a Chrome 4x WebView (the start command's WEBVIEW_UA) the native engine runs the game after the same update. */
    @Test
    public void nativeEngineRunsTheGameOnAnOldWebview() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 7.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.105 Mobile Safari/537.36");
        // The hardware name must be set before host.start, since the toast asserted next is shown
        // during start-up.
        ShadowBuild.setHardware("ranchu");
        host.start();
        assertEquals("为了获得最佳的游戏体验，建议请将qemu模拟器更新至最新", ShadowToast.getTextOfLatestToast());
        until("the engine's view", () -> logged("RunJS window[\"oldAddr\"]='ws://127.0.0.1:18081'"), 30000);
        assertTrue(logged("ssssssss http://127.0.0.1:18080/js/main.js ok"));
        assertTrue(logged("setParamExt {\"notchHeight\":0,\"xy\":1,\"package\":1,\"clientType\":1,\"versionTag\":\"ly\"}"));
        // The engine's view is the first child of the content root, and its own first child is a
        // TextView holding a label and the page URL on two lines.
        ViewGroup engine = (ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("engine stand-in\nhttp://127.0.0.1:34500/laya_native_index.html", ((TextView) engine.getChildAt(0)).getText().toString());
    }
}
