/*
 * Chooses and holds the single rendering core. setEngine inspects the WebView user agent, the
 * "webgl" preference, the simulator check and the device ABIs, picks between Webview and
 * Layanative, and records the Chrome version. getInstance builds the matching implementation on
 * its first call and returns it afterwards. setEngine has to run before that first call, because
 * later type changes are not applied to an existing instance.
 */
package engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.widget.Toast;

import game.UtilLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameCore {

    private CoreInterface mCoreImpl = null;

    public static final int Webview = 1;
    public static final int Layanative = 2;
    private static int mCoreType = Webview;
    private static GameCore ms_sdk;


    private static String wbVersion = "";
    private static String mSimName = "";

    public static int getEngine()
    {
        return mCoreType;
    }

    interface UrlVersionHandler {
        void update(String url);
    }

    /**
     * Returns the CoreInterface implementation, not the GameCore holder.
     */
    public static CoreInterface getInstance() {
        if (null == ms_sdk){
            ms_sdk = new GameCore();
            if (mCoreType == Webview){
                ms_sdk.mCoreImpl = new WebViewImpl(wbVersion);
            }
            else if (mCoreType == Layanative){
                ms_sdk.mCoreImpl = new LayaNativeImpl(wbVersion);
            }
        }

        return ms_sdk.mCoreImpl;
    }

    public static void setEngine(Context ctx){
        String wbInfo = WebSettings.getDefaultUserAgent(ctx);
        UtilLog.d("laya", "webview version " + wbInfo);

        String version = "";
        String firstVersion = "";
        Pattern pattern = Pattern.compile("Chrome/([a-z0-9.]+)");
        Matcher matcher = pattern.matcher(wbInfo);
        if (matcher.find()) {
            version = (matcher.group(0) != null) ? matcher.group(0):"";
            firstVersion = (matcher.group(1) != null) ? matcher.group(1):"";
        }
        // Both values are already non-null here, since the ternaries above replace a null group
        // with "".
        if (version == null) {
            version = "";
        }
        if (firstVersion == null) {
            firstVersion = "";
        }

        mSimName = CheckSimulator.isSimulator(ctx);
        // Matches any version whose digits after "Chrome/" start with 4. For example,
        // "Chrome/44.0" selects Layanative, while "Chrome/96.0" keeps Webview.
        if (version.contains("Chrome/4")){
            mCoreType = Layanative;
        }
        else{
            mCoreType = Webview;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("wbb", Context.MODE_PRIVATE);
        String value = prefs.getString("webgl", "");
        // A stored webgl value of "false" forces Layanative whatever the version.
        if (value.equals("false"))
            mCoreType = Layanative;

        // Keeps only the captured digits, such as "44.0.2403.119", which getInstance passes to the
        // chosen implementation.
        wbVersion = firstVersion;

        String abiStr = TextUtils.join(", ", Build.SUPPORTED_ABIS).toLowerCase();

        // Toasts only when Layanative is chosen: a detected simulator gets its name in the
        // message, and otherwise an x86 ABI gets the generic message.
        if (mCoreType == Layanative){
            if (mSimName.length() > 0)
                Toast.makeText(ctx, "为了获得最佳的游戏体验，建议请将"+mSimName+"模拟器更新至最新", Toast.LENGTH_LONG).show();
            else if (abiStr.contains("x86"))
                Toast.makeText(ctx, "为了获得最佳的游戏体验，建议请将模拟器更新至最新", Toast.LENGTH_LONG).show();
        }
    }
}
