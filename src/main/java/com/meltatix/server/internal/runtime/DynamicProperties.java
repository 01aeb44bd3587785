/*
 * Merges properties from a provider into an event the same way DynamicContext merges context, but
 * validates every provider key first. The event's own properties, including the $lib fields
 * stamped by EventSnapshotFactory, overwrite provider values that share a key.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.internal.model.ValueCopies;
import com.meltatix.server.model.ServerEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

final class DynamicProperties {
    private final Supplier<Map<String, Object>> provider;

    DynamicProperties(Supplier<Map<String, Object>> provider) {
        this.provider = provider == null ? Collections::emptyMap : provider;
    }

    ServerEvent merge(ServerEvent event) {
        Map<String, Object> dynamic;
        try {
            dynamic = provider.get();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("dynamic properties provider failed", exception);
        }
        if (dynamic == null) {
            throw new IllegalArgumentException("dynamic properties provider returned null");
        }
        // Keys are checked on the bounded copy, and a single bad key rejects the whole event
        // instead of being dropped.
        Map<String, Object> copy = ValueCopies.boundedEventMap(dynamic);
        for (String key : copy.keySet()) {
            validateKey(key);
        }
        Map<String, Object> properties = new LinkedHashMap<String, Object>(copy);
        properties.putAll(event.getProperties());
        return new ServerEvent(event.getEventId(), event.getEventName(), event.getTimestamp(),
                event.getIdentity(), properties, event.getContext());
    }

    /**
     * Keys must be 1-128 characters and must not begin with $: "$lib" is rejected, and so is a key
     * of 129 characters.
     */
    private static void validateKey(String key) {
        if (key == null || key.isEmpty() || key.length() > 128) {
            throw new IllegalArgumentException("dynamic property keys must be 1-128 characters");
        }
        if (key.startsWith("$")) {
            throw new IllegalArgumentException("dynamic properties cannot use the reserved $ namespace");
        }
    }
}
