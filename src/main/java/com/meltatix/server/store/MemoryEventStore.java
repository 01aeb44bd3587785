/*
 * Keeps the upload queue in memory as an ordered pending deque plus a map of leases, with eventIds
 * and eventSizes tracking every stored event and queuedBytes holding their total estimated size.
 * claim moves a run of ready entries that share an upload key out of pending into a new lease.
 * acknowledge and deadLetter drop a lease's events from all the tracking structures, while release
 * and resplit move them back to pending. Every mutation ends by calling persist, which does
 * nothing here and is the hook a durable subclass uses to save state.
 */
package com.meltatix.server.store;

import com.meltatix.server.exception.StorageException;
import com.meltatix.server.internal.codec.EventPayloadCodec;
import com.meltatix.server.internal.codec.JsonEncoder;
import com.meltatix.server.model.ServerEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

/**
 * In-memory, lease-capable implementation of {@link EventStore}.
 */
public class MemoryEventStore implements EventStore {

    /**
     * Ceiling of 8 MiB (8,388,608 bytes) on the estimated size of all stored events, leased ones
     * included.
     */
    private static final int MAX_QUEUED_BYTES = 8 * 1024 * 1024;
    /**
     * Ceiling of 1 MiB (1,048,576 bytes) on the estimated body of a newly formed batch.
     */
    private static final int MAX_BATCH_BYTES = 1024 * 1024;

    public static final class QueueByteCapacityException extends StorageException {
        private QueueByteCapacityException() {
            super("event store byte capacity exceeded");
        }
    }

    protected static final class Pending {
        final ServerEvent event;
        /**
         * Earliest claim time; entries with a later value block claim from scanning past them in
         * collect.
         */
        long availableAt;
        /**
         * Null until the event is first claimed; after that it keeps the batch's idempotency key
         * through every retry.
         */
        UploadAttempt upload;
        Pending(ServerEvent event, long availableAt,
                UploadAttempt upload) {
            this.event = event;
            this.availableAt = availableAt;
            this.upload = upload;
        }
    }

    protected static final class Lease {
        final List<Pending> events;
        final long expiresAt;
        final UploadAttempt upload;
        Lease(List<Pending> events, long expiresAt,
              UploadAttempt upload) {
            this.events = events;
            this.expiresAt = expiresAt;
            this.upload = upload;
        }
    }

    protected static final class TerminalSample {
        final String reason;
        final int count;
        TerminalSample(String reason, int count) {
            this.reason = reason;
            this.count = count;
        }
    }

    /**
     * Holds at most 100 recent dead-letter records, oldest first.
     */
    protected final Queue<TerminalSample> terminalSamples =
            new ArrayDeque<TerminalSample>();
    protected final Queue<Pending> pending = new ArrayDeque<Pending>();
    protected final Map<String, Lease> leases = new HashMap<String, Lease>();
    protected final Set<String> eventIds = new HashSet<String>();
    protected final Map<String, Integer> eventSizes =
            new HashMap<String, Integer>();
    /**
     * Counts events from append until acknowledge or deadLetter; release and resplit leave it
     * unchanged.
     */
    protected long queuedBytes;

    public synchronized boolean contains(String eventId) {
        return eventIds.contains(eventId);
    }

    public synchronized void append(ServerEvent event) {
        if (contains(event.getEventId())) {
            throw new StorageException("event ID already exists in store");
        }
        int bytes = eventBytes(event);
        // Written as a subtraction so the sum cannot overflow. With queuedBytes at 8,388,000 an
        // event of 700 bytes is rejected, because 700 > 388.
        if (bytes > MAX_QUEUED_BYTES - queuedBytes) {
            throw new QueueByteCapacityException();
        }
        pending.add(new Pending(event, 0, null));
        recordEvent(event.getEventId(), bytes);
        persist();
    }

    public synchronized EventLease claim(
            int maximum, long leaseMillis, long now,
            Supplier<String> leaseIdFactory,
            Supplier<UploadAttempt> uploadFactory) {
        // A lease length of 0 is allowed; such a lease expires at the very next claim.
        if (maximum < 1 || leaseMillis < 0) {
            throw new StorageException("invalid lease options");
        }
        // Expired leases rejoin the tail as ready now, so this same call can claim them again.
        recoverExpired(now);
        Pending first = null;
        for (Pending candidate : pending) {
            if (candidate.availableAt <= now) {
                first = candidate;
                break;
            }
        }
        if (first == null) {
            return null;
        }
        // A retried batch keeps its key and send time and increments attempt, for example 2 to 3;
        // only a never-sent batch gets a new attempt from the factory.
        UploadAttempt selected = first.upload == null
                ? uploadFactory.get()
                : new UploadAttempt(first.upload.getIdempotencyKey(),
                first.upload.getSentAt(),
                first.upload.getAttempt() + 1);
        if (selected == null) {
            throw new StorageException("upload factory returned null");
        }

        List<Pending> batch = new ArrayList<Pending>();
        String requiredKey = first.upload == null
                ? null : first.upload.getIdempotencyKey();
        collect(batch, first, now, maximum, requiredKey, selected);
        // Asked for only after the batch is chosen, and checked before pending changes, so a bad
        // ID leaves the queue as it was.
        String leaseId = leaseIdFactory.get();
        if (leaseId == null || leaseId.isEmpty()) {
            throw new StorageException("lease ID factory returned empty value");
        }
        // Pending has no equals override, so entries are removed by identity.
        pending.removeAll(batch);

        List<Pending> owned = new ArrayList<Pending>();
        List<ServerEvent> events = new ArrayList<ServerEvent>();
        for (Pending item : batch) {
            // Lease entries are fresh copies carrying the batch's attempt, so a persisted or
            // released lease keeps that key on its events.
            owned.add(new Pending(item.event, 0, selected));
            events.add(item.event);
        }
        leases.put(leaseId, new Lease(owned, now + leaseMillis, selected));
        persist();
        return new EventLease(leaseId, events, selected);
    }

    private void collect(List<Pending> batch, Pending first,
                         long now,
                         int maximum,
                         String requiredKey,
                         UploadAttempt selected) {
        boolean activated = false;
        long byteCount = 0;
        // New batches are limited in count and size; the estimate starts
        // with the idempotency key plus a fixed overhead.
        if (requiredKey == null) {
            byteCount = utf8Size(JsonEncoder.encode(
                    selected.getIdempotencyKey())) + 80L;
        }
        // Starts at first and takes only a consecutive run; it stops at the first entry that is
        // not ready yet or has a different key.
        for (Pending candidate : pending) {
            if (candidate == first) {
                activated = true;
            }
            if (!activated) {
                continue;
            }
            if (candidate.availableAt > now) {
                break;
            }
            String candidateKey = candidate.upload == null
                    ? null : candidate.upload.getIdempotencyKey();
            boolean sameKey = requiredKey == null
                    ? candidateKey == null
                    : requiredKey.equals(candidateKey);
            if (!sameKey) {
                break;
            }
            // Batches that already have a key are taken whole with no count or byte limit, so
            // retries of the same key always resend the same events.
            if (requiredKey == null) {
                int eventBytes = eventSizes.get(
                        candidate.event.getEventId());
                int increment = batch.isEmpty()
                        ? eventBytes : eventBytes + 1;
                // The first event is always taken, even when it alone exceeds the byte limit, so a
                // large event cannot block the queue.
                if (!batch.isEmpty() && (batch.size() >= maximum
                        || byteCount + increment > MAX_BATCH_BYTES)) {
                    break;
                }
                byteCount += increment;
            }
            batch.add(candidate);
        }
    }

    public synchronized void acknowledge(String leaseId) {
        Lease lease = leases.remove(leaseId);
        // An unknown or already settled lease is an error here, while release and resplit ignore
        // it.
        if (lease == null) {
            throw new StorageException("lease is not owned");
        }
        for (Pending event : lease.events) {
            removeEvent(event.event.getEventId());
        }
        persist();
    }

    public synchronized void release(String leaseId, long availableAt) {
        Lease lease = leases.remove(leaseId);
        if (lease == null) {
            return;
        }
        for (Pending event : lease.events) {
            // Events go to the tail and keep their upload, so the next claim resends them with the
            // same key.
            event.availableAt = availableAt;
            pending.add(event);
        }
        persist();
    }

    public synchronized void resplit(
            String leaseId, int splitIndex,
            UploadAttempt before, UploadAttempt after) {
        Lease current = leases.get(leaseId);
        if (current == null) {
            return;
        }
        // The split point must leave at least one event on each side, and the two parts need
        // different keys. With 5 events and 2 as the split, events 0 and 1 get before and events 2
        // to 4 get after.
        if (splitIndex < 1 || splitIndex >= current.events.size()
                || before == null || after == null
                || before.getIdempotencyKey()
                .equals(after.getIdempotencyKey())) {
            throw new StorageException("invalid 413 split metadata");
        }
        List<Pending> restored = new ArrayList<Pending>(
                current.events.size() + pending.size());
        for (int index = 0; index < current.events.size(); index++) {
            Pending event = current.events.get(index);
            event.availableAt = 0;
            event.upload = index < splitIndex ? before : after;
            restored.add(event);
        }
        // Split events go ahead of everything already pending and are ready at once; their
        // differing keys make the next claims take them as two separate batches.
        restored.addAll(pending);
        leases.remove(leaseId);
        pending.clear();
        pending.addAll(restored);
        persist();
    }

    public synchronized void deadLetter(String leaseId, String errorCode) {
        Lease lease = leases.remove(leaseId);
        if (lease == null) {
            throw new StorageException("lease is not owned");
        }
        for (Pending event : lease.events) {
            removeEvent(event.event.getEventId());
        }
        // Only payload_too_large and http_4 followed by two digits are kept as they are; anything
        // else, null included, is recorded as terminal_failure.
        String code = "payload_too_large".equals(errorCode)
                || (errorCode != null && errorCode.matches("http_4[0-9]{2}"))
                ? errorCode : "terminal_failure";
        terminalSamples.add(new TerminalSample(code, lease.events.size()));
        while (terminalSamples.size() > 100) {
            terminalSamples.remove();
        }
        persist();
    }

    /** @return copied bounded terminal error-code summary */
    public synchronized Map<String, Long> deadLetterSummary() {
        // Sums event counts per reason across the retained samples, in order of first appearance.
        LinkedHashMap<String, Long> result =
                new LinkedHashMap<String, Long>();
        for (TerminalSample sample : terminalSamples) {
            Long previous = result.get(sample.reason);
            result.put(sample.reason,
                    (previous == null ? 0L : previous.longValue())
                            + sample.count);
        }
        return Collections.unmodifiableMap(result);
    }

    public synchronized int size() {
        return pending.size() + inFlightSize();
    }

    public synchronized int pendingSize() {
        return pending.size();
    }

    public synchronized int inFlightSize() {
        int count = 0;
        for (Lease lease : leases.values()) {
            count += lease.events.size();
        }
        return count;
    }

    public synchronized void clear() {
        pending.clear();
        leases.clear();
        eventIds.clear();
        eventSizes.clear();
        queuedBytes = 0;
        terminalSamples.clear();
        persist();
    }

    protected static int eventBytes(ServerEvent event) {
        // The estimate is the encoded payload size plus a fixed 384 bytes. It is stored per event
        // so that the same number is later subtracted.
        return utf8Size(JsonEncoder.encode(EventPayloadCodec.event(event, "")))
                + 384;
    }

    protected void recordEvent(String eventId, int bytes) {
        eventIds.add(eventId);
        eventSizes.put(eventId, bytes);
        queuedBytes += bytes;
    }

    private void removeEvent(String eventId) {
        eventIds.remove(eventId);
        queuedBytes -= eventSizes.remove(eventId);
    }

    private static int utf8Size(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Called at the end of every mutation, after the in-memory change is complete.
     */
    protected void persist() {
    }

    /**
     * Requeues leased events at the tail without changing availableAt; used when no lease can
     * still be live, such as at startup.
     */
    protected synchronized void recoverAllLeases() {
        for (Lease lease : leases.values()) {
            for (Pending event : lease.events) {
                pending.add(event);
            }
        }
        leases.clear();
    }

    private void recoverExpired(long now) {
        List<String> expired = new ArrayList<String>();
        for (Map.Entry<String, Lease> entry : leases.entrySet()) {
            if (entry.getValue().expiresAt <= now) {
                expired.add(entry.getKey());
            }
        }
        for (String leaseId : expired) {
            Lease lease = leases.remove(leaseId);
            for (Pending event : lease.events) {
                // Set to now so these events count as ready in the same claim.
                event.availableAt = now;
                pending.add(event);
            }
        }
    }
}
