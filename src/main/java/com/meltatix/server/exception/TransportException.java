/*
 * Reports a failed transport exchange with an HTTP-style status and a retry delay in milliseconds.
 */
package com.meltatix.server.exception;

import com.meltatix.server.model.ErrorKind;

/** Exception carrying transport status details. */
public final class TransportException extends MeltaTixServerException {
  private final int status;
  private final long retryAfterMs;

  public TransportException(String message, int status) {
    // Without a retry hint the delay is -1.
    this(message, status, -1L);
  }

  public TransportException(String message, int status, long retryAfterMs) {
    super(message);
    this.status = status;
    this.retryAfterMs = retryAfterMs;
  }

  public TransportException(String message, Throwable cause) {
    super(message, cause);
    // When only a cause is known, both status and retry delay are -1, meaning no value.
    this.status = -1;
    this.retryAfterMs = -1;
  }

  public int getStatus() { return status; }

  public long getRetryAfterMs() { return retryAfterMs; }

  /**
   * The kind is always TRANSPORT, whatever the status.
   */
  public ErrorKind getKind() { return ErrorKind.TRANSPORT; }
}
