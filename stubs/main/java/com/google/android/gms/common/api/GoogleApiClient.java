/*
 * Stand-in for the play-services API client and its builder. Only the members ControllerActivity
 * calls. There is no service to reach, so it only keeps its connection state, which the
 * app-indexing stand-in reads.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        // Connects at once, unlike the library, whose connect finishes asynchronously.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
