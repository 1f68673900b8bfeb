/*
 * Drives LP_authorize on the Market bridge with JSON-encoded messages, then checks what reaches
 * the page through ran and count and what is logged through Robolectric's ShadowLog.
 */
package com.jallabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.host.AppCase;

public class AdTest extends AppCase {
    /**
     * LP_authorize showAd: the page gets AdSdk's "ad not init"; preloadAd gets no answer. Without
     * "ad" or "uid" a message is dropped; without "method" it is logged and dropped.
     */
    @Test
    public void adsReportTheAdSdkError() throws Exception {
        startGame();
        authorize("{\"method\":\"showAd\",\"ad\":\"x\",\"uid\":1}");
        assertTrue(ran("\"LP_authorize\", \"{\\\"error\\\":\\\"ad not init\\\"}\""));
        authorize("{\"method\":\"preloadAd\",\"ad\":\"x\",\"uid\":1}");
        // Missing "ad": dropped with no "error1" log, which the zero count below shows.
        authorize("{\"method\":\"showAd\",\"uid\":1}");
        assertEquals(0, errors());
        authorize("{\"ad\":\"x\",\"uid\":1}");
        assertEquals(1, errors());
        // After pumping, the page still has only the showAd answer: preloadAd and the dropped
        // messages sent nothing.
        host.pump(200);
        assertEquals(1, count("\"LP_authorize\""));
    }

    private void authorize(String message) throws Exception {
        // The message becomes the single string element of a JSON array, e.g.
        // ["{\"method\":...}"].
        host.exec("call eldetia.game.Market.Market LP_authorize " + new JSONArray().put(message));
    }

    private static long errors() {
        return ShadowLog.getLogs().stream().filter(l -> String.valueOf(l.msg).startsWith("LP_authorize error1")).count();
    }
}
