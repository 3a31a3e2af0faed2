/*
 * Stand-in for Google Play services analytics HitBuilders: builds hits into their parameter maps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> _hit = new HashMap<String, String>();

        public EventBuilder() {
            _hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            _hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(_hit);
        }
    }
}
