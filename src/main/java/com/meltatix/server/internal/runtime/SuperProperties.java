/*
 * Holds properties that are laid beneath every event's own properties. Each change builds a new
 * map and swaps it in under the object monitor, so snapshot and merge always read one complete
 * version.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.internal.model.ValueCopies;
import com.meltatix.server.model.ServerEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class SuperProperties {
    private Map<String, Object> values = Collections.emptyMap();

    synchronized void register(Map<String, Object> properties) {
        // Every key is validated before anything is applied, so one bad key rejects the whole
        // registration.
        Map<String, Object> copy = ValueCopies.boundedEventMap(properties);
        for (String key : copy.keySet()) {
            validateKey(key);
        }
        Map<String, Object> next = new LinkedHashMap<>(values);
        next.putAll(copy);
        values = ValueCopies.boundedEventMap(next);
    }

    synchronized void unregister(String key) {
        validateKey(key);
        Map<String, Object> next = new LinkedHashMap<>(values);
        next.remove(key);
        values = ValueCopies.boundedEventMap(next);
    }

    synchronized void clear() {
        values = Collections.emptyMap();
    }

    synchronized Map<String, Object> snapshot() {
        return ValueCopies.boundedEventMap(values);
    }

    /**
     * Event properties are put after the super properties, so an event's own value wins on a key
     * clash.
     */
    synchronized ServerEvent merge(ServerEvent event) {
        Map<String, Object> merged = new LinkedHashMap<>(values);
        merged.putAll(event.getProperties());
        return new ServerEvent(
                event.getEventId(),
                event.getEventName(),
                event.getTimestamp(),
                event.getIdentity(),
                merged,
                event.getContext()
        );
    }

    /**
     * Same limits as event names in canBuildTrackRequest: 1 to 128 characters and no leading `$`.
     */
    private static void validateKey(String key) {
        if (key == null || key.isEmpty() || key.length() > 128) {
            throw new IllegalArgumentException("super property keys must be 1-128 characters");
        }
        if (key.startsWith("$")) {
            throw new IllegalArgumentException("super properties cannot use the reserved $ namespace");
        }
    }
}
