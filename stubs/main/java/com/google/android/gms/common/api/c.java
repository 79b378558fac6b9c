/*
 * Stand-in for the play-services API client (obfuscated name) and its builder c.a, which cannot
 * be had here. Only the members ControllerActivity calls: the builder's a(api) and b(), and the
 * client's e() (connect) and g() (disconnect). There is no service to reach, so it only keeps its
 * connection state, which the app-indexing stand-in reads.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class c {
    private boolean connected;

    /** Connect. */
    public void e() {
        connected = true;
    }

    /** Disconnect. */
    public void g() {
        connected = false;
    }

    /** Read by the app-indexing stand-in. */
    public boolean isConnected() {
        return connected;
    }

    /** Builder. */
    public static class a {
        public a(Context context) {
        }

        public a a(com.google.android.gms.common.api.a api) {
            return this;
        }

        public c b() {
            return new c();
        }
    }
}
