package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.host.AppCase;

public class PageEventsTest extends AppCase {
    /** The app's events reach the page: background / foreground, pay and ad results, and each SDK event type. */
    @Test
    public void appEventsReachThePage() throws Exception {
        startGame();
        host.exec("call game.JSBridge hideSplash []");
        host.exec("home 500");
        assertTrue(ran("app.sdk.sdkMessage('onAppPause')") && ran("app.sdk.sdkMessage('onAppResume')"));
        host.exec("call eldetia.game.Market.Market LP_CZ [\"not json\"]");
        assertTrue(ran(callBack("LP_CZ", "fail")));
        host.exec("call eldetia.game.Market.Market LP_authorize " + new JSONArray().put("{\"method\":\"showAd\",\"ad\":\"a1\",\"uid\":7}"));
        assertTrue(ran(callBack("LP_authorize", "{\"error\":\"ad not init\"}")));

        MainActivity activity = (MainActivity) host.top();
        String login = "{\"code\":0,\"uid\":\"10001\"}";
        String[][] events = {
                {"login", "true", login, callBack("LP_Login", login)},
                {"login", "false", "closeauto", callBack("LP_Login", "{\"code\":-100}")},
                {"login", "false", "账号或密码错误", callBack("LP_Login", "{\"code\":-1}")},
                {"logout", "true", "", callBack("LP_Logout", "{\"code\":0}")},
                {"pay", "true", "", callBack("LP_CZ", "success")},
                {"real_name", "true", "{\"code\":0}", callBack("LP_enterBBS", "{\"code\":0}")},
                {"ad", "true", "shown", callBack("LP_authorize", "{\"result\":\"shown\"}")},
                {"evt", "true", "it's \\ a\nb", "app.sdk.sdkMessage('it\\'s \\\\ a\\nb')"},
        };
        for (String[] e : events) {
            activity.onSdkEvent(e[0], Boolean.valueOf(e[1]), e[2]);
            host.pump(30);
            assertTrue(e[3], ran(e[3]));
        }
        assertEquals(Integer.valueOf(0), ExitTrap.status(() -> activity.onSdkEvent("exit", true, "")));
        assertTrue(activity.isFinishing());
        host.pump(30);
        assertTrue(ran("app.sdk.sdkMessage('onAppClose')"));
    }

    private static String callBack(String key, String result) {
        return "window.jsBriage.callBackToJS(\"eldetia.game.Market.Market\", \"" + key + "\", " + JSONObject.quote(result) + ")";
    }
}
