/*
 * Starts the app with a fixed android_id. It checks that the first activity is MainActivity and
 * that the splash is shown. It waits until the account server has answered the SDK's init request
 * with 200. It then checks that device_id.xml stores the android_id with an aId/ prefix.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.host.AppCase;

public class AppStartTest extends AppCase {
    /** The splash shows and the SDK's init request goes out, with the device id made from android_id and stored. */
    @Test
    public void startShowsSplashAndSendsSdkInit() {
        Context app = RuntimeEnvironment.getApplication();
        // The id is set before start because the device id is derived and stored during start-up.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0d3e9a81b476");
        assertTrue(host.start() instanceof MainActivity);
        assertNotNull(shown(SplashDialog.class));
        until("the SDK's init request", () -> account.answers.contains("/sdk/init 200"), 15000);
        assertEquals("aId/5f2c0d3e9a81b476", app.getSharedPreferences("device_id.xml", 0).getString("device_id", null));
    }
}
