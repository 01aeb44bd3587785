/*
 * Immutable batch of events with an id and a send time; the id is sent as the idempotency key.
 */
package com.meltatix.server.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unit of events sent to the collector.
 */
public final class Batch {

    private final String batchId;
    private final long sentAt;
    private final List<ServerEvent> events;

    public Batch(String batchId, long sentAt, List<ServerEvent> events) {
        this.batchId = batchId;
        this.sentAt = sentAt;
        // Only the events are checked; null or empty throws. batchId and sentAt are stored
        // unchecked.
        if (events == null || events.isEmpty()) {
            throw new IllegalArgumentException("events are required");
        }
        // A copy wrapped read-only, so later edits to the caller's list don't reach the batch, and
        // getEvents cannot be modified.
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
    }

    public String getBatchId() { return batchId; }

    public long getSentAt() { return sentAt; }

    public List<ServerEvent> getEvents() { return events; }
}
