/*
 * Builds an emulator verdict from marker files, a kernel property, Build fields and the network
 * operator name. Each hit adds a label to one insertion-ordered set. A label found by several
 * checks therefore appears once, and labels are listed in check order. A device with nox-prop and
 * /dev/qemu_pipe gives "夜神,qemu".
 */
package engine;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

/**
 * Looks for signs of an Android emulator. The result names what was found (an emulator product
 * such as 夜神, or "qemu" for a generic emulator), joined by ","; it is empty on a real device.
 */
class CheckSimulator {
    /** Files that only exist on a given emulator, with the emulator they point to. */
    private static final String[][] FILES = {
            {"/system/bin/nox-prop", "夜神"},
            {"/system/bin/ldinit", "雷电"},
            {"/system/lib/libnemuVMprop.so", "MuMu"},
            {"/system/bin/microvirt-prop", "逍遥"},
            {"/system/lib/libdroid4x.so", "海马玩"},
            {"/system/bin/ttVM-prop", "天天"},
            {"/data/.bluestacks.prop", "蓝叠"},
            {"/dev/socket/qemud", "qemu"},
            {"/dev/qemu_pipe", "qemu"},
            {"/system/lib/libc_malloc_debug_qemu.so", "qemu"},
            {"/system/bin/qemu-props", "qemu"},
            {"/sys/qemu_trace", "qemu"},
    };

    public static String isSimulator(Context ctx) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        for (String[] f : FILES) {
            if (new File(f[0]).exists()) {
                found.add(f[1]);
            }
        }
        // Reads the property through the hidden SystemProperties class; an unset or unreadable
        // property gives "", and the check is skipped.
        if ("1".equals(prop("ro.kernel.qemu"))) {
            found.add("qemu");
        }
        String hw = Build.HARDWARE.toLowerCase();
        // goldfish and ranchu are the hardware names of the standard Android emulator.
        if (hw.contains("goldfish") || hw.contains("ranchu")) {
            found.add("qemu");
        }
        if (hw.contains("vbox86") || Build.MANUFACTURER.contains("Genymotion")) {
            found.add("Genymotion");
        }
        // Generic build fields, as on stock SDK images, are labelled "sdk".
        if (Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))) {
            found.add("sdk");
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The standard emulator reports "Android" as its network operator name.
        if (tm != null && "Android".equalsIgnoreCase(tm.getNetworkOperatorName())) {
            found.add("sdk");
        }
        return TextUtils.join(",", found);
    }

    /** Reads a system property; "" when it cannot be read. */
    private static String prop(String key) {
        try {
            // Uses reflection because SystemProperties is not public API; any failure, including a
            // hidden-API block, ends in the catch.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
