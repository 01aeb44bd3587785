package com.meltatix.server.relay;

import com.meltatix.server.consumer.DirectConsumer;
import com.meltatix.server.consumer.DirectOutcome;
import com.meltatix.server.consumer.DirectResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drains a transactional outbox through a direct consumer.
 *
 * <p>The batch id sent with each record is derived from the destination, record
 * identifier and event identity rather than the lease token, so a repeated claim
 * of the same record reuses the same batch id.
 */
public final class OutboxRelay {
  private final TransactionalOutboxStore store;
  private final DirectConsumer consumer;
  private final String destination;
  private final long leaseRenewalIntervalMs;
  private boolean active;

  public OutboxRelay(
      TransactionalOutboxStore store,
      DirectConsumer consumer,
      String destination) {
    this(store, consumer, destination, 0);
  }

  public OutboxRelay(
      TransactionalOutboxStore store,
      DirectConsumer consumer,
      String destination,
      long leaseRenewalIntervalMs) {
    if (store == null || consumer == null || destination == null || destination.isEmpty()) {
      throw new IllegalArgumentException("outbox relay store, consumer and destination are required");
    }
    if (leaseRenewalIntervalMs < 0L || leaseRenewalIntervalMs > 60_000L) {
      throw new IllegalArgumentException("lease renewal interval must be between 0 and 60000 ms");
    }
    if (leaseRenewalIntervalMs > 0L && !(store instanceof RenewableTransactionalOutboxStore)) {
      throw new IllegalArgumentException("lease renewal requires a renewable host store");
    }
    this.store = store;
    this.consumer = consumer;
    this.destination = destination;
    this.leaseRenewalIntervalMs = leaseRenewalIntervalMs;
  }

  public OutboxRelayResult runOnce(int limit) throws Exception {
    if (limit < 1 || limit > 1000) {
      throw new IllegalArgumentException("outbox relay limit must be between 1 and 1000");
    }
    synchronized (this) {
      if (active) {
        throw new IllegalStateException("outbox relay is already running");
      }
      active = true;
    }
    int claimed = 0;
    int accepted = 0;
    int rejected = 0;
    int unresolved = 0;
    try {
      while (claimed < limit) {
        ClaimedOutboxRecord record = store.claimOne();
        if (record == null) {
          break;
        }
        if (!destination.equals(record.getDestination())) {
          throw new IllegalStateException("claimed outbox destination does not match this relay");
        }
        claimed += 1;
        try {
          DirectResult result = sendWithLeaseGuard(record);
          if (result.getOutcome() == DirectOutcome.ACCEPTED) {
            markAccepted(record);
            accepted += 1;
          } else if (result.getOutcome() == DirectOutcome.REJECTED) {
            markRejected(record, "collector-rejected");
            rejected += 1;
          } else {
            release(record, "collector-unresolved");
            unresolved += 1;
          }
        } catch (OutboxRelayCommitUnknownException error) {
          throw error;
        } catch (Exception ignored) {
          release(record, "delivery-failed");
          unresolved += 1;
        }
      }
      return new OutboxRelayResult(claimed, accepted, rejected, unresolved);
    } finally {
      synchronized (this) {
        active = false;
      }
    }
  }

  private DirectResult sendWithLeaseGuard(ClaimedOutboxRecord record) throws Exception {
    if (leaseRenewalIntervalMs == 0L) {
      return consumer.accept(record.getEvent(), stableBatchId(record));
    }
    RenewableTransactionalOutboxStore renewable = (RenewableTransactionalOutboxStore) store;
    final AtomicReference<Exception> renewalFailure = new AtomicReference<Exception>();
    ScheduledExecutorService renewalExecutor = Executors.newSingleThreadScheduledExecutor(
        runnable -> {
          Thread thread = new Thread(runnable, "track-business-outbox-lease-renewal");
          thread.setDaemon(true);
          return thread;
        });
    ScheduledFuture<?> renewal = renewalExecutor.scheduleWithFixedDelay(
        () -> {
          try {
            if (!renewable.renewLease(record.getRecordId(), record.getLeaseToken())) {
              throw new IllegalStateException("outbox lease renewal did not match the lease");
            }
          } catch (Exception renewalError) {
            renewalFailure.compareAndSet(null, renewalError);
            throw new IllegalStateException("outbox lease renewal failed");
          }
        },
        leaseRenewalIntervalMs,
        leaseRenewalIntervalMs,
        TimeUnit.MILLISECONDS);
    try {
      DirectResult result = consumer.accept(record.getEvent(), stableBatchId(record));
      renewal.cancel(false);
      renewalExecutor.shutdown();
      boolean renewalStopped;
      try {
        renewalStopped = renewalExecutor.awaitTermination(5L, TimeUnit.SECONDS);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        renewalStopped = false;
      }
      if (!renewalStopped) {
        renewalExecutor.shutdownNow();
      }
      if (!renewalStopped || renewalFailure.get() != null) {
        Exception renewalError = renewalFailure.get();
        throw new OutboxRelayCommitUnknownException(
            record.getRecordId(),
            renewalError != null
                ? renewalError
                : new IllegalStateException("lease renewal did not stop before terminal transition"));
      }
      return result;
    } catch (OutboxRelayCommitUnknownException commitUnknown) {
      throw commitUnknown;
    } catch (Throwable deliveryError) {
      renewal.cancel(false);
      renewalExecutor.shutdown();
      boolean renewalStopped;
      try {
        renewalStopped = renewalExecutor.awaitTermination(5L, TimeUnit.SECONDS);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        renewalStopped = false;
      }
      if (!renewalStopped) {
        renewalExecutor.shutdownNow();
      }
      if (renewalStopped && renewalFailure.get() == null) {
        throw deliveryError;
      }
      Exception renewalError = renewalFailure.get();
      throw new OutboxRelayCommitUnknownException(
          record.getRecordId(),
          renewalError != null
              ? renewalError
              : new IllegalStateException("lease renewal did not stop before terminal transition"));
    }
  }

  private void markAccepted(final ClaimedOutboxRecord record) throws Exception {
    transition(record, new Transition() {
      @Override public boolean run() throws Exception {
        return store.markAccepted(record.getRecordId(), record.getLeaseToken());
      }
    });
  }

  private void markRejected(final ClaimedOutboxRecord record, final String code) throws Exception {
    transition(record, new Transition() {
      @Override public boolean run() throws Exception {
        return store.markRejected(record.getRecordId(), record.getLeaseToken(), code);
      }
    });
  }

  private void release(final ClaimedOutboxRecord record, final String code) throws Exception {
    transition(record, new Transition() {
      @Override public boolean run() throws Exception {
        return store.release(record.getRecordId(), record.getLeaseToken(), code);
      }
    });
  }

  private void transition(ClaimedOutboxRecord record, Transition transition) throws Exception {
    try {
      if (!transition.run()) {
        throw new IllegalStateException("outbox transition did not match the lease");
      }
    } catch (Exception transitionError) {
      throw new OutboxRelayCommitUnknownException(record.getRecordId(), transitionError);
    }
  }

  private static String stableBatchId(ClaimedOutboxRecord record) throws Exception {
    String source = record.getDestination() + "\u0000"
        + record.getRecordId() + "\u0000"
        + record.getEvent().getEventId();
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
    StringBuilder builder = new StringBuilder("relay_");
    for (byte value : digest) {
      builder.append(String.format("%02x", value & 0xff));
    }
    return builder.toString();
  }

  private interface Transition {
    boolean run() throws Exception;
  }
}
