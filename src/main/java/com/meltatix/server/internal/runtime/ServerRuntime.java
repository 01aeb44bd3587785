/*
 * Coordinates a server-side event tracking client. Requests pass through an AdmissionController
 * into a shared EventQueue, and a FlushController drains that queue to a BatchTransport in three
 * ways: on demand, on a fixed-delay background schedule, or when admission asks for an early
 * flush. The monitor `lock` is shared with the admission controller, so queue reads and lifecycle
 * changes see a consistent state, while `closeLock` serialises concurrent close calls. Closing
 * marks the lifecycle closed, stops background scheduling, then runs a final flush whose result
 * reports how many events the queue still holds. `stop` halts everything without flushing, and any
 * later close throws.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.model.DiagnosticsSnapshot;
import com.meltatix.server.model.FlushResult;
import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.model.ServerIdentity;
import com.meltatix.server.model.TrackRequest;
import com.meltatix.server.model.TrackResult;
import com.meltatix.server.store.EventStore;
import com.meltatix.server.transport.BatchTransport;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class ServerRuntime {
    /**
     * Monitor handed to the AdmissionController as well. Holding it keeps queue size reads,
     * diagnostics snapshots and the closed check in `close` consistent with concurrent admissions.
     */
    private final Object lock = new Object();
    /**
     * Kept separate from `lock` so one close can wait for another close, including its flush,
     * without blocking work that only needs `lock`.
     */
    private final ReentrantLock closeLock = new ReentrantLock();
    private final LifecycleState lifecycle = new LifecycleState();
    private final DiagnosticsLedger diagnosticsLedger = new DiagnosticsLedger();
    private final EventQueue queue;
    private final FlushController flushController;
    private final RetryPolicy retryPolicy;
    private final AdmissionController admissionController;
    private final SuperProperties superProperties = new SuperProperties();
    private final ScheduledExecutorService autoFlushExecutor;
    /**
     * Allows at most one requested flush to be pending on the executor at a time. It is reset when
     * that task finishes or is rejected.
     */
    private final AtomicBoolean flushRequested = new AtomicBoolean(false);

    private ServerRuntime(
            ClientConfiguration configuration,
            Function<TrackRequest, ServerEvent> eventFactory
    ) {
        // The simplest create ends here: the configured flush interval plus empty dynamic property
        // and context suppliers.
        this(configuration, eventFactory, configuration.flushIntervalMs,
                Collections::<String, Object>emptyMap, Collections::<String, Object>emptyMap);
    }

    private ServerRuntime(
            ClientConfiguration configuration,
            Function<TrackRequest, ServerEvent> eventFactory,
            long flushIntervalMs,
            Supplier<Map<String, Object>> dynamicProperties,
            Supplier<Map<String, Object>> dynamicContext
    ) {
        this.queue = configuration.queue;
        this.retryPolicy = configuration.retryPolicy;
        this.flushController = new FlushController(
                configuration.batchSize,
                configuration.transport,
                configuration.queue,
                configuration.retryPolicy,
                diagnosticsLedger,
                configuration.nowMillis,
                configuration.newId
        );
        // A non-positive interval leaves no executor at all, so neither scheduled nor requested
        // background flushes happen; requestAutoFlush returns at once when the executor is null.
        if (flushIntervalMs > 0) {
            autoFlushExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "track-business-server-flush");
                // A daemon thread does not keep the JVM alive if the runtime is never closed.
                thread.setDaemon(true);
                return thread;
            });
            // Uses fixed delay, not fixed rate, so the next run starts flushIntervalMs after the
            // previous one ends and a slow flush never queues up back-to-back runs.
            autoFlushExecutor.scheduleWithFixedDelay(this::runAutoFlush, flushIntervalMs, flushIntervalMs, TimeUnit.MILLISECONDS);
        } else {
            autoFlushExecutor = null;
        }
        // Receives the same lock and queue used here, plus requestAutoFlush as the callback it may
        // invoke to ask for an early flush.
        this.admissionController = new AdmissionController(
                lock,
                queue,
                lifecycle,
                eventFactory,
                superProperties,
                new DynamicProperties(dynamicProperties),
                new DynamicContext(dynamicContext),
                configuration.presetContext,
                configuration.batchSize,
                configuration.sdkVersion,
                this::requestAutoFlush
        );
    }

    public static ServerRuntime create(
            String sdkVersion,
            int queueCapacity,
            int batchSize,
            BatchTransport transport,
            int maxAttempts,
            long retryDelayMs,
            long maxRetryDelayMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Function<TrackRequest, ServerEvent> eventFactory
    ) {
        // Only the event factory is checked by this method; the other arguments are passed on as
        // given.
        if (eventFactory == null) {
            throw new IllegalArgumentException("snapshot factory is required");
        }
        return new ServerRuntime(
                ClientConfiguration.create(
                        sdkVersion,
                        queueCapacity,
                        batchSize,
                        transport,
                        maxAttempts,
                        retryDelayMs,
                        maxRetryDelayMs,
                        nowMillis,
                        newId
                ),
                eventFactory
        );
    }

    public static ServerRuntime create(
            String sdkVersion,
            int queueCapacity,
            int batchSize,
            BatchTransport transport,
            int maxAttempts,
            long retryDelayMs,
            long maxRetryDelayMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Function<TrackRequest, ServerEvent> eventFactory,
            EventStore store
    ) {
        // Each overload in this chain fills one more argument with a default and delegates to the
        // next. The defaults are ClientDefaults.FLUSH_INTERVAL_MS for flushIntervalMs, an empty
        // preset context, and empty dynamic property and context suppliers. The chain ends in the
        // full form below.
        return create(
                sdkVersion,
                queueCapacity,
                batchSize,
                transport,
                maxAttempts,
                retryDelayMs,
                maxRetryDelayMs,
                nowMillis,
                newId,
                eventFactory,
                store,
                ClientDefaults.FLUSH_INTERVAL_MS
        );
    }

    public static ServerRuntime create(
            String sdkVersion,
            int queueCapacity,
            int batchSize,
            BatchTransport transport,
            int maxAttempts,
            long retryDelayMs,
            long maxRetryDelayMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Function<TrackRequest, ServerEvent> eventFactory,
            EventStore store,
            long flushIntervalMs
    ) {
        return create(
                sdkVersion,
                queueCapacity,
                batchSize,
                transport,
                maxAttempts,
                retryDelayMs,
                maxRetryDelayMs,
                nowMillis,
                newId,
                eventFactory,
                store,
                flushIntervalMs,
                Collections.<String, String>emptyMap()
        );
    }

    public static ServerRuntime create(
            String sdkVersion,
            int queueCapacity,
            int batchSize,
            BatchTransport transport,
            int maxAttempts,
            long retryDelayMs,
            long maxRetryDelayMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Function<TrackRequest, ServerEvent> eventFactory,
            EventStore store,
            long flushIntervalMs,
            Map<String, String> presetContext
    ) {
        return create(
                sdkVersion,
                queueCapacity,
                batchSize,
                transport,
                maxAttempts,
                retryDelayMs,
                maxRetryDelayMs,
                nowMillis,
                newId,
                eventFactory,
                store,
                flushIntervalMs,
                presetContext,
                Collections::<String, Object>emptyMap
        );
    }

    public static ServerRuntime create(
            String sdkVersion,
            int queueCapacity,
            int batchSize,
            BatchTransport transport,
            int maxAttempts,
            long retryDelayMs,
            long maxRetryDelayMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Function<TrackRequest, ServerEvent> eventFactory,
            EventStore store,
            long flushIntervalMs,
            Map<String, String> presetContext,
            Supplier<Map<String, Object>> dynamicProperties
    ) {
        return create(
                sdkVersion,
                queueCapacity,
                batchSize,
                transport,
                maxAttempts,
                retryDelayMs,
                maxRetryDelayMs,
                nowMillis,
                newId,
                eventFactory,
                store,
                flushIntervalMs,
                presetContext,
                dynamicProperties,
                Collections::<String, Object>emptyMap
        );
    }

    public static ServerRuntime create(
            String sdkVersion,
            int queueCapacity,
            int batchSize,
            BatchTransport transport,
            int maxAttempts,
            long retryDelayMs,
            long maxRetryDelayMs,
            LongSupplier nowMillis,
            Function<String, String> newId,
            Function<TrackRequest, ServerEvent> eventFactory,
            EventStore store,
            long flushIntervalMs,
            Map<String, String> presetContext,
            Supplier<Map<String, Object>> dynamicProperties,
            Supplier<Map<String, Object>> dynamicContext
    ) {
        // Unlike the store-less create, this form also requires a store.
        if (eventFactory == null || store == null) {
            throw new IllegalArgumentException("runtime dependencies are required");
        }
        return new ServerRuntime(
                ClientConfiguration.create(
                        sdkVersion,
                        queueCapacity,
                        batchSize,
                        transport,
                        maxAttempts,
                        retryDelayMs,
                        maxRetryDelayMs,
                        nowMillis,
                        newId,
                        store,
                        flushIntervalMs,
                        presetContext
                ),
                eventFactory,
                flushIntervalMs,
                dynamicProperties,
                dynamicContext
        );
    }

    /**
     * Convenience form: it builds the request through the builder and reports only acceptance,
     * dropping the reason.
     */
    public boolean track(String eventName, ServerIdentity identity, Map<String, Object> properties, Map<String, Object> context) {
        return track(TrackRequest.builder(eventName, identity).properties(properties).context(context).build());
    }

    public boolean track(TrackRequest request) {
        return trackDetailed(request).isAccepted();
    }

    /**
     * Precheck that builds and enqueues nothing. It rejects a null identity, a name that is empty,
     * longer than 128 characters or starts with `$`, and a closed runtime. For example, "$signup"
     * or a 129-character name returns false.
     */
    public boolean canBuildTrackRequest(String eventName, ServerIdentity identity) {
        if (identity == null || eventName == null || eventName.isEmpty() || eventName.length() > 128
                || eventName.startsWith("$") || lifecycle.isClosed()) {
            return false;
        }
        // A non-null result from fullDefaultStore is treated as a full queue. Only this case is
        // counted in diagnostics; invalid names and a closed runtime are not.
        boolean queueFull = queue.fullDefaultStore(null) != null;
        if (queueFull) {
            diagnosticsLedger.recordQueueFull();
            return false;
        }
        return true;
    }

    public TrackResult trackDetailed(TrackRequest request) {
        TrackResult result = admissionController.trackDetailed(request);
        // Queue-full rejections are detected by the reason string. Together with
        // canBuildTrackRequest, this feeds the ledger's queueFullEvents count.
        if ("queue_full".equals(result.getReason())) {
            diagnosticsLedger.recordQueueFull();
        }
        return result;
    }

    public void registerSuperProperties(Map<String, Object> properties) {
        superProperties.register(properties);
    }

    public void unregisterSuperProperty(String key) {
        superProperties.unregister(key);
    }

    public void clearSuperProperties() {
        superProperties.clear();
    }

    public Map<String, Object> getSuperProperties() {
        return superProperties.snapshot();
    }

    /**
     * Reads under the same lock the admission controller was given, so the size is not taken in
     * the middle of a locked update.
     */
    public int queueSize() {
        synchronized (lock) {
            return queue.size();
        }
    }

    public DiagnosticsSnapshot diagnostics() {
        // The ledger and all queue counters are read during one hold of `lock`, so the fields of a
        // single snapshot belong together.
        synchronized (lock) {
            DiagnosticsLedger.Snapshot ledgerSnapshot = diagnosticsLedger.snapshot();
            return new DiagnosticsSnapshot(
                    lifecycle.diagnosticsState(),
                    queue.size(),
                    queue.queuedSize(),
                    queue.inFlightSize(),
                    queue.capacity(),
                    ledgerSnapshot.acceptedEvents,
                    ledgerSnapshot.rejectedEvents,
                    ledgerSnapshot.retriedEvents,
                    ledgerSnapshot.queueFullEvents,
                    ledgerSnapshot.lastDeliveryFailure
            );
        }
    }

    public FlushResult flush() throws Exception {
        return flushController.flush();
    }

    public FlushResult flush(long timeoutMs) throws Exception {
        return flushController.flush(timeoutMs);
    }

    /**
     * Halts the flush controller before marking the lifecycle stopped, then cancels background
     * work. No final flush is attempted, and every later close throws InterruptedException.
     */
    public void stop() {
        flushController.stop();
        lifecycle.stop();
        cancelAutoFlush();
    }

    public FlushResult close() throws Exception {
        // Checked before taking closeLock, so a stopped runtime fails fast instead of queueing
        // behind another close.
        if (lifecycle.isStopped()) {
            throw new InterruptedException("SDK stopped");
        }
        closeLock.lock();
        try {
            // The closed check and the transition happen together under `lock`. A second close
            // returns zero counts with the current queue size.
            synchronized (lock) {
                if (lifecycle.isClosed()) {
                    return terminalCloseResult();
                }
                lifecycle.close();
            }
            // Uses shutdown, not shutdownNow: an auto flush already running may finish, but no new
            // scheduled or requested runs start, leaving the queue to the final flush below.
            stopAutoFlush();
            // After the flush, the unresolved count in the result is replaced by queue.size(),
            // meaning whatever the queue still holds.
            return withUnresolvedCount(flush());
        } finally {
            closeLock.unlock();
        }
    }

    public FlushResult close(long timeoutMs) throws Exception {
        if (lifecycle.isStopped()) {
            throw new InterruptedException("SDK stopped");
        }
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be non-negative");
        }
        // The timeout budget is measured from this point, so time spent waiting for closeLock is
        // taken from the flush. For example, timeoutMs 500 with 200 ms spent waiting for the lock
        // leaves about 300 ms.
        long start = System.nanoTime();
        if (!closeLock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("close timeout exceeded while waiting for another close");
        }
        try {
            // Rechecked after acquiring closeLock because stop may have run while this call
            // waited.
            if (lifecycle.isStopped()) {
                throw new InterruptedException("SDK stopped");
            }
            // An already closed runtime yields zero accepted, rejected and retried counts, with
            // the unresolved count taken from queue.lastObservedSize().
            if (lifecycle.isClosed()) {
                return new FlushResult(0, 0, queue.lastObservedSize(), 0);
            }
            lifecycle.close();
            stopAutoFlush();
            // If the lock wait used the whole budget, background flushing is cancelled outright
            // rather than left to finish, and the close fails. The lifecycle stays closed.
            if (remainingCloseNanos(start, timeoutMs) <= 0) {
                cancelAutoFlush();
                throw new TimeoutException("close timeout exceeded");
            }
            // The flush runs on its own thread so the caller can abandon it at the deadline and
            // interrupt it through cancel(true).
            FutureTask<FlushResult> task = new FutureTask<>(() -> {
                // Entering `lock` makes the task wait for any current holder, then it bails out if
                // it was already cancelled and interrupted meanwhile.
                synchronized (lock) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("close interrupted");
                    }
                }
                long remaining = remainingCloseNanos(start, timeoutMs);
                if (remaining <= 0) {
                    throw new TimeoutException("close timeout exceeded");
                }
                // The remaining budget is converted to milliseconds with a floor of 1, so a
                // sub-millisecond remainder is not truncated to 0. For example, 400,000 ns
                // converts to 0 ms and is raised to 1.
                return withUnresolvedCount(flushController.flushForClose(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining))));
            });
            Thread thread = new Thread(task, "track-business-server-close");
            thread.setDaemon(true);
            thread.start();
            try {
                // Waits only for what remains of the budget; a non-positive remainder makes get
                // time out unless the task is already done.
                return task.get(remainingCloseNanos(start, timeoutMs), TimeUnit.NANOSECONDS);
            } catch (TimeoutException exception) {
                // On timeout the flush thread is interrupted and all background flushing is
                // cancelled, while the runtime stays closed.
                task.cancel(true);
                cancelAutoFlush();
                throw exception;
            } catch (InterruptedException exception) {
                task.cancel(true);
                cancelAutoFlush();
                // Restores the caller's interrupt flag, which was cleared when get threw.
                Thread.currentThread().interrupt();
                throw exception;
            } catch (ExecutionException exception) {
                // Unwraps the task's failure so callers see the same exception types as from
                // flush. A timeout inside the task also cancels background flushing, and a
                // non-Exception cause stays wrapped in ExecutionException.
                Throwable cause = exception.getCause();
                if (cause instanceof TimeoutException) {
                    cancelAutoFlush();
                }
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw exception;
            }
        } finally {
            closeLock.unlock();
        }
    }

    private static long remainingCloseNanos(long startNanos, long timeoutMs) {
        // Returns the budget left in nanoseconds, which is negative once the elapsed time exceeds
        // timeoutMs. For example, timeoutMs 100 after 30 ms elapsed gives 70,000,000.
        return TimeUnit.MILLISECONDS.toNanos(timeoutMs) - (System.nanoTime() - startNanos);
    }

    private FlushResult terminalCloseResult() {
        return new FlushResult(0, 0, queue.size(), 0);
    }

    private FlushResult withUnresolvedCount(FlushResult result) {
        return new FlushResult(result.getAccepted(), result.getRejected(), queue.size(), result.getRetried());
    }

    private void stopAutoFlush() {
        if (autoFlushExecutor != null) {
            autoFlushExecutor.shutdown();
        }
    }

    /**
     * Stronger than stopAutoFlush: it also cancels the controller's background flush and
     * interrupts a running executor task.
     */
    private void cancelAutoFlush() {
        flushController.cancelBackgroundFlush();
        if (autoFlushExecutor != null) {
            autoFlushExecutor.shutdownNow();
        }
    }

    private void requestAutoFlush() {
        // compareAndSet lets only the first of several concurrent requests schedule a run; the
        // others return while that run is pending.
        if (autoFlushExecutor == null || !flushRequested.compareAndSet(false, true)) {
            return;
        }
        try {
            autoFlushExecutor.execute(() -> {
                try {
                    runAutoFlush();
                } finally {
                    flushRequested.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            flushRequested.set(false);
        }
    }

    private void runAutoFlush() {
        // Skips work once the executor is shut down, or when the retry policy does not allow a
        // background flush right now.
        if (autoFlushExecutor.isShutdown() || !retryPolicy.mayFlushInBackground()) {
            return;
        }
        try {
            flushController.flushInBackground();
            // Both success, reported as null, and failure go to the retry policy. Exceptions never
            // escape, since an exception thrown from a scheduleWithFixedDelay task would suppress
            // all later runs.
            retryPolicy.recordBackgroundResult(null);
        } catch (Exception exception) {
            retryPolicy.recordBackgroundResult(exception);
        }
    }

}
