package engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.CRC32;

import org.junit.Test;

import standin.host.AppCase;

/** The update: files checked against the file table's check values, the bundled base copy taken. */
public class FileTableTest extends AppCase {
    private static String crc32(String path) {
        CRC32 crc = new CRC32();
        crc.update(path.getBytes());
        return String.format("%08x", crc.getValue());
    }

    private static boolean stored(File dir, String path) {
        String[] names = dir.list();
        if (names == null) {
            return false;
        }
        for (String name : names) {
            if (name.startsWith(crc32(path) + "-")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void corruptedDownloadIsRefusedAndBundledFilesAreTaken() {
        game.corrupt("/js/main.js");
        host.start();
        until("the check to refuse main.js", () -> logged("main.js crc check error"), 30000);
        host.pump(500);
        File files = host.top().getFilesDir();
        assertFalse(stored(new File(files, "game"), "/js/main.js"));
        assertTrue(stored(new File(files, "game"), "/js/debug.js"));
        assertTrue(stored(new File(files, "asset"), "/js/libs.js"));
        assertFalse(ran("loadJs(["));
    }
}
