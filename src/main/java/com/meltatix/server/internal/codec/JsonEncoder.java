/*
 * Writes JSON text from the values JsonDecoder produces: a Map with String keys becomes an object
 * in its iteration order, any Iterable an array, and a String, Boolean, null or Number the matching
 * scalar. Numbers are written as Java prints them. A non-String key, a NaN or infinite number, or
 * any other value throws IllegalArgumentException, which callers report as an unserializable
 * event.
 */
package com.meltatix.server.internal.codec;

import java.util.Map;

/** Small JSON encoder for event payloads and snapshots. */
public final class JsonEncoder {
  private JsonEncoder() {}

  public static String encode(Object value) {
    StringBuilder out = new StringBuilder();
    write(value, out);
    return out.toString();
  }

  private static void write(Object value, StringBuilder out) {
    if (value == null || value instanceof Boolean) {
      out.append(value);
    } else if (value instanceof String) {
      writeString((String) value, out);
    } else if (value instanceof Number) {
      // Only Double and Float hold NaN and infinity; a BigInteger beyond the double range is
      // still a finite number and is written in full.
      if ((value instanceof Double || value instanceof Float) && !Double.isFinite(((Number) value).doubleValue())) {
        throw new IllegalArgumentException("JSON numbers must be finite");
      }
      out.append(value);
    } else if (value instanceof Map) {
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        if (!(entry.getKey() instanceof String)) {
          throw new IllegalArgumentException("JSON object keys must be strings");
        }
        if (!first) out.append(',');
        first = false;
        writeString((String) entry.getKey(), out);
        out.append(':');
        write(entry.getValue(), out);
      }
      out.append('}');
    } else if (value instanceof Iterable) {
      out.append('[');
      boolean first = true;
      for (Object item : (Iterable<?>) value) {
        if (!first) out.append(',');
        first = false;
        write(item, out);
      }
      out.append(']');
    } else {
      throw new IllegalArgumentException("unsupported JSON value: " + value.getClass().getName());
    }
  }

  private static void writeString(String value, StringBuilder out) {
    out.append('"');
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '"' || ch == '\\') out.append('\\').append(ch);
      else if (ch == '\n') out.append("\\n");
      else if (ch == '\r') out.append("\\r");
      else if (ch == '\t') out.append("\\t");
      else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
      else out.append(ch);
    }
    out.append('"');
  }
}
