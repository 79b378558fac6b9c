/*
 * Stand-in for the analytics service's entry point (the obfuscated singleton that hands out
 * trackers), which cannot be had here. Only the members AnalyticsTracker calls. Nothing leaves the
 * device: trackers log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class c {
    private static c instance;
    private boolean dryRun;

    private c() {
    }

    /** The process-wide instance. */
    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** Dry run: hits are built but not sent. */
    public void a(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** A tracker for the given property id. */
    public g a(String trackingId) {
        return new g(trackingId, dryRun);
    }
}
