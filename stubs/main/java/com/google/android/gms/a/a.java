/*
 * Stand-in for the app-indexing API (obfuscated name: a.b is the API token, a.c reports a screen's
 * view start and end), which cannot be had here. Only the members ControllerActivity calls. There
 * is no index to reach: reports made while the client is connected are written to the log.
 */
package com.google.android.gms.a;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public final class a {
    private static final String TAG = "AppIndexStandIn";

    public static final com.google.android.gms.common.api.a b =
            new com.google.android.gms.common.api.a("AppIndex.API");

    private a() {
    }

    public static final class c {
        private c() {
        }

        /** View start. */
        public static void a(com.google.android.gms.common.api.c client, Activity activity, Uri appUri,
                String title, Uri webUri, List<?> outLinks) {
            if (client.isConnected()) {
                Log.i(TAG, "view " + appUri + " " + title + " " + webUri);
            }
        }

        /** View end. */
        public static void a(com.google.android.gms.common.api.c client, Activity activity, Uri appUri) {
            if (client.isConnected()) {
                Log.i(TAG, "viewEnd " + appUri);
            }
        }
    }
}
