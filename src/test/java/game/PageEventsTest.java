/*
 * Checks that app events become scripts in the page. Going home and back sends onAppPause and
 * onAppResume, and a malformed LP_CZ order is answered with fail. onSdkEvent turns login, ad and
 * evt events into callbacks or sdkMessage calls. callBack builds the expected callback script and
 * quotes the result as a JSON string.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.host.AppCase;

public class PageEventsTest extends AppCase {
    /** The app's events reach the page: background / foreground, a bad order, login failures, an ad result and an escaped evt. */
    @Test
    public void appEventsReachThePage() throws Exception {
        startGame();
        host.exec("call game.JSBridge hideSplash []");
        host.exec("home 500");
        assertTrue(ran("app.sdk.sdkMessage('onAppPause')") && ran("app.sdk.sdkMessage('onAppResume')"));
        host.exec("call eldetia.game.Market.Market LP_CZ [\"not json\"]");
        assertTrue(ran(callBack("LP_CZ", "fail")));

        MainActivity activity = (MainActivity) host.top();
        String[][] events = {
                {"login", "false", "closeauto", callBack("LP_Login", "{\"code\":-100}")},
                {"login", "false", "账号或密码错误", callBack("LP_Login", "{\"code\":-1}")},
                {"ad", "true", "shown", callBack("LP_authorize", "{\"result\":\"shown\"}")},
                {"evt", "true", "it's \\ a\nb", "app.sdk.sdkMessage('it\\'s \\\\ a\\nb')"},
        };
        for (String[] e : events) {
            activity.onSdkEvent(e[0], Boolean.valueOf(e[1]), e[2]);
            // Each event is given 30 ms of pumping before its script is looked for.
            host.pump(30);
            assertTrue(e[3], ran(e[3]));
        }
    }

    private static String callBack(String key, String result) {
        return "window.jsBriage.callBackToJS(\"eldetia.game.Market.Market\", \"" + key + "\", " + JSONObject.quote(result) + ")";
    }
}
