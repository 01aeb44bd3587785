/*
 * Holds one outbox record a store has handed out under a lease, rejecting at construction an empty
 * id, token or destination, a negative creation time, an attempt below 1, or an event without an
 * event id. OutboxRelay relies on these checks: it compares the destination with its own, builds
 * the batch id from destination, record id and event id, and passes the lease token back on every
 * transition.
 */
package com.meltatix.server.relay;

import com.meltatix.server.model.ServerEvent;

/** One claimed outbox record and its event. */
public final class ClaimedOutboxRecord {
  private final String recordId;
  private final String destination;
  private final long createdAt;
  private final String leaseToken;
  private final int attempt;
  private final ServerEvent event;

  public ClaimedOutboxRecord(
      String recordId,
      String destination,
      long createdAt,
      String leaseToken,
      int attempt,
      ServerEvent event) {
    if (recordId == null || recordId.isEmpty()
        || leaseToken == null || leaseToken.isEmpty()
        || destination == null || destination.isEmpty()
        || createdAt < 0
        || attempt < 1
        || event == null
        || event.getEventId() == null
        || event.getEventId().isEmpty()) {
      throw new IllegalArgumentException("claimed outbox record is invalid");
    }
    this.recordId = recordId;
    this.destination = destination;
    this.createdAt = createdAt;
    this.leaseToken = leaseToken;
    this.attempt = attempt;
    this.event = event;
  }

  public String getRecordId() { return recordId; }
  public String getDestination() { return destination; }
  public long getCreatedAt() { return createdAt; }
  public String getLeaseToken() { return leaseToken; }
  public int getAttempt() { return attempt; }
  public ServerEvent getEvent() { return event; }
}
