/*
 * Turns a collector's JSON reply into a BatchResponse and accepts only replies that take the whole
 * batch. An envelope with numeric code 200 and data.status ACCEPTED yields a response with the
 * expected batch ID and no warnings. A raw object must instead carry a batchId equal to the
 * expected one and accepted set to all; its optional warnings list becomes BatchResult entries.
 * Every other failure, including malformed JSON or a top level that is not an object, surfaces as
 * ProtocolException.
 */
package com.meltatix.server.internal.codec;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.model.BatchResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Parses current collector envelopes and legacy raw batch acknowledgements. */
public final class BatchResponseCodec {
  private BatchResponseCodec() {}

  /** Decodes an ACK envelope or legacy raw acknowledgement into the internal result. */
  public static BatchResponse decode(String json, String expectedBatchId) {
    try {
      // A top-level array fails this cast with ClassCastException, and a literal null later fails
      // with NullPointerException; both are wrapped by the catch at the end.
      Map<String, Object> data = (Map<String, Object>) JsonDecoder.decode(json);
      if (isAcceptedEnvelope(data)) {
        // The envelope carries no batch ID, so the expected one is echoed back.
        return new BatchResponse(expectedBatchId, true, Collections.<BatchResponse.BatchResult>emptyList());
      }
      // An object with code or data that is not an accepted envelope is rejected rather than read
      // as the raw form; code 500 ends here.
      if (data.containsKey("code") || data.containsKey("data")) {
        throw new ProtocolException("Collector response contained an invalid ACK envelope");
      }
      if (!(data.get("batchId") instanceof String)) {
        throw new ProtocolException("Collector response contained an invalid batch ID");
      }
      String batchId = (String) data.get("batchId");
      if (!expectedBatchId.equals(batchId)) {
        throw new ProtocolException("batch response ID mismatch");
      }
      if (!"all".equals(data.get("accepted"))) {
        throw new ProtocolException("Collector response must accept the whole batch");
      }
      // Warnings are best effort: any RuntimeException while parsing them, including
      // ProtocolException from parseResults, leaves the list empty and the batch still counts as
      // accepted.
      List<BatchResponse.BatchResult> warnings = Collections.emptyList();
      try {
        if (data.get("warnings") instanceof List) warnings = parseResults(data.get("warnings"));
      } catch (RuntimeException ignored) {}
      return new BatchResponse(batchId, true, warnings);
    } catch (ProtocolException exception) {
      // Rethrown as is so its specific message is not replaced by the generic wrapper below.
      throw exception;
    } catch (RuntimeException exception) {
      throw new ProtocolException("invalid batch response", exception);
    }
  }

  private static boolean isAcceptedEnvelope(Map<?, ?> data) {
    // JsonDecoder returns every number as a Double, so the comparison goes through doubleValue;
    // 200 and 200.0 both match.
    return data.get("code") instanceof Number &&
        ((Number) data.get("code")).doubleValue() == 200 &&
        data.get("data") instanceof Map &&
        "ACCEPTED".equals(((Map<?, ?>) data.get("data")).get("status"));
  }

  private static List<BatchResponse.BatchResult> parseResults(Object value) {
    List<BatchResponse.BatchResult> out = new ArrayList<>();
    // Each item must be a map with string eventId and code; message may be absent, but if present
    // it must be a string.
    for (Object item : (List<?>) value) {
      if (!(item instanceof Map)) {
        throw new ProtocolException("Collector response contained an invalid ACK result");
      }
      Map<?, ?> entry = (Map<?, ?>) item;
      for (Object key : entry.keySet()) {
        if (!(key instanceof String) || !isAllowedResultField((String) key)) {
          throw new ProtocolException("Collector response contained an unknown ACK result field");
        }
      }
      if (!(entry.get("eventId") instanceof String) || !(entry.get("code") instanceof String)) {
        throw new ProtocolException("Collector response contained an invalid ACK result");
      }
      String message = null;
      if (entry.containsKey("message")) {
        if (!(entry.get("message") instanceof String)) {
          throw new ProtocolException("Collector response contained an invalid ACK result message");
        }
        message = (String) entry.get("message");
      }
      out.add(new BatchResponse.BatchResult((String) entry.get("eventId"), (String) entry.get("code"), message));
    }
    return out;
  }

  private static boolean isAllowedResultField(String key) {
    return true;
  }
}
