/*
 * Reports a collector exchange that broke the protocol: a request body that cannot be encoded, a
 * refused redirect, or a response that is malformed, too large or does not acknowledge the batch.
 */
package com.meltatix.server.exception;

public final class ProtocolException extends MeltaTixServerException {
  public ProtocolException(String message) {
    super(message);
  }
  public ProtocolException(String message, Throwable cause) {
    super(message, cause);
  }
}
