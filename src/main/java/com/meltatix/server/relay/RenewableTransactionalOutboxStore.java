package com.meltatix.server.relay;

/** Transactional outbox store that can extend an active lease. */
public interface RenewableTransactionalOutboxStore extends TransactionalOutboxStore {
  /** @return {@code true} only if the token still owns an active lease */
  boolean renewLease(String recordId, String leaseToken) throws Exception;
}
