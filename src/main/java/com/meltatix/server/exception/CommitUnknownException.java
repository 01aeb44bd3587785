/*
 * Signals that an event store write may or may not have been committed; the message tells callers
 * to reopen before writing again.
 */
package com.meltatix.server.exception;

/** Thrown when the event store commit outcome could not be determined. */
public final class CommitUnknownException extends StorageException {
  public CommitUnknownException(Throwable cause) {
    super("event store commit outcome is unknown; reopen before further writes", cause);
  }

  public CommitUnknownException() {
    super("event store commit outcome is unknown; reopen before further writes");
  }
}
