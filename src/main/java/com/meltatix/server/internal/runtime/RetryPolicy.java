/*
 * Sends a batch with bounded retries, computes backoff delays and keeps a separate cool-down for
 * background flushes. send tries up to maxAttempts times. It retries only negative transport
 * statuses, 408, 429, 5xx and non-transport exceptions. Between tries it sleeps, but never past
 * the deadline. The background cool-down doubles a ceiling on each failure and resets it on
 * success; mayFlushInBackground compares the current time against the resume time that
 * recordBackgroundResult sets.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.exception.TransportException;
import com.meltatix.server.model.Batch;
import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.transport.BatchTransport;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.LongUnaryOperator;

final class RetryPolicy {
    private final int maxAttempts;

    private final long retryDelayMs;

    private final long maxRetryDelayMs;

    private final LongUnaryOperator randomBounded;

    /**
     * Starts at 2,000 ms, doubles with each background failure up to 30,000 ms, and resets on
     * success.
     */
    private long backgroundCeilingMs = 2_000L;

    private long backgroundResumeNanos;

    private boolean backgroundCooling;

    RetryPolicy(int maxAttempts, long retryDelayMs, long maxRetryDelayMs) {
        this(maxAttempts, retryDelayMs, maxRetryDelayMs, bound -> ThreadLocalRandom.current().nextLong(bound));
    }

    boolean mayFlushInBackground() {
        // Subtracting rather than comparing keeps the check correct if System.nanoTime wraps
        // around.
        return !backgroundCooling || System.nanoTime() - backgroundResumeNanos >= 0L;
    }

    void recordBackgroundResult(Exception error) {
        if (error == null) {
            backgroundCeilingMs = 2_000L;
            backgroundCooling = false;
            return;
        }
        // Example: with a ceiling of 2,000, the delay is random in [1,000, 2,000), and the ceiling
        // then becomes 4,000. A Retry-After hint can lengthen the delay up to the smaller of
        // maxRetryDelayMs and 30 s; a negative hint leaves it unchanged.
        long halfCeiling = backgroundCeilingMs / 2L;
        long delay = halfCeiling + ThreadLocalRandom.current().nextLong(halfCeiling);
        if (error instanceof TransportException) {
            long hint = Math.min(((TransportException) error).getRetryAfterMs(), Math.min(maxRetryDelayMs, 30_000L));
            delay = Math.max(delay, hint);
        }
        backgroundResumeNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
        backgroundCeilingMs = Math.min(30_000L, backgroundCeilingMs * 2L);
        backgroundCooling = true;
    }

    RetryPolicy(int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongUnaryOperator randomBounded) {
        // The random source is checked before the numeric arguments.
        this.randomBounded = Objects.requireNonNull(randomBounded, "randomBounded");
        if (maxAttempts < 1 || retryDelayMs < 0 || maxRetryDelayMs < 0) {
            throw new IllegalArgumentException("invalid retry policy");
        }
        this.maxAttempts = maxAttempts;
        this.retryDelayMs = retryDelayMs;
        this.maxRetryDelayMs = maxRetryDelayMs;
    }

    BatchResponse send(BatchTransport transport, Batch batch) throws Exception {
        return send(transport, batch, Long.MAX_VALUE);
    }

    BatchResponse send(BatchTransport transport, Batch batch, long deadlineNanos) throws Exception {
        return send(transport, batch, deadlineNanos, () -> false);
    }

    BatchResponse send(BatchTransport transport, Batch batch, long deadlineNanos, BooleanSupplier cancelled) throws Exception {
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            ensureTimeRemaining(deadlineNanos);
            if (cancelled.getAsBoolean()) throw new InterruptedException("background flush was cancelled");
            try {
                return transport.send(batch);
            } catch (AssertionError ignored) {
                throw new IllegalStateException("batch transport assertion failed");
            } catch (Exception exception) {
                // Cancellation is checked again after a failure, so a cancelled drain never sleeps
                // into a backoff.
                if (cancelled.getAsBoolean()) throw new InterruptedException("background flush was cancelled");
                if (!retryable(exception) || attempt == maxAttempts) throw exception;
                try {
                    long retryAfter = exception instanceof TransportException
                            ? ((TransportException) exception).getRetryAfterMs()
                            : -1L;
                    long delay = delay(attempt, retryAfter);
                    long remaining = remainingMillis(deadlineNanos);
                    // If the backoff would overrun the deadline, the method sleeps out the
                    // remaining time and then times out instead of trying again. For example, 300
                    // ms left against a 1,000 ms delay sleeps 300 ms, then throws.
                    if (remaining < delay) {
                        if (remaining <= 0L) throw new TimeoutException("flush deadline exceeded");
                        Thread.sleep(remaining);
                        throw new TimeoutException("flush deadline exceeded");
                    }
                    Thread.sleep(delay);
                } catch (InterruptedException interruption) {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is
                    // restored for later isInterrupted checks.
                    Thread.currentThread().interrupt();
                    throw interruption;
                }
            }
        }
        throw new IllegalStateException("retry attempts exhausted");
    }

    private static void ensureTimeRemaining(long deadlineNanos) throws TimeoutException {
        if (deadlineNanos != Long.MAX_VALUE && remainingMillis(deadlineNanos) <= 0L) {
            throw new TimeoutException("flush deadline exceeded");
        }
    }

    private static long remainingMillis(long deadlineNanos) {
        if (deadlineNanos == Long.MAX_VALUE) return Long.MAX_VALUE;
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) return 0;
        long milliseconds = remaining / 1_000_000L;
        // A remainder under one millisecond rounds up to 1, so a live deadline never reads as 0.
        // For example, 400,000 ns left gives 1.
        return milliseconds == 0 ? 1 : milliseconds;
    }

    /**
     * A non-negative Retry-After wins, capped at maxRetryDelayMs. Otherwise the ceiling doubles
     * for each earlier attempt. Example with retryDelay 100 and max 1,000: attempt 1 gives 100,
     * attempt 4 gives 800, and attempt 5 jumps to 1,000, because 800 exceeds half the max. The
     * result comes from randomBounded applied to the ceiling.
     */
    long delay(int attempt, long retryAfter) {
        if (retryAfter >= 0) return Math.min(maxRetryDelayMs, retryAfter);
        // Returns early on zero, because the default ThreadLocalRandom bound must be positive.
        if (retryDelayMs == 0 || maxRetryDelayMs == 0) return 0;
        long ceiling = Math.min(retryDelayMs, maxRetryDelayMs);
        for (int index = 1; index < attempt && ceiling < maxRetryDelayMs; index += 1) {
            if (ceiling > maxRetryDelayMs / 2) {
                ceiling = maxRetryDelayMs;
                break;
            }
            ceiling *= 2;
        }
        return randomBounded.applyAsLong(ceiling);
    }

    private boolean retryable(Exception exception) {
        // Interrupts, timeouts and protocol errors are never retried.
        if (exception instanceof InterruptedException || exception instanceof TimeoutException) return false;
        if (exception instanceof ProtocolException) return false;
        if (!(exception instanceof TransportException)) return true;
        int status = ((TransportException) exception).getStatus();
        return status < 0 || status == 408 || status == 429 || status >= 500;
    }
}
