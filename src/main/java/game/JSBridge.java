/*
 * Static entry points that the game script calls by name. Each one forwards to the splash dialog
 * or to the GameCore singleton, and callFunc maps a command name plus a JSON-array argument string
 * onto those methods. Errors reported from script are logged before the page or the inner game is
 * reloaded.
 */
package game;

import engine.GameCore;

import org.json.JSONArray;
import org.json.JSONException;

public class JSBridge {
    public static void hideSplash() {
        SplashDialog.hideSplashDialog();
    }

    public static void loading(int percent, int all) {
        SplashDialog.setDialogSplashPercent(percent, all);
    }

    /**
     * Logs the message from script, then asks GameCore to reload the page; alertReloadPage2 does
     * the same but reloads the inner game instead.
     */
    public static void alertReloadPage(String message) {
        UtilLog.e("laya", "reloadPage js run error " + message);
        GameCore.getInstance().reloadPage();
    }

    public static void alertReloadPage2(String message) {
        UtilLog.e("laya", "reloadInnerGame js run error " + message);
        GameCore.getInstance().reloadInnerGame();
    }

    public static void exit() {
        GameCore.getInstance().exitGame();
    }

    public static void jsErrorReport(String errorMessage) {
        GameCore.getInstance().jsError(errorMessage);
    }

    public static void setExternalLinkEx(String url) {
        GameCore.getInstance().setExternalLinkEx(url);
    }
    public static void closeExternalLink() {
        GameCore.getInstance().closeExternalLink();
    }

    public static void checkDccVersion() {
        GameCore.getInstance().checkDccVersion();
    }

    /**
     * params must be JSON array text even for commands that take no arguments, e.g.
     * callFunc("exit", "[]"), and names that match no case do nothing. Commands that need
     * arguments return silently when the array is too short: "loading" with "[40,100]" calls
     * loading(40, 100), but with "[40]" nothing happens. Unparsable text or a non-integer element
     * throws JSONException, which is logged through UtilLog.sentry and swallowed.
     */
    public static void callFunc(String name, String params) {
        try {
            JSONArray array = new JSONArray(params);
            int size = array.length();
            switch (name) {
                case "hideSplash":
                    hideSplash();
                    break;
                case "loading": {
                    if (size < 2) {
                        return;
                    }
                    // Only the first two elements are read; any extra elements are ignored.
                    int percent = array.getInt(0);
                    int all = array.getInt(1);
                    loading(percent, all);
                }
                break;
                case "alertReloadPage":
                    if (size <= 0) {
                        return;
                    }
                    alertReloadPage(array.getString(0));
                    break;
                case "alertReloadPage2":
                    if (size <= 0) {
                        return;
                    }
                    alertReloadPage2(array.getString(0));
                    break;
                case "exit":
                    exit();
                    break;
                case "jsErrorReport":
                    if (size <= 0) {
                        return;
                    }
                    jsErrorReport(array.getString(0));
                    break;
                case "setExternalLinkEx": {
                    if (size <= 0) {
                        return;
                    }
                    setExternalLinkEx(array.getString(0));
                }
                break;
                case "closeExternalLink":
                    closeExternalLink();
                    break;
                case "checkDccVersion":
                    checkDccVersion();
                    break;
            }
        } catch (JSONException e) {
            UtilLog.sentry("laya", "JSBridge callFunc error1 " + e.getMessage());
            e.printStackTrace();
        }
    }
}
