/*
 * Immutable event envelope carrying an id, name, timestamp, identity and two value maps; a Batch
 * groups these and the transport encodes them per batch.
 */
package com.meltatix.server.model;

import com.meltatix.server.internal.model.ValueCopies;

import java.util.Map;

/** Server event envelope. */
public final class ServerEvent {

    private final String eventId;

    private final String eventName;

    private final long timestamp;

    private final ServerIdentity identity;

    private final Map<String, Object> properties;

    private final Map<String, Object> context;

    public ServerEvent(String eventId, String eventName, long timestamp, ServerIdentity identity,
                       Map<String, Object> properties, Map<String, Object> context) {
        // Id, name, timestamp and identity are stored without checks. Only the two maps go through
        // ValueCopies.immutableMap, and the getters return its results.
        this.eventId = eventId;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.identity = identity;
        this.properties = ValueCopies.immutableMap(properties);
        this.context = ValueCopies.immutableMap(context);
    }

    public String getEventId() { return eventId; }

    public String getEventName() { return eventName; }

    public long getTimestamp() { return timestamp; }

    public ServerIdentity getIdentity() { return identity; }

    public Map<String, Object> getProperties() { return properties; }

    public Map<String, Object> getContext() { return context; }
}
