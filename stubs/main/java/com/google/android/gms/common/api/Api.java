/*
 * Stand-in for the play-services API token. It only names an API that a client is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
