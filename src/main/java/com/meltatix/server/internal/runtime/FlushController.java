/*
 * Ensures at most one drain of the event queue runs at a time. A caller that arrives while a drain
 * is in flight waits on the same operation and gets its result or exception. The caller that
 * claims the operation either drains on its own thread or, for a timed flush, hands the drain to a
 * small shared daemon pool and waits until the deadline. The stop and background-cancel flags feed
 * the drain's cancellation check. finish always completes the operation and clears the in-flight
 * slot, so the next call starts a new drain.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.model.FlushResult;
import com.meltatix.server.transport.BatchTransport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.LongSupplier;

final class FlushController {
    /**
     * The pool grows to eight threads, and idle threads end after 30 seconds. A SynchronousQueue
     * holds no tasks, so a ninth concurrent timed flush is rejected rather than queued. Daemon
     * threads keep the pool from holding the JVM open.
     */
    private static final ThreadPoolExecutor TIMED_FLUSH_WORKERS = new ThreadPoolExecutor(
            0, 8, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "track-business-server-flush");
        thread.setDaemon(true);
        return thread;
    });

    private final int batchSize;

    private final BatchTransport transport;

    private final EventQueue queue;

    private final RetryPolicy retryPolicy;

    private final DiagnosticsLedger diagnosticsLedger;

    private final LongSupplier nowMillis;

    private final Function<String, String> newId;

    private final Object lock = new Object();

    /**
     * Guarded by lock. It is non-null exactly while a drain owns the operation, and every caller
     * that joins meanwhile shares that same operation.
     */
    private FlushOperation inFlight;

    /**
     * Consulted only by drains started through flushInBackground. Nothing in this class resets it,
     * so once it is set, later background drains also stop at their first check.
     */
    private volatile boolean backgroundCancelled;

    private volatile boolean stopped;

    FlushController(
            int batchSize,
            BatchTransport transport,
            EventQueue queue,
            RetryPolicy retryPolicy,
            DiagnosticsLedger diagnosticsLedger,
            LongSupplier nowMillis,
            Function<String, String> newId
    ) {
        this.batchSize = batchSize;
        this.transport = transport;
        this.queue = queue;
        this.retryPolicy = retryPolicy;
        this.diagnosticsLedger = diagnosticsLedger;
        this.nowMillis = nowMillis;
        this.newId = newId;
    }

    FlushResult flush() throws Exception {
        return flushInternal(Long.MAX_VALUE, false, false);
    }

    FlushResult flushInBackground() throws Exception {
        return flushInternal(Long.MAX_VALUE, true, false);
    }

    void cancelBackgroundFlush() {
        backgroundCancelled = true;
    }

    void stop() {
        stopped = true;
    }

    FlushResult flush(long timeoutMs) throws Exception {
        // A negative timeout is rejected here because deadlineNanos would otherwise treat it as no
        // deadline. A zero budget fails at once, without claiming or joining an operation.
        if (timeoutMs < 0) throw new IllegalArgumentException("timeoutMs must be non-negative");
        if (timeoutMs == 0) throw new TimeoutException("flush timeout exceeded");
        return flushInternal(FlushCoordinator.deadlineNanos(timeoutMs), false, true);
    }

    FlushResult flushForClose(long timeoutMs) throws Exception {
        // No argument checks here, so a negative timeout becomes an unbounded wait. This drain
        // runs on the caller's thread, not on the worker pool.
        return flushInternal(FlushCoordinator.deadlineNanos(timeoutMs), false, false);
    }

    private FlushResult flushInternal(long deadlineNanos, boolean background, boolean timed) throws Exception {
        // Checked before claiming, so a stopped controller never creates or joins an operation.
        if (stopped) throw new InterruptedException("SDK stopped");
        FlushOperation operation;
        boolean owner = false;
        synchronized (lock) {
            operation = inFlight;
            if (operation == null) {
                operation = new FlushOperation();
                inFlight = operation;
                owner = true;
            }
        }
        // A joiner waits until its own deadline, not the owner's. If that wait times out, only the
        // joiner gets the exception; the shared drain keeps running.
        if (!owner) return operation.await(deadlineNanos);
        // An untimed drain runs on the caller's thread, so the caller's interrupt flag reaches the
        // drain's cancellation check.
        if (!timed) return runDrain(operation, deadlineNanos, background);
        FlushOperation started = operation;
        try {
            // Errors are ignored here because runDrain has already stored them in the operation
            // through finish. The waiting caller rethrows them from await.
            TIMED_FLUSH_WORKERS.execute(() -> {
                try {
                    runDrain(started, deadlineNanos, false);
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException exception) {
            // A rejected task must still complete and clear the operation. Otherwise inFlight
            // would stay set, and every later flush would join an operation that never ends.
            IllegalStateException error = new IllegalStateException("timed flush workers are busy");
            finish(started, null, error);
            throw error;
        } catch (RuntimeException | Error error) {
            finish(started, null, new IllegalStateException("timed flush worker could not start"));
            throw error;
        }
        try {
            return started.await(deadlineNanos);
        } catch (TimeoutException | InterruptedException exception) {
            // The worker keeps running. Setting this flag makes the drain's next cancellation
            // check throw, so the drain stops and finishes the operation for any remaining
            // joiners.
            started.cancelled = true;
            throw exception;
        }
    }

    private FlushResult runDrain(FlushOperation operation, long deadlineNanos, boolean background) throws Exception {
        FlushResult result = null;
        Exception error = null;
        try {
            // The cancel predicate combines stop, this operation's own flag and, only for
            // background drains, the background-cancel flag.
            result = FlushCoordinator.drainUntil(batchSize, transport, queue, retryPolicy, deadlineNanos, nowMillis, newId,
                    diagnosticsLedger::record, diagnosticsLedger::recordDeliveryFailure,
                    () -> stopped || operation.cancelled || (background && backgroundCancelled)).toFlushResult();
            // This second ledger entry carries only unresolved and retried counts. Accepted and
            // rejected stay zero because drainUntil already reported them per batch through
            // onResult, and recording the full result would count them twice.
            FlushResult delta = new FlushResult(0, 0, result.getUnresolved(), result.getRetried());
            diagnosticsLedger.record(delta);
            return result;
        } catch (Exception exception) {
            error = exception;
            throw exception;
        } catch (Error exception) {
            // Waiters receive an Exception in place of the Error, while the original Error still
            // propagates on this thread.
            error = new IllegalStateException("flush terminated unexpectedly");
            throw exception;
        } finally {
            finish(operation, result, error);
        }
    }

    /**
     * Completion and clearing happen together under the lock. Any caller that read this operation
     * from inFlight is released by the latch, and the next claim sees null and starts a new drain.
     */
    private void finish(FlushOperation operation, FlushResult result, Exception error) {
        synchronized (lock) {
            operation.complete(result, error);
            inFlight = null;
        }
    }

    private static final class FlushOperation {
        /**
         * result and error are written before countDown. The latch guarantees those writes are
         * visible to threads returning from await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private FlushResult result;
        private Exception error;
        /**
         * Volatile because the waiting caller sets it while the worker thread reads it.
         */
        private volatile boolean cancelled;

        private FlushResult await(long deadlineNanos) throws Exception {
            if (deadlineNanos == Long.MAX_VALUE) {
                done.await();
            } else if (!done.await(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS)) {
                throw new TimeoutException("flush timeout exceeded");
            }
            if (error != null) throw error;
            return result;
        }

        private void complete(FlushResult result, Exception error) {
            this.result = result;
            this.error = error;
            done.countDown();
        }
    }
}
