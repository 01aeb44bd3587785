/*
 * Sends each event synchronously to the configured transport as a one-event batch, and turns a
 * response whose ID matches and which passes validation into an ACCEPTED result. The options
 * supply the transport, the clock and the batch-ID source. The instance lock guards only the
 * closed flag and the counters, so the send itself runs outside synchronization and concurrent
 * calls may overlap. After close, accept and flush throw IllegalStateException.
 */
package com.meltatix.server.consumer;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.internal.codec.AcknowledgementValidator;
import com.meltatix.server.model.Batch;
import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.model.ServerEvent;

import java.util.Collections;

/**
 * Consumer, der Events direkt als Batch an den Server uebergibt.
 */
public final class DirectConsumer implements AutoCloseable {
    private final DirectConsumerOptions options;
    /**
     * Incremented only after the response passes both the batch-ID check and acknowledgement
     * validation.
     */
    private long accepted;
    private long rejected;
    private long unresolved;
    private boolean closed;

    /**
     * Erstellt einen direkten Consumer mit fixer Batch-ID-Strategie.
     */
    public DirectConsumer(DirectConsumerOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("direct consumer options are required");
        }
        this.options = options;
    }

    /**
     * Delegiert mit frischer generierter Batch-ID.
     */
    public DirectResult accept(ServerEvent event) throws Exception {
        // Passing null makes the two-argument overload take a fresh ID from options.newBatchId.
        return accept(event, null);
    }

    /**
     * Sendet exakt einen Event-Batch mit explizit gelieferter oder generierter Batch-ID.
     */
    public DirectResult accept(ServerEvent event, String batchId) throws Exception {
        final String resolvedBatchId;
        // The closed check, event validation and ID generation happen under the lock, but the send
        // does not, so close can run while a send is in flight and that send still completes and
        // is counted.
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("direct consumer is closed");
            }
            if (event == null || event.getEventId() == null || event.getEventId().isEmpty()) {
                throw new IllegalArgumentException("direct consumer event ID is required");
            }
            resolvedBatchId = batchId == null ? options.newBatchId.get() : batchId;
        }
        // Checked after the lock is released because a supplied or generated ID may be null or
        // empty; a supplier returning "" fails here before anything is sent.
        if (resolvedBatchId == null || resolvedBatchId.isEmpty()) {
            throw new IllegalArgumentException("direct consumer batch ID is required");
        }
        BatchResponse response = options.transport.send(new Batch(
            resolvedBatchId,
            options.nowMillis.getAsLong(),
            Collections.singletonList(event)
        ));
        // The response must echo the batch ID exactly; a mismatch, including a null response ID,
        // throws ProtocolException and leaves the counters unchanged.
        if (!resolvedBatchId.equals(response.getBatchId())) {
            throw new ProtocolException("direct consumer batch response ID mismatch");
        }
        // Runs after the ID check; an exception from either check or from the transport reaches
        // the caller without anything being counted.
        AcknowledgementValidator.validate(response);
        synchronized (this) {
            accepted++;
            // Detail is null for ACCEPTED; DirectResult copies the response's warnings.
            return new DirectResult(DirectOutcome.ACCEPTED, null, response.getWarnings());
        }
    }

    /**
     * Synchrones Senden benoetigt keine interne Pufferung.
     */
    public synchronized void flush() {
        // Nothing is buffered, so flush only reports whether the consumer is still open.
        if (closed) {
            throw new IllegalStateException("direct consumer is closed");
        }
    }

    /**
     * Uebernimmt keine Transportverantwortung und markiert den Consumer nur als geschlossen.
     */
    @Override
    public synchronized void close() {
        // Can be called repeatedly, and the transport is not touched.
        closed = true;
    }

    /**
     * Deterministische Sendeergebnisse des direkten Consumers.
     */
    public synchronized DirectDiagnostics diagnostics() {
        // Taken under the lock so that the four values are consistent with one another.
        return new DirectDiagnostics(accepted, rejected, unresolved, closed);
    }
}
