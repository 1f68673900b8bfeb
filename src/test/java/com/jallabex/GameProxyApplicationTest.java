/*
 * Sends a logged report, an uncaught worker-thread crash and a run of captured exceptions through
 * Sentry, then counts by substring what the report server in AppCase received.
 */
package com.jallabex;

import static org.junit.Assert.assertEquals;

import game.UtilLog;

import io.sentry.Sentry;

import org.junit.Test;

import standin.host.AppCase;

public class GameProxyApplicationTest extends AppCase {
    /** Error reports and a crash reach the report server; an error the same as the one just sent is dropped. */
    @Test
    public void errorsAreReportedAndAnImmediateRepeatDropped() throws Exception {
        UtilLog.sentry("laya", "sample report");
        // Nothing catches this exception, so its single report shows that an uncaught crash on
        // another thread is sent.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("worker crashed");
        });
        t.start();
        t.join();
        // the same error (message, first and last stack frame) twice in a row, another, then the first again
        for (String message : new String[] {"stalled", "stalled", "lost", "stalled"}) {
            Sentry.captureException(error(message));
        }
        until("the reports", () -> reports("stalled") == 2 && reports("lost") == 1, 20000);
        // The extra pump lets any late report arrive before exact counts are asserted.
        host.pump(1000);
        assertEquals(1, reports("laya: sample report"));
        assertEquals(1, reports("IllegalStateException: worker crashed"));
        assertEquals(2, reports("IllegalStateException: stalled"));
        assertEquals(1, reports("IllegalStateException: lost"));
    }

    private static Exception error(String message) {
        return new IllegalStateException(message);
    }

    private long reports(String part) {
        synchronized (sentry.messages) {
            return sentry.messages.stream().filter(m -> m.contains(part)).count();
        }
    }
}
