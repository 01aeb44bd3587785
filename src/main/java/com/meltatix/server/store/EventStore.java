/*
 * Defines the contract for a durable queue of upload events that are handed out in leased batches,
 * plus two small value types returned by it. A caller appends events, then claims a lease covering
 * a run of ready events. It settles that lease exactly once: acknowledge or dead-letter removes
 * the events, while release or resplit puts them back. Each lease carries an UploadAttempt whose
 * idempotency key stays with its events across retries, so a resent batch can be recognised by the
 * receiver.
 */
package com.meltatix.server.store;

import com.meltatix.server.model.ServerEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Durable upload queue surface used by the dispatcher.
 */
public interface EventStore {

    /**
     * @return true when an equal event ID is already queued or leased
     */
    boolean contains(String eventId);

    /**
     * Appends a validated event.  Implementations must reject capacity overflow.
     */
    void append(ServerEvent event);

    /**
     * Leases the first available entry together with the consecutive
     * available entries that share its upload key.
     */
    EventLease claim(int maxEvents,
                     long leaseMillis,
                     long now,
                     Supplier<String> leaseIdFactory,
                     Supplier<UploadAttempt> uploadFactory);

    /**
     * Removes an acknowledged lease and its events.
     */
    void acknowledge(String leaseId);

    /**
     * Returns one lease's events to the pending queue, available from the
     * given time.
     */
    void release(String leaseId, long availableAt);

    /**
     * Splits one lease at the given index, gives each part its own upload
     * attempt and puts both parts back at the front of the pending queue.
     */
    void resplit(String leaseId, int splitIndex,
                 UploadAttempt before, UploadAttempt after);

    /**
     * Removes one permanently rejected lease without retaining its events.
     */
    void deadLetter(String leaseId, String errorCode);

    /**
     * @return queued plus currently leased events
     */
    int size();

    /**
     * Counts only events waiting to be claimed, excluding those held by live leases.
     */
    int pendingSize();

    /**
     * Counts events held by leases, summed across all of them.
     */
    int inFlightSize();

    /**
     * Removes every queued or leased event.
     */
    void clear();

    /** Immutable idempotency metadata committed with a lease. */
    final class UploadAttempt {

        /**
         * Shared by every event in one batch and kept on retry, so it identifies the batch rather
         * than one send.
         */
        private final String idempotencyKey;
        private final long sentAt;
        /**
         * Starts at 1 and is never zero or negative.
         */
        private final int attempt;

        /**
         * Rejects a null or empty key, a negative send time or an attempt below 1 with
         * IllegalArgumentException.
         */
        public UploadAttempt(String idempotencyKey, long sentAt, int attempt) {
            if (idempotencyKey == null || idempotencyKey.isEmpty()
                    || sentAt < 0 || attempt < 1) {
                throw new IllegalArgumentException("invalid upload attempt");
            }
            this.idempotencyKey = idempotencyKey;
            this.sentAt = sentAt;
            this.attempt = attempt;
        }

        public String getIdempotencyKey() {
            return idempotencyKey;
        }

        public long getSentAt() {
            return sentAt;
        }

        public int getAttempt() {
            return attempt;
        }
    }

    /** Immutable exclusive ownership of one batch. */
    final class EventLease {

        private final String leaseId;
        /**
         * Holds a private unmodifiable copy, so later changes to the caller's list do not reach
         * the lease.
         */
        private final List<ServerEvent> events;
        private final UploadAttempt upload;

        public EventLease(String leaseId,
                          List<ServerEvent> events,
                          UploadAttempt upload) {
            this.leaseId = leaseId;
            this.events = Collections.unmodifiableList(
                    new ArrayList<ServerEvent>(events));
            this.upload = upload;
        }

        public String getLeaseId() {
            return leaseId;
        }

        public List<ServerEvent> getEvents() {
            return events;
        }

        public UploadAttempt getUpload() {
            return upload;
        }
    }
}
