/*
 * Checks calls from the page's javaBriage interface into the app on a screen that reports a notch.
 * Notched replaces WindowInsets.getDisplayCutout with a cutout of top inset 80 and two bounding
 * rectangles. The test then checks the notch height given to the page and the splash progress
 * text. It also checks a call with a bad argument, the link view's placement and URL, both reload
 * calls, and exit.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallabex.pjj.R;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppCase;
import standin.host.HostWebView;

@Config(shadows = {HostWebView.class, JSBridgeTest.Notched.class})
public class JSBridgeTest extends AppCase {
    /** The device's screen has a notch in two parts, 80 and 60 px high (Robolectric's screens have none). */
    @Implements(WindowInsets.class)
    public static class Notched {
        @Implementation
        protected DisplayCutout getDisplayCutout() {
            // The rectangle at y 900 to 960 is 60 px high and the one at y 0 to 80 is 80 px, so
            // the taller part gives the page notchHeight 80.
            return new DisplayCutout(Insets.of(0, 80, 0, 0), new Rect(0, 900, 40, 960), new Rect(400, 0, 680, 80), null, null);
        }
    }

    /** Page calls through javaBriage: splash progress and close, the link view, reloads, a bad call, exit. */
    @Test
    public void pageCallsReachTheShell() throws Exception {
        startGame();
        // the taller notch part's height goes to the page and moves the link view down
        assertTrue(ran("window.notchHeight=80;"));

        host.exec("call game.JSBridge loading [50,100]");
        TextView tips = shown(SplashDialog.class).findViewById(R.id.tipsView);
        // For 50 of 100 the tips text shows 95.00% with two decimals; the non-numeric call after
        // it is logged as error1 and leaves the text as it was.
        assertEquals("正在加载更新（不消耗流量）(95.00%)", tips.getText().toString());
        host.exec("call game.JSBridge loading [\"x\",100]");
        assertTrue(logged("JSBridge callFunc error1"));
        assertEquals("正在加载更新（不消耗流量）(95.00%)", tips.getText().toString());
        host.exec("call game.JSBridge hideSplash []");
        assertNull(shown(SplashDialog.class));

        String link = "{\"x\":10,\"y\":20,\"w\":300,\"h\":200,\"url\":\"http://127.0.0.1:18080/res/settings.json\"}";
        host.exec("call game.JSBridge setExternalLinkEx " + new JSONArray().put(link));
        WebView view = linkView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("http://127.0.0.1:18080/res/settings.json", shadowOf(view).getLastLoadedUrl());
        float d = view.getResources().getDisplayMetrics().density;
        // The page's box is scaled by display density and truncated, and the top also gets the 80
        // px notch, e.g. at density 2 the margins are 20 and 120 and the size is 600 by 400.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of((int) (10 * d), (int) (20 * d) + 80, (int) (300 * d), (int) (200 * d)),
                List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        host.exec("call game.JSBridge closeExternalLink []");
        assertEquals(View.INVISIBLE, view.getVisibility());

        HostWebView.scripts.clear();
        host.exec("call game.JSBridge alertReloadPage2 [\"e\"]");
        // alertReloadPage2 only runs the inner game's function, while alertReloadPage toasts and
        // then loads the whole game again.
        assertTrue(ran("window[\"innerGame\"]()"));
        host.exec("call game.JSBridge alertReloadPage [\"e\"]");
        assertEquals("我活过来了", ShadowToast.getTextOfLatestToast());
        until("the game loaded again", () -> ran("loadJs(["), 30000);

        assertEquals(Integer.valueOf(0), ExitTrap.status(() -> host.exec("call game.JSBridge exit []")));
        assertTrue(host.top().isFinishing());
    }

    // The link view is the one WebView in the layer without the javaBriage interface, so the game
    // page never matches; returns null if there is none.
    private WebView linkView() {
        ViewGroup layer = host.top().findViewById(R.id.layer);
        for (int i = 0; i < layer.getChildCount(); i++) {
            View v = layer.getChildAt(i);
            if (v instanceof WebView && shadowOf((WebView) v).getJavascriptInterface("javaBriage") == null) {
                return (WebView) v;
            }
        }
        return null;
    }
}
