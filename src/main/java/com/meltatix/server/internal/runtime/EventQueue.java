/*
 * Bounded front for an EventStore: it caps the number of stored events on admission and passes the
 * lease operations (claim, acknowledge, release, resplit, dead-letter) straight to the store.
 * Admission and size reads synchronise on the queue, but the lease operations do not take its
 * monitor. observedSize caches the last counted size, so fullDefaultStore can skip locking while
 * the queue is clearly not full.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.store.EventStore;
import com.meltatix.server.store.MemoryEventStore;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

final class EventQueue {
    enum OfferResult { ACCEPTED, QUEUE_FULL, DUPLICATE_EVENT_ID, STORAGE_UNAVAILABLE }

    private final int capacity;
    private final EventStore store;
    /**
     * Volatile so the unlocked reads in fullDefaultStore and lastObservedSize see values written
     * under the lock. The value is refreshed only when this class counts or appends, so it can lag
     * changes made through the lease operations.
     */
    private volatile int observedSize;

    EventQueue(int capacity) {
        this(capacity, new MemoryEventStore());
    }

    EventQueue(int capacity, EventStore store) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        if (store == null) throw new IllegalArgumentException("event store is required");
        this.capacity = capacity;
        this.store = store;
        // A store that already holds more events than the capacity is refused at construction.
        if (size() > capacity) {
            throw new IllegalArgumentException("event store exceeds queue capacity");
        }
    }

    synchronized boolean offer(ServerEvent event) {
        return offerDetailed(event) == OfferResult.ACCEPTED;
    }

    synchronized OfferResult offerDetailed(ServerEvent event) {
        try {
            // The duplicate check runs before the capacity check, so a duplicate id is reported
            // even when the queue is full.
            if (store.contains(event.getEventId())) return OfferResult.DUPLICATE_EVENT_ID;
            int size = size();
            if (size >= capacity) return OfferResult.QUEUE_FULL;
            store.append(event);
            // Updates the cached size from the count just taken, without reading the store again.
            observedSize = size + 1;
            return OfferResult.ACCEPTED;
        } catch (MemoryEventStore.QueueByteCapacityException exception) {
            return OfferResult.QUEUE_FULL;
        } catch (RuntimeException exception) {
            return OfferResult.STORAGE_UNAVAILABLE;
        }
    }

    synchronized int size() {
        int queued = store.size();
        observedSize = queued;
        return queued;
    }

    int lastObservedSize() {
        return observedSize;
    }

    /**
     * Returns null, meaning the caller takes the normal path, unless the store is exactly
     * MemoryEventStore (not a subclass) and the cached size shows the queue is full. A full queue
     * is reconfirmed with a fresh count under the lock, and a stored duplicate id takes
     * precedence: capacity 1000, a count of 1000 and an id already stored give DUPLICATE_EVENT_ID.
     */
    OfferResult fullDefaultStore(String eventId) {
        if ((store.getClass() != MemoryEventStore.class) || observedSize < capacity) {
            return null;
        }
        synchronized (this) {
            if (size() < capacity) return null;
            return eventId != null && store.contains(eventId)
                    ? OfferResult.DUPLICATE_EVENT_ID : OfferResult.QUEUE_FULL;
        }
    }

    synchronized int queuedSize() { return store.pendingSize(); }

    synchronized int inFlightSize() { return store.inFlightSize(); }

    int capacity() {
        return capacity;
    }

    /**
     * The lease operations below call the store directly, without the queue's monitor, and do not
     * update observedSize.
     */
    EventStore.EventLease take(int maxSize, long leaseMs, long now,
                               Supplier<String> leaseIds,
                               Supplier<EventStore.UploadAttempt> attempts) {
        return store.claim(maxSize, leaseMs, now, leaseIds, attempts);
    }

    void acknowledge(String leaseId) {
        store.acknowledge(leaseId);
    }

    void release(String leaseId, long retryAfterMs) {
        store.release(leaseId, retryAfterMs);
    }

    void resplit(String leaseId, int splitIndex, EventStore.UploadAttempt before,
                 EventStore.UploadAttempt after) {
        store.resplit(leaseId, splitIndex, before, after);
    }

    void deadLetter(String leaseId, String reason) {
        store.deadLetter(leaseId, reason);
    }

    /**
     * Duplicate ids collapse into one entry, so the set can be smaller than the collection.
     */
    static Set<String> eventIds(Collection<ServerEvent> events) {
        Set<String> ids = new HashSet<String>(); for (ServerEvent e : events) ids.add(e.getEventId()); return ids;
    }
}
