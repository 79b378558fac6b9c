/*
 * Stand-in for the play-services API token (obfuscated name), which cannot be had here. It only
 * names an API that a client is built with.
 */
package com.google.android.gms.common.api;

public final class a {
    private final String name;

    public a(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
