/*
 * Every call fails with IOException, so callers get no advertising id and must carry on without
 * one.
 */
package com.xy.group.http.client;

import android.content.Context;

import java.io.IOException;

/**
 * The advertising id comes from Google Play services, which this build does not carry.
 */
public class AdvertisingIdClient {
    public static String getGoogleAdId(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }
}
