/*
 * Checks a fixed set of default context keys against per-key length limits, then places them
 * underneath each event's own context. A null map yields no defaults, and merge then returns each
 * event unchanged.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.model.ServerEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class PresetContext {
    private static final Map<String, Integer> LIMITS;

    static {
        Map<String, Integer> values = new LinkedHashMap<String, Integer>();
        values.put("service", 128);
        values.put("serviceVersion", 64);
        values.put("environment", 32);
        values.put("region", 64);
        values.put("deployment", 64);
        LIMITS = Collections.unmodifiableMap(values);
    }

    private final Map<String, Object> defaults;

    PresetContext(Map<String, String> values) {
        Map<String, Object> validated = new LinkedHashMap<String, Object>();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                Integer limit = LIMITS.get(entry.getKey());
                String value = entry.getValue();
                // One IllegalArgumentException covers an unknown key and a null, empty or too-long
                // value. For example, a 33-character environment exceeds its limit of 32.
                if (limit == null || value == null || value.isEmpty() || value.length() > limit) {
                    throw new IllegalArgumentException("invalid default context");
                }
                validated.put(entry.getKey(), value);
            }
        }
        defaults = Collections.unmodifiableMap(validated);
    }

    ServerEvent merge(ServerEvent event) {
        if (defaults.isEmpty()) return event;
        // Defaults are inserted first and the event's context is put over them. So an event's own
        // value wins for the same key, and the defaults keep their place at the front of the map.
        Map<String, Object> context = new LinkedHashMap<String, Object>(defaults);
        context.putAll(event.getContext());
        return new ServerEvent(event.getEventId(), event.getEventName(), event.getTimestamp(), event.getIdentity(),
                event.getProperties(), context);
    }
}
