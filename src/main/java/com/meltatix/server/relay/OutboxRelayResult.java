/*
 * Reports the counts from one OutboxRelay.runOnce call; every claimed record either lands in
 * exactly one outcome or aborts the run, so a returned result always has claimed equal to accepted
 * plus rejected plus unresolved.
 */
package com.meltatix.server.relay;

/** Aggregate counts for one relay invocation. */
public final class OutboxRelayResult {
  private final int claimed;
  private final int accepted;
  private final int rejected;
  private final int unresolved;

  OutboxRelayResult(int claimed, int accepted, int rejected, int unresolved) {
    this.claimed = claimed;
    this.accepted = accepted;
    this.rejected = rejected;
    this.unresolved = unresolved;
  }

  public int getClaimed() { return claimed; }
  public int getAccepted() { return accepted; }
  public int getRejected() { return rejected; }
  public int getUnresolved() { return unresolved; }
}
