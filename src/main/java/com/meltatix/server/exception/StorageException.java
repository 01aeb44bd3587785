/*
 * Reports a failure of an event store: a refused append or lease operation, a corrupt or oversized
 * snapshot, or lost ownership of the store's path.
 */
package com.meltatix.server.exception;

public class StorageException extends MeltaTixServerException {
  public StorageException(String message) {
    super(message);
  }
  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
