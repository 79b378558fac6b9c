/*
 * Stand-in for the analytics service's tracker (obfuscated name), which cannot be had here.
 * Only the members AnalyticsTracker calls. A sent hit is merged with the tracker's fields and
 * written to the log; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class g {
    private static final String TAG = "AnalyticsStandIn";
    private final Map<String, String> fields = new HashMap<String, String>();
    private final boolean dryRun;

    g(String trackingId, boolean dryRun) {
        this.dryRun = dryRun;
        fields.put("&tid", trackingId);
    }

    /** Screen name for the hits that follow. */
    public void a(String screenName) {
        fields.put("&cd", screenName);
    }

    /** App name. */
    public void b(String appName) {
        fields.put("&an", appName);
    }

    /** App version. */
    public void c(String appVersion) {
        fields.put("&av", appVersion);
    }

    /** Anonymize IP. */
    public void a(boolean enabled) {
        fields.put("&aip", enabled ? "1" : "0");
    }

    /** Exception reporting. */
    public void b(boolean enabled) {
        fields.put("exceptionReporting", String.valueOf(enabled));
    }

    /** Advertising id collection. */
    public void c(boolean enabled) {
        fields.put("&adid", String.valueOf(enabled));
    }

    /** Sends one hit. */
    public void a(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.i(TAG, (dryRun ? "dry run " : "hit ") + all);
    }
}
