/*
 * Unchecked base exception for the server code, carrying a message and an optional cause.
 */
package com.meltatix.server.exception;

public class MeltaTixServerException extends RuntimeException {
  public MeltaTixServerException(String message) {
    super(message);
  }
  public MeltaTixServerException(String message, Throwable cause) {
    super(message, cause);
  }
}
