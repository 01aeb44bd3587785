/*
 * Rejects a decoded BatchResponse with ProtocolException unless it accepted the whole batch, so
 * partial acceptance counts as a protocol error.
 */
package com.meltatix.server.internal.codec;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.model.BatchResponse;

public final class AcknowledgementValidator {
  private AcknowledgementValidator() {}

  public static void validate(BatchResponse response) {
    if (!response.isAcceptedAll()) {
      throw new ProtocolException("Collector response must accept the whole batch");
    }
  }
}
