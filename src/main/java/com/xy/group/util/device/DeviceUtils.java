/*
 * Reads the wlan0 MAC address and the IMEI, returning "" instead of failing, and converts dp to
 * pixels.
 */
package com.xy.group.util.device;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device identifiers the SDK reports at init, and a dp→px helper.
 */
public class DeviceUtils {
    private final Context mContext;

    public DeviceUtils(Context context) {
        // Keeping the application context means this object never holds on to an Activity that was
        // passed in.
        mContext = context.getApplicationContext();
    }

    public static int dipToPx(Resources resources, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 is 27.5, which becomes 28.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /** MAC of wlan0 as aa:bb:.., "" when none can be read. */
    public String getMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only the interface named wlan0 counts. Other interfaces, and any without a
                // hardware address, are skipped, so a device without a readable wlan0 gets "".
                if (!"wlan0".equalsIgnoreCase(ni.getName()) || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02x prints each byte as two lower-case hex digits and treats negative bytes
                    // as unsigned, so -1 becomes "ff"; six bytes give "aa:bb:cc:dd:ee:ff".
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** IMEI, "" without the phone-state permission or telephony. */
    @SuppressWarnings("deprecation")
    public String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission getDeviceId throws, and the catch below turns
            // that into "", as it does for a missing telephony service.
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}
