/*
 * Stand-in for the analytics service's entry point, which hands out trackers. Only the members
 * AnalyticsTracker calls. Nothing leaves the device: trackers log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Dry run: hits are built but not sent. */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** A tracker for the given property id. */
    public Tracker newTracker(String trackingId) {
        // Copies the dry-run flag as it stands now, so a later setDryRun does not reach this
        // tracker, unlike the library, where the flag is global.
        return new Tracker(trackingId, dryRun);
    }
}
