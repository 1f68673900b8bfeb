/*
 * Exercises the failure paths of page loading: network errors at start-up, the inner game's
 * reload, a render process ended by the system, and a resource directory that cannot be written.
 * The first test counts reload log lines until the alert appears, then taps its retry button once
 * the game server is running again. The second test checks that the hidden link view is removed
 * when its render process goes. alert reads the text of the showing CustomAlertDialog. killed
 * builds a RenderProcessGoneDetail that reports no crash.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallabex.pjj.R;

import game.CustomAlertDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.game.GameServer;
import standin.host.AppCase;
import standin.host.HostWebView;

public class ErrorPathsTest extends AppCase {
    /** Load errors reload silently five times, then the alert asks; its button reloads. Later errors ask at once. */
    @Test
    public void failedLoadsReloadSilentlyFiveTimesThenAsk() throws Exception {
        game.stop();
        host.start();
        until("the alert", () -> alert() != null, 30000);
        host.pump(500);
        // The count is exact: six net-error reload lines before the alert, so one more or one
        // fewer reload fails the test.
        assertEquals(6, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("reloadPage webview net error")).count());
        assertEquals("网络连接异常，请检查网络后重试", alert());
        game = GameServer.start(new File("stubs/game"), 18080, 18081);
        host.exec("tap 重试");
        until("into game", () -> ran("loadJs(["), 30000);

        // the inner game's reload shares the count
        HostWebView.scripts.clear();
        // Because the reload count is shared and already spent, the inner game's reload asks at
        // once: innerGame must not run before the retry tap.
        host.exec("call game.JSBridge alertReloadPage2 [\"e\"]");
        assertFalse(ran("innerGame"));
        host.exec("tap 重试");
        assertTrue(ran("window[\"innerGame\"]()"));
        assertNull(alert());

        // the system ends the page's render process to free memory: the view goes, the alert asks
        WebView page = HostWebView.views.get(HostWebView.views.size() - 1);
        shadowOf(page).getWebViewClient().onRenderProcessGone(page, killed());
        host.pump(100);
        // The ended WebView must be detached from its parent, and the same network alert is shown.
        assertNull(page.getParent());
        assertEquals("网络连接异常，请检查网络后重试", alert());

        // no space left for the bundled resources
        File asset = new File(host.top().getFilesDir(), "asset");
        for (File f : asset.listFiles()) {
            f.delete();
        }
        // Replacing the asset directory with a plain file of the same name makes writing the
        // bundled resources fail, which the app reports with its no-space alert.
        assertTrue(asset.delete() && asset.createNewFile());
        host.exec("tap 重试");
        until("no space", () -> "手机空间不足".equals(alert()), 30000);
    }

    /** The system ends the render process the link view shares too: a new link view, the app goes on. */
    @Test
    public void linkViewOutlivesItsRenderProcess() {
        startGame();
        ViewGroup layer = host.top().findViewById(R.id.layer);
        WebView link = (WebView) layer.getChildAt(layer.getChildCount() - 1);
        assertEquals(View.INVISIBLE, link.getVisibility());
        // onRenderProcessGone must return true, which in WebViewClient tells the system the loss
        // was handled rather than letting the app be ended with it.
        assertTrue(shadowOf(link).getWebViewClient().onRenderProcessGone(link, killed()));
        assertNull(link.getParent());
    }

    private static RenderProcessGoneDetail killed() {
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                // didCrash returning false marks the render process as ended by the system, not
                // crashed.
                return false;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }

    /**
     * Returns null when no CustomAlertDialog is showing, so callers can poll it inside until.
     */
    private static String alert() {
        Dialog d = shown(CustomAlertDialog.class);
        return d == null ? null : ((TextView) d.findViewById(R.id.textView)).getText().toString();
    }
}
