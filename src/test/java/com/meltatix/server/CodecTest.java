package com.meltatix.server;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.internal.codec.BatchResponseCodec;
import com.meltatix.server.internal.codec.JsonDecoder;
import com.meltatix.server.internal.codec.JsonEncoder;
import com.meltatix.server.internal.transport.RetryAfter;
import com.meltatix.server.model.BatchResponse;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** JSON in both directions, the collector's acknowledgement forms and Retry-After. */
class CodecTest {
  @Test
  void encodesJsonAndRefusesWhatJsonCannotHold() {
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("text", "q\"b\\n\n\t\u0001é");
    value.put("list", Arrays.asList(1, 2.5, true, null, new BigInteger("123456789012345678901234567890")));
    value.put("nested", Collections.singletonMap("k", Collections.emptyList()));
    String json = JsonEncoder.encode(value);
    assertEquals("{\"text\":\"q\\\"b\\\\n\\n\\t\\u0001é\",\"list\":[1,2.5,true,null,123456789012345678901234567890],"
        + "\"nested\":{\"k\":[]}}", json);
    assertEquals(value.get("text"), JsonDecoder.decode(JsonEncoder.encode(value.get("text"))));
    for (Object invalid : Arrays.asList(Double.NaN, Float.POSITIVE_INFINITY, Collections.singletonMap(1, "x"),
        new Object(), Collections.singletonList(new int[] {1}))) {
      assertThrows(IllegalArgumentException.class, () -> JsonEncoder.encode(invalid));
    }
  }

  @Test
  void decoderRefusesMalformedJson() {
    assertEquals(Arrays.asList(1.0, "a", Collections.emptyMap()), JsonDecoder.decode(" [1, \"a\", {}] "));
    for (String invalid : Arrays.asList("{} x", "\"open", "\"\\q\"", "\"a\nb\"", "{a:1}", "[1,]", "", "nul", "99999999999999999999")) {
      assertThrows(IllegalArgumentException.class, () -> JsonDecoder.decode(invalid), invalid);
    }
  }

  @Test
  void acceptsTheEnvelopeAndRawAcknowledgementsOnly() {
    assertEquals("b1", BatchResponseCodec.decode("{\"code\":200,\"data\":{\"status\":\"ACCEPTED\"}}", "b1").getBatchId());
    BatchResponse raw = BatchResponseCodec.decode(
        "{\"batchId\":\"b1\",\"accepted\":\"all\",\"warnings\":[{\"eventId\":\"e1\",\"code\":\"trimmed\",\"message\":\"m\"}]}", "b1");
    assertEquals("trimmed", raw.getWarnings().get(0).getCode());
    assertEquals(0, BatchResponseCodec.decode("{\"batchId\":\"b1\",\"accepted\":\"all\",\"warnings\":[1]}", "b1").getWarnings().size());
    List<String> refused = Arrays.asList("{\"code\":500,\"data\":{\"status\":\"ACCEPTED\"}}", "{\"batchId\":\"b2\",\"accepted\":\"all\"}",
        "{\"batchId\":\"b1\",\"accepted\":\"some\"}", "{\"accepted\":\"all\"}", "[]", "null", "{");
    for (String body : refused) {
      assertThrows(ProtocolException.class, () -> BatchResponseCodec.decode(body, "b1"), body);
    }
  }

  @Test
  void readsRetryAfterAsSecondsOrDate() {
    assertEquals(1500, RetryAfter.parseMillis("1.5"));
    assertEquals(-1, RetryAfter.parseMillis("-3"));
    assertEquals(-1, RetryAfter.parseMillis("soon"));
    assertEquals(-1, RetryAfter.parseMillis(null));
    assertEquals(2000, RetryAfter.parseMillisAt("Thu, 01 Jan 1970 00:00:03 GMT", 1000));
    assertEquals(0, RetryAfter.parseMillisAt("Thu, 01 Jan 1970 00:00:03 GMT", 9000));
  }
}
