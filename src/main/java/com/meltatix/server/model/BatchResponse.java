/*
 * Immutable decoded collector answer for one batch. It holds whether every event was accepted,
 * plus per-event warnings, each a BatchResult with an event id, a code and an optional message.
 */
package com.meltatix.server.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collector response for one batch.
 */
public final class BatchResponse {

    private final String batchId;
    private final boolean acceptedAll;
    private final List<BatchResult> warnings;

    public BatchResponse(String batchId, boolean acceptedAll, List<BatchResult> warnings) {
        this.batchId = batchId;
        this.acceptedAll = acceptedAll;
        // A null argument becomes an empty list, so getWarnings never returns null. Otherwise the
        // list is copied and made read-only.
        this.warnings = warnings == null
                ? Collections.<BatchResult>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    public String getBatchId() { return batchId; }
    public boolean isAcceptedAll() { return acceptedAll; }
    public List<BatchResult> getWarnings() { return warnings; }

    /** Per-event warning outcome. */
    public static final class BatchResult {
        private final String eventId;

        private final String code;

        private final String message;

        public BatchResult(String eventId, String code) {
            // Leaves message null; getMessage callers must allow for that.
            this(eventId, code, null);
        }

        public BatchResult(String eventId, String code, String message) {
            this.eventId = eventId; this.code = code; this.message = message;
        }

        public String getEventId() { return eventId; }

        public String getCode() { return code; }

        public String getMessage() { return message; }
    }
}
