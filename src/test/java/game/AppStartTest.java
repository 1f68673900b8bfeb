package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.AppCase;
import standin.host.HostWebView;

public class AppStartTest extends AppCase {
    @Test
    public void startShowsSplashAndSendsSdkInit() {
        assertTrue(host.start() instanceof MainActivity);
        assertNotNull(shown(SplashDialog.class));
        until("the SDK's init request", () -> account.answers.contains("/sdk/init 200"), 15000);
    }
}
