/*
 * Validates client options and assembles the runtime pieces a client needs: a bounded event queue
 * over its store, a retry policy, a clock, an id source, a flush interval and a preset context.
 * The create overloads form a chain, each filling in one more default and delegating to the next,
 * so every check runs once in the final overload. maxQueueSize and the retry settings are not kept
 * as fields; they are used only to build EventQueue and RetryPolicy.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.store.EventStore;
import com.meltatix.server.store.MemoryEventStore;
import com.meltatix.server.transport.BatchTransport;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongSupplier;

final class ClientConfiguration {
    /**
     * Fields are final and package-visible, and callers read them directly instead of going
     * through getters.
     */
    final String sdkVersion; final int batchSize; final BatchTransport transport;
    final EventQueue queue; final RetryPolicy retryPolicy; final LongSupplier nowMillis;
    final Function<String, String> newId; final long flushIntervalMs;
    final PresetContext presetContext;

    private ClientConfiguration(String sdkVersion, int batchSize, BatchTransport transport,
                                EventQueue queue, RetryPolicy retryPolicy,
                                LongSupplier nowMillis, Function<String, String> newId,
                                long flushIntervalMs, PresetContext presetContext) {
        this.sdkVersion = sdkVersion; this.batchSize = batchSize; this.transport = transport;
        this.queue = queue; this.retryPolicy = retryPolicy; this.nowMillis = nowMillis;
        this.newId = newId; this.flushIntervalMs = flushIntervalMs;
        this.presetContext = presetContext;
    }

    static ClientConfiguration create(String sdkVersion, int maxQueueSize, int batchSize,
                                      BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs) {
        // Uses the system clock and the UUID-based id factory from ClientDefaults.
        return create(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs,
                ClientDefaults.nowMillis(), ClientDefaults.newId());
    }

    static ClientConfiguration create(String sdkVersion, int maxQueueSize, int batchSize,
                                      BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs,
                                      LongSupplier nowMillis, Function<String, String> newId) {
        // Each call gets its own new MemoryEventStore, so clients built through this overload
        // never share queued events.
        return create(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs,
                nowMillis, newId, new MemoryEventStore(), ClientDefaults.FLUSH_INTERVAL_MS);
    }

    static ClientConfiguration create(String sdkVersion, int maxQueueSize, int batchSize,
                                      BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs,
                                      LongSupplier nowMillis, Function<String, String> newId, EventStore store) {
        return create(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs,
                nowMillis, newId, store, ClientDefaults.FLUSH_INTERVAL_MS);
    }

    static ClientConfiguration create(String sdkVersion, int maxQueueSize, int batchSize,
                                      BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs,
                                      LongSupplier nowMillis, Function<String, String> newId,
                                      EventStore store, long flushIntervalMs) {
        // With no default properties given, the preset context is built from an empty map.
        return create(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs,
                nowMillis, newId, store, flushIntervalMs, Collections.emptyMap());
    }

    static ClientConfiguration create(String sdkVersion, int maxQueueSize, int batchSize,
                                      BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs,
                                      LongSupplier nowMillis, Function<String, String> newId,
                                      EventStore store, long flushIntervalMs,
                                      Map<String, String> defaultProperties) {
        // Accepted ranges are sdkVersion of 1-64 characters, batchSize of 1-100, maxQueueSize and
        // maxAttempts of at least 1, and delays and flush interval of zero or more. batchSize is
        // not compared with maxQueueSize, so batchSize 100 with a queue of 10 passes. The store is
        // not checked here.
        if (sdkVersion == null || sdkVersion.isEmpty() || sdkVersion.length() > 64
                || maxQueueSize < 1 || batchSize < 1 || batchSize > 100
                || transport == null
                || maxAttempts < 1 || retryDelayMs < 0 || maxRetryDelayMs < 0
                || nowMillis == null || newId == null || flushIntervalMs < 0) {
            throw new IllegalArgumentException("invalid server client options");
        }
        // EventQueue can throw too: a null store, or a store that already holds more events than
        // maxQueueSize, is rejected with its own message.
        return new ClientConfiguration(sdkVersion, batchSize, transport, new EventQueue(maxQueueSize, store),
                new RetryPolicy(maxAttempts, retryDelayMs, maxRetryDelayMs),
                nowMillis, newId, flushIntervalMs, new PresetContext(defaultProperties));
    }
}
