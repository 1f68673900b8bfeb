/*
 * Checks the update step that compares fetched files with the file table's check values. A
 * corrupted main.js is refused while the other game files and the bundled base copy are still
 * stored. A stored file changed on disk is fetched again on the next version check. An update list
 * with CRLF line ends is still read. Stored files are found by a name that starts with the CRC-32
 * of the file's path as eight hex digits and a dash.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import org.junit.Test;

import game.CustomAlertDialog;
import standin.host.AppCase;
import standin.host.HostWebView;

/** The update: files checked against the file table's check values, the bundled base copy taken. */
public class FileTableTest extends AppCase {
    /**
     * The CRC is taken over the path's bytes, not the file content; %08x pads to eight lower-case
     * hex digits, e.g. a value of 0x1a2b becomes 00001a2b.
     */
    private static String crc32(String path) {
        CRC32 crc = new CRC32();
        crc.update(path.getBytes());
        return String.format("%08x", crc.getValue());
    }

    private static boolean stored(File dir, String path) {
        String[] names = dir.list();
        // dir.list returns null when the directory is missing or unreadable, which counts as not
        // stored.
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
        // each refused check reloads the page, five times silently, then the alert asks and the engine rests
        until("the alert", () -> shown(CustomAlertDialog.class) != null, 30000);
        File files = host.top().getFilesDir();
        assertFalse(stored(new File(files, "game"), "/js/main.js"));
        assertTrue(stored(new File(files, "game"), "/js/debug.js"));
        assertTrue(stored(new File(files, "asset"), "/js/libs.js"));
        // No loadJs([ script means the game never reached the page.
        assertFalse(ran("loadJs(["));
    }

    @Test
    public void storedFileChangedSinceIsFetchedAgain() throws Exception {
        startGame();
        File[] main = new File(host.top().getFilesDir(), "game").listFiles((d, n) -> n.startsWith(crc32("/js/main.js") + "-"));
        // Overwriting the stored main.js makes it disagree with the table; a new assets id then
        // forces a version check, and the file must come back byte for byte equal to the server's
        // copy.
        Files.write(main[0].toPath(), "broken".getBytes());
        HostWebView.scripts.clear();
        game.setAssetsId("0123456789abcdef0123456789abcdef");
        host.exec("call game.JSBridge checkDccVersion []");
        until("the game again", () -> ran("loadJs(["), 30000);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/game/js/main.js")), Files.readAllBytes(main[0].toPath()));
    }

    @Test
    public void updateListWithCrlfLines() {
        game.setLineEnd("\r\n");
        startGame();
        // The logged ok line carries main.js's exact URL, showing each CRLF line was read without
        // a trailing carriage return.
        assertTrue(logged("ssssssss http://127.0.0.1:18080/js/main.js ok"));
    }
}
