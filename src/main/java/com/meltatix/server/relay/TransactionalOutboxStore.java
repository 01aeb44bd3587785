/*
 * Supplies claimed records to OutboxRelay, where a null from claimOne ends a run and a false
 * transition result is treated as a lost lease and reported as commit-unknown.
 */
package com.meltatix.server.relay;

/** Host-owned store from which the relay claims records and in which it records their outcome. */
public interface TransactionalOutboxStore {
  ClaimedOutboxRecord claimOne() throws Exception;
  boolean markAccepted(String recordId, String leaseToken) throws Exception;
  boolean markRejected(String recordId, String leaseToken, String errorCode) throws Exception;
  boolean release(String recordId, String leaseToken, String errorCode) throws Exception;
}
