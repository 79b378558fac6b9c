/*
 * Stand-in for the analytics service's tracker. Only the members AnalyticsTracker calls. A sent
 * hit is merged with the tracker's fields and written to the log; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "AnalyticsStandIn";
    private final Map<String, String> fields = new HashMap<String, String>();
    private final boolean dryRun;

    Tracker(String trackingId, boolean dryRun) {
        this.dryRun = dryRun;
        fields.put("&tid", trackingId);
    }

    /** Screen name for the hits that follow. */
    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void setAppName(String appName) {
        fields.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        fields.put("&av", appVersion);
    }

    public void setAnonymizeIp(boolean enabled) {
        fields.put("&aip", enabled ? "1" : "0");
    }

    public void enableExceptionReporting(boolean enabled) {
        // This only records the flag, while the library's tracker installs a handler that reports
        // uncaught exceptions.
        fields.put("exceptionReporting", String.valueOf(enabled));
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("&adid", String.valueOf(enabled));
    }

    /** Sends one hit. */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.i(TAG, (dryRun ? "dry run " : "hit ") + all);
    }
}
