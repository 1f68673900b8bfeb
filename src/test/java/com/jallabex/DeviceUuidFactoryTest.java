/*
 * Checks where DeviceUuidFactory takes the device id from, turning on one source at a time from
 * weakest to strongest so each assertion shows the newest source winning. fresh clears the
 * factory's process cache before each lookup, and stored opens the preference file the factory
 * writes.
 */
package com.jallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.xy.group.xysdk.model.init.SDKDataConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.host.AppCase;

public class DeviceUuidFactoryTest extends AppCase {
    /** OAID, else the stored id, else android_id, else IMEI (when android_id is the shared bad value), else random. */
    @Test
    public void deviceIdOrder() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The factory rejects this android_id, so with READ_PHONE_STATE granted it falls back to
        // the IMEI, prefixed "pId/".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        phone.setDeviceId("867530912345678");
        assertEquals("pId/867530912345678", fresh(app));
        // The chosen id is also saved, so later lookups can read it back.
        assertEquals("pId/867530912345678", stored(app).getString("device_id", null));
        // Cleared so the saved IMEI id does not answer the next lookup.
        stored(app).edit().clear().commit();
        phone.setDeviceId(null);
        // No IMEI and a rejected android_id leave a random UUID: "rId" plus 36 hex digits and
        // dashes.
        assertTrue(fresh(app).matches("rId[0-9a-f-]{36}"));
        stored(app).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A usable android_id is taken with the prefix "aId/".
        assertEquals("aId/a1b2c3d4e5f60718", fresh(app));
        stored(app).edit().putString("device_id", "rIdsaved").commit();
        // A saved id comes before android_id.
        assertEquals("rIdsaved", fresh(app));
        SDKDataConfig.putOIAD(app, "oaid-1");
        assertEquals("oaid-1", fresh(app));
        // The OAID replaces the saved id in the store.
        assertEquals("oaid-1", stored(app).getString("device_id", null));
    }

    /** The factory keeps the id for the process; methods of this class share one. */
    private static void newProcess() {
        DeviceUuidFactory.uuid = null;
        DeviceUuidFactory.androidId = "";
    }

    private static String fresh(Context c) {
        newProcess();
        return DeviceUuidFactory.getDeviceUuid(c);
    }

    private static SharedPreferences stored(Context c) {
        return c.getSharedPreferences("device_id.xml", 0);
    }
}
