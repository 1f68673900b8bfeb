/*
 * Checks the local HTTP server the game page loads its resources through. Whole files come back
 * with ETag and Last-Modified headers, and byte ranges come back with 206 and Content-Range. Files
 * missing from the update list are fetched from the game server on first request and then stored.
 * Unknown paths get 404, and built-in pages, a font and a background image are served.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import standin.host.AppCase;
import standin.host.Host;

/** The local resource server the game page loads through, once the game has loaded. */
public class ServerTest extends AppCase {
    @Test
    public void servesFilesRangesPagesAndFetchesMissingOnes() throws Exception {
        startGame();
        byte[] main = Files.readAllBytes(Paths.get("stubs/game/js/main.js"));

        Host.Fetched whole = host.get("/js/main.js", null);
        assertEquals(200, whole.code);
        assertArrayEquals(main, whole.body);
        // The ETag ends with a dash and the file length in hex before the closing quote, e.g. a
        // 1234-byte file ends in -4d2".
        assertTrue(whole.headers.get("etag"), whole.headers.get("etag").endsWith("-" + Integer.toHexString(main.length) + "\""));
        assertTrue(whole.headers.containsKey("last-modified"));

        Host.Fetched part = host.get("/js/main.js", "bytes=10-");
        assertEquals(206, part.code);
        // For bytes=10- on a file of n bytes the reply covers 10 through n-1, e.g. n = 100 gives
        // bytes 10-99/100 and a 90-byte body.
        assertEquals("bytes 10-" + (main.length - 1) + "/" + main.length, part.headers.get("content-range"));
        assertEquals(main.length - 10, part.body.length);

        // not in the update list: fetched from the game server on first request, then served stored
        byte[] settings = Files.readAllBytes(Paths.get("stubs/game/res/settings.json"));
        assertArrayEquals(settings, host.get("/res/settings.json", null).body);
        // The second request carrying an etag shows the file is now served from storage;
        // game.toString() is only the failure message.
        assertTrue(game.toString(), host.get("/res/settings.json", null).headers.containsKey("etag"));
        // a range of one not stored yet: fetched whole, the part sent with where it starts
        long config = Files.size(Paths.get("stubs/game/app.native.config"));
        // The file is fetched whole and the range cut from it, so bytes=4- on a 50-byte file reads
        // bytes 4-49/50.
        assertEquals("bytes 4-" + (config - 1) + "/" + config, host.get("/app.native.config", "bytes=4-").headers.get("content-range"));

        assertEquals(404, host.get("/no/such/file.js", null).code);
        assertEquals(200, host.get("/native_index.html", null).code);
        assertTrue(new String(host.get("/native_index.html", null).body).contains("javaBriage"));
        assertEquals(200, host.get("/font/layabox.ttf", null).code);
        assertEquals("image/jpeg", host.get("/__webbg.jpg", null).headers.get("content-type"));
    }
}
