/*
 * Stand-in for the analytics service's hit builders (obfuscated names: d.d_2 builds a screen
 * view, d.a an event), which cannot be had here. Only the members AnalyticsTracker calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {

    /** Screen-view hit. */
    public static class d_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /** Event hit: category, action, label, value. */
    public static class a {
        private final Map<String, String> hit = new HashMap<String, String>();

        public a() {
            hit.put("&t", "event");
        }

        public a a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public a b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public a c(String label) {
            hit.put("&el", label);
            return this;
        }

        public a a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }
}
