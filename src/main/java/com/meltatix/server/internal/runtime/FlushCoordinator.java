/*
 * Drains the event queue one batch at a time. Each pass leases up to the current batch size and
 * sends it through the retry policy. After checking the response, it acknowledges, dead-letters,
 * splits or releases the lease. The drain overloads only fill in defaults and turn a relative
 * timeout into an absolute nanoTime deadline for drainUntil. Per-batch counts go to onResult as
 * they happen, and failures go to onError. Any failure that is not a permanent client error
 * releases the lease and ends the drain by rethrowing.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.exception.TransportException;
import com.meltatix.server.model.Batch;
import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.model.FlushResult;
import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.store.EventStore;
import com.meltatix.server.transport.BatchTransport;

import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

final class FlushCoordinator {

    private FlushCoordinator() {
    }

    static Outcome drain(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy
    ) throws Exception {
        // A timeout of -1 means no deadline, because deadlineNanos maps negative values to
        // Long.MAX_VALUE.
        return drain(batchSize, transport, queue, retryPolicy, -1);
    }

    static Outcome drain(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy,
            long timeoutMs
    ) throws Exception {
        return drain(batchSize, transport, queue, retryPolicy, timeoutMs,
                ClientDefaults.nowMillis(), ClientDefaults.newId());
    }

    static Outcome drain(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy,
            long timeoutMs,
            LongSupplier nowMillis,
            Function<String, String> newId
    ) throws Exception {
        return drain(batchSize, transport, queue, retryPolicy, timeoutMs, nowMillis, newId, result -> {
        });
    }

    static Outcome drain(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy,
            long timeoutMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Consumer<FlushResult> onResult
    ) throws Exception {
        return drain(batchSize, transport, queue, retryPolicy, timeoutMs, nowMillis, newId, onResult, error -> {
        });
    }

    static Outcome drain(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy,
            long timeoutMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Consumer<FlushResult> onResult,
            Consumer<Exception> onError
    ) throws Exception {
        return drain(batchSize, transport, queue, retryPolicy, timeoutMs, nowMillis, newId, onResult, onError, () -> false);
    }

    static Outcome drain(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy,
            long timeoutMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Consumer<FlushResult> onResult,
            Consumer<Exception> onError,
            BooleanSupplier cancelled
    ) throws Exception {
        return drainUntil(batchSize, transport, queue, retryPolicy, deadlineNanos(timeoutMs), nowMillis, newId,
                onResult, onError, cancelled);
    }

    static Outcome drainUntil(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy,
            long deadline,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Consumer<FlushResult> onResult,
            Consumer<Exception> onError,
            BooleanSupplier cancelled
    ) throws Exception {
        int accepted = 0;
        int rejected = 0;
        int unresolved = 0;
        int retried = 0;
        // Shrinks after a 413 response and stays smaller for the rest of this drain.
        int currentBatchSize = batchSize;
        for (; ; ) {
            // These checks run before leasing, so a timeout or cancel between batches exits with
            // no lease held.
            ensureTimeRemaining(deadline);
            ensureNotCancelled(cancelled);
            long sentAt = nowMillis.getAsLong();
            if (sentAt < 0) throw new ProtocolException("Generated batch timestamp is invalid");
            // Each lease is held for 60,000 ms. The two suppliers let the queue produce a lease ID
            // and an upload attempt when it needs them. The batch below takes its key and send
            // time from the lease's upload.
            EventStore.EventLease lease = queue.take(currentBatchSize, 60_000L, sentAt,
                    () -> "lease_" + newId.apply(""),
                    () -> new EventStore.UploadAttempt(newId.apply("batch_"), nowMillis.getAsLong(), 1));
            // A null lease means nothing is left to send; this is the only normal exit from the
            // loop.
            if (lease == null) break;
            List<ServerEvent> events = lease.getEvents();
            try {
                ensureNotCancelled(cancelled);
                Batch batch = new Batch(lease.getUpload().getIdempotencyKey(), lease.getUpload().getSentAt(), events);
                // The retry policy gets the same deadline and cancel check, so retries stop
                // together with the drain.
                BatchResponse response = retryPolicy.send(transport, batch, deadline, cancelled);
                // Re-checking after the send means a response that arrives past the deadline or
                // after a cancel is not acknowledged.
                ensureTimeRemaining(deadline);
                ensureNotCancelled(cancelled);
                if (!batch.getBatchId().equals(response.getBatchId())) {
                    throw new ProtocolException("batch response ID mismatch");
                }
                // Both a mismatched ID and a failed validation land in the catch below and fall
                // through to the release-and-rethrow path.
                AcknowledgementLedger.validate(response);
                ensureTimeRemaining(deadline);
                ensureNotCancelled(cancelled);
            } catch (Exception exception) {
                // If time has run out or the drain was cancelled, the original error is dropped
                // without calling onError. The lease is released so its events stay queued, and
                // the interruption propagates.
                try {
                    ensureTimeRemaining(deadline);
                    ensureNotCancelled(cancelled);
                } catch (Exception interruption) {
                    queue.release(lease.getLeaseId(), nowMillis.getAsLong());
                    throw interruption;
                }
                onError.accept(exception);
                // Example: a 413 on 7 events gives adaptive = 4 and splits the lease into parts,
                // each with its own upload attempt. Later leases take at most 4 events. A single
                // event that is still too large is dead-lettered and counted as one rejection.
                if (exception instanceof TransportException && ((TransportException) exception).getStatus() == 413) {
                    if (events.size() == 1) {
                        queue.deadLetter(lease.getLeaseId(), "payload_too_large");
                        rejected += 1;
                        onResult.accept(new FlushResult(0, 1, 0, 0));
                        continue;
                    }
                    int adaptive = (events.size() + 1) / 2;
                    // Taking the minimum keeps the batch size from growing back when a later,
                    // smaller lease is split.
                    currentBatchSize = Math.min(currentBatchSize, adaptive);
                    queue.resplit(lease.getLeaseId(), adaptive,
                            new EventStore.UploadAttempt("batch_" + newId.apply(""), nowMillis.getAsLong(), 1),
                            new EventStore.UploadAttempt("batch_" + newId.apply(""), nowMillis.getAsLong(), 1));
                    continue;
                }
                if (exception instanceof TransportException) {
                    int status = ((TransportException) exception).getStatus();
                    // Any other 4xx status except 408 and 429 is final: the whole lease is
                    // dead-lettered with reason "http_" plus the status, and all of its events
                    // count as rejected. Those two codes, 5xx and non-transport errors fall
                    // through.
                    if (status >= 400 && status <= 499 && status != 408 && status != 429) {
                        queue.deadLetter(lease.getLeaseId(), "http_" + status);
                        rejected += events.size();
                        onResult.accept(new FlushResult(0, events.size(), 0, 0));
                        continue;
                    }
                }
                // Releasing puts the events back on the queue for a later flush before the error
                // ends this drain; onResult counts them as retried, since the thrown error leaves
                // no Outcome to carry the count.
                queue.release(lease.getLeaseId(), nowMillis.getAsLong());
                retried += events.size();
                onResult.accept(new FlushResult(0, 0, 0, events.size()));
                throw exception;
            }
            queue.acknowledge(lease.getLeaseId());
            accepted += events.size();
            onResult.accept(new FlushResult(events.size(), 0, 0, 0));
        }
        return new Outcome(accepted, rejected, unresolved, retried);
    }

    private static void ensureNotCancelled(BooleanSupplier cancelled) throws InterruptedException {
        // Also honours the thread's interrupt flag, without clearing it.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("flush was interrupted");
        }
    }

    /**
     * Long.MAX_VALUE serves as the no-deadline sentinel. Example: timeoutMs 5 adds 5,000,000 ns to
     * the current time. A huge timeout saturates in both the multiplication and the addition,
     * which also yields no deadline.
     */
    static long deadlineNanos(long timeoutMs) {
        if (timeoutMs < 0) return Long.MAX_VALUE;
        long now = System.nanoTime();
        long delta = timeoutMs > Long.MAX_VALUE / 1_000_000L ? Long.MAX_VALUE : timeoutMs * 1_000_000L;
        return now > Long.MAX_VALUE - delta ? Long.MAX_VALUE : now + delta;
    }

    private static void ensureTimeRemaining(long deadlineNanos) throws TimeoutException {
        // Comparing by subtraction keeps the check correct if System.nanoTime wraps around.
        if (deadlineNanos != Long.MAX_VALUE && deadlineNanos - System.nanoTime() <= 0L) {
            throw new TimeoutException("flush deadline exceeded");
        }
    }

    /**
     * Counts accumulated over a single drain, converted to a FlushResult when the drain returns
     * normally.
     */
    static final class Outcome {
        private final int accepted;
        private final int rejected;
        private final int unresolved;
        private final int retried;

        private Outcome(int accepted, int rejected, int unresolved, int retried) {
            this.accepted = accepted;
            this.rejected = rejected;
            this.unresolved = unresolved;
            this.retried = retried;
        }

        FlushResult toFlushResult() {
            return new FlushResult(accepted, rejected, unresolved, retried);
        }
    }
}
