/*
 * Stands in for an embedding service's transactional outbox, holding everything in memory. The add
 * method queues records that claimOne later hands out in FIFO order, null once empty. The three
 * settle methods write an outcome string per record id to outcomes, and leaseHeld decides what
 * renewLease answers.
 */
package com.meltatix.server;

import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.relay.ClaimedOutboxRecord;
import com.meltatix.server.relay.RenewableTransactionalOutboxStore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/** The embedding service's outbox store, as a test holds it: records in memory, outcomes by id. */
final class Outbox implements RenewableTransactionalOutboxStore {
  final Deque<ClaimedOutboxRecord> ready = new ArrayDeque<>();
  /**
   * Insertion-ordered, so assertions see settle order; settling the same id again overwrites the
   * earlier outcome.
   */
  final Map<String, String> outcomes = new LinkedHashMap<>();
  /**
   * Volatile, so a flip made by the test thread is seen by renewLease on any thread.
   */
  volatile boolean leaseHeld = true;

  Outbox add(String recordId, String destination, ServerEvent event) {
    // The lease token is "lease-" plus the record id, which settle later compares against.
    ready.add(new ClaimedOutboxRecord(recordId, destination, 1L, "lease-" + recordId, 1, event));
    return this;
  }

  @Override public ClaimedOutboxRecord claimOne() { return ready.poll(); }
  @Override public boolean markAccepted(String recordId, String leaseToken) { return settle(recordId, leaseToken, "accepted"); }
  @Override public boolean markRejected(String recordId, String leaseToken, String code) { return settle(recordId, leaseToken, "rejected " + code); }
  @Override public boolean release(String recordId, String leaseToken, String code) { return settle(recordId, leaseToken, "released " + code); }
  @Override public boolean renewLease(String recordId, String leaseToken) { return leaseHeld; }

  /**
   * Records the outcome even when the token is wrong; the return value only reports the match.
   * Settling r1 with "lease-r1" returns true, and with any other token it records the outcome but
   * returns false.
   */
  private boolean settle(String recordId, String leaseToken, String outcome) {
    outcomes.put(recordId, outcome);
    return leaseToken.equals("lease-" + recordId);
  }
}
