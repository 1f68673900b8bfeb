/*
 * The start command's runner (README): starts the stand-in servers on this machine, starts the app
 * under Robolectric from its real manifest, then reads commands on standard input (see Host.exec)
 * while the main looper keeps running. Run with JUnit: `org.junit.runner.JUnitCore standin.host.Console`.
 */
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebSettings;

import standin.account.AccountServer;
import standin.game.GameServer;
import standin.sentry.SentryServer;

/**
 * The single test run starts the servers, then takes lines queued by a daemon reader thread, and
 * pumps the main looper in 20 ms steps whenever no line is waiting; end of input queues quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, Host.Keyboard.class})
public class Console {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SentryServer.start(18070);
        GameServer.start(new File("stubs/game"), 18080, 18081);
        AccountServer.start(18090);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.put(l);
                }
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        // the device WebView's user agent (README: WEBVIEW_UA), which the app reads to choose its engine
        if (System.getenv("WEBVIEW_UA") != null) {
            ShadowWebSettings.setDefaultUserAgent(System.getenv("WEBVIEW_UA"));
        }
        Host host = new Host();
        host.start();
        while (!host.closed) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.pump(20);
                continue;
            }
            Host.print("> " + line);
            try {
                if (!host.exec(line)) {
                    break;
                }
            } catch (Exception e) {
                Host.print("[host] " + e);
            }
        }
    }
}
