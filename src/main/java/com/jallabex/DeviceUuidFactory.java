/*
 * Returns a device identifier, cached in static fields and saved in a private preferences file
 * under one key. A non-empty SDK value takes priority. Otherwise the code uses the in-memory uuid,
 * then the saved preference, then a new value built from the secure setting, the telephony id or a
 * random UUID.
 */
package com.jallabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.xy.group.xysdk.model.init.SDKDataConfig;

import java.util.UUID;

public class DeviceUuidFactory {

    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static String uuid;
    protected static String androidId = "";

    /**
     * 获取设备 id：优先使用 SDK 提供的 OAID，其次使用已保存的 id，
     * 否则由 android_id、设备 imei 或随机 UUID 生成并保存。
     * @return deviceId
     */

    public static String getDeviceUuid(Context context) {
        // A non-empty SDK value is cached for the process, so later calls skip both the
        // preferences and the SDK.
        if (androidId.length() > 0)
            return androidId;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        androidId = SDKDataConfig.getOIAD(context);
        if (androidId.length() > 0) {
            // commit() writes synchronously and overwrites any id saved earlier under the same
            // key.
            prefs.edit().putString(PREFS_DEVICE_ID, androidId).commit();
            return androidId;
        }
        if (uuid != null) {
            return uuid;
        }

        final String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            uuid = id;
            return uuid;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // 在有些厂商中 获取到的android是"9774d56d682e549c"
        if (!"9774d56d682e549c".equals(androidId)) {
            // The prefix marks the source: a setting of abc yields aId/abc, while the random
            // branch appends its UUID after rId with no slash.
            uuid = "aId/" + androidId;
        } else {
            final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            uuid = (deviceId != null) ? "pId/" + deviceId : "rId" + UUID.randomUUID().toString();
        }
        prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();

        return uuid;
    }
}
