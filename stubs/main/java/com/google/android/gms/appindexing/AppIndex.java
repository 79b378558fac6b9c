/*
 * Stand-in for the app-indexing API: its token, and the reports of a screen's view start and end.
 * Only the members ControllerActivity calls. There is no index to reach: reports made while the
 * client is connected are written to the log.
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndex {
    private static final String TAG = "AppIndexStandIn";

    public static final Api API = new Api("AppIndex.API");

    private AppIndex() {
    }

    public static final class AppIndexApi {
        private AppIndexApi() {
        }

        /**
         * This returns nothing and only logs, while the library's view returns a PendingResult of
         * Status.
         */
        public static void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUri,
                List<?> outLinks) {
            if (client.isConnected()) {
                Log.i(TAG, "view " + appUri + " " + title + " " + webUri);
            }
        }

        public static void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
            if (client.isConnected()) {
                Log.i(TAG, "viewEnd " + appUri);
            }
        }
    }
}
