/*
 * Adds context entries from a provider to an event's context, calling the provider once for each
 * merge. A null provider behaves as one that always returns an empty map.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.internal.model.ValueCopies;
import com.meltatix.server.model.ServerEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

final class DynamicContext {
    private final Supplier<Map<String, Object>> provider;

    DynamicContext(Supplier<Map<String, Object>> provider) {
        this.provider = provider == null ? Collections::emptyMap : provider;
    }

    ServerEvent merge(ServerEvent event) {
        Map<String, Object> dynamic;
        try {
            dynamic = provider.get();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("dynamic context provider failed", exception);
        }
        if (dynamic == null) {
            throw new IllegalArgumentException("dynamic context provider returned null");
        }
        // Provider entries go in first and the event's own context is put over them, so the event
        // wins any key clash: provider {region: eu} with event {region: us} gives region us.
        Map<String, Object> merged = new LinkedHashMap<String, Object>(ValueCopies.boundedEventMap(dynamic));
        merged.putAll(event.getContext());
        return new ServerEvent(event.getEventId(), event.getEventName(), event.getTimestamp(),
                event.getIdentity(), event.getProperties(), merged);
    }
}
