/*
 * Thrown by OutboxRelay when a store transition returns false or throws, or when lease renewal
 * fails or does not stop, ending the run without a result.
 */
package com.meltatix.server.relay;

/** A lease transition failed and it is unknown whether it was committed. */
public final class OutboxRelayCommitUnknownException extends Exception {
  private final String recordId;

  OutboxRelayCommitUnknownException(String recordId, Exception cause) {
    super("transactional outbox transition is commit-unknown", cause);
    this.recordId = recordId;
  }

  public String getRecordId() { return recordId; }
}
