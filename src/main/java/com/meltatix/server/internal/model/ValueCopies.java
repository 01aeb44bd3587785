/*
 * Makes deep, unmodifiable copies of JSON-like values: maps become LinkedHashMaps with String
 * keys, and iterables and arrays become lists. One CopyBudget per top-level call tracks the chain
 * of containers being copied, to catch cycles, and the nesting depth. In bounded-event mode it
 * also limits node count, UTF-8 string bytes and big-number size, and throws
 * IllegalArgumentException when any limit is passed. Values other than maps, iterables and arrays
 * are returned unchanged.
 */
package com.meltatix.server.internal.model;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deeply immutable snapshots for tracked JSON-shaped values. */
public final class ValueCopies {
  /**
   * Byte limit for keys and string values together in bounded mode; it is also the bit-length
   * limit for BigInteger and BigDecimal values.
   */
  public static final int MAX_EVENT_BYTES = 32 * 1024;
  private static final int MAX_NESTING_DEPTH = 32;
  private static final int MAX_VALUE_NODES = 8 * 1024;

  private ValueCopies() {}

  public static Map<String, Object> immutableMap(Map<String, Object> map) {
    return immutableMap(map, false);
  }

  public static Map<String, Object> boundedEventMap(Map<String, Object> map) {
    return immutableMap(map, true);
  }

  private static Map<String, Object> immutableMap(
      Map<String, Object> map, boolean boundedEvent) {
    if (map == null) {
      return Collections.emptyMap();
    }
    // A fresh budget per call, so limits never carry over between events.
    CopyBudget budget = new CopyBudget(boundedEvent);
    return copyMap(map, budget, 0);
  }

  private static Map<String, Object> copyMap(
      Map<?, ?> map, CopyBudget budget, int depth) {
    // The root map enters at depth 0 and each nesting level adds 1, so in bounded mode a map 32
    // levels down throws.
    budget.enter(map, depth);
    try {
      Map<String, Object> copy = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        // Non-String keys fail the whole copy rather than being skipped.
        if (!(entry.getKey() instanceof String)) {
          throw new IllegalArgumentException("JSON object keys must be strings");
        }
        String key = (String) entry.getKey();
        budget.countString(key);
        copy.put(key, copyValue(entry.getValue(), budget, depth + 1));
      }
      return Collections.unmodifiableMap(copy);
    } finally {
      // Removing the map on the way out keeps only the current chain in ancestors, so an object
      // shared by two siblings is copied twice instead of being reported as a cycle.
      budget.ancestors.remove(map);
    }
  }

  private static Object copyValue(Object value, CopyBudget budget, int depth) {
    // Every value, containers included, uses one node; the root map is not counted because it
    // never passes through copyValue.
    if (budget.boundedEvent && --budget.remainingNodes < 0) {
      throw new IllegalArgumentException("JSON value exceeds maximum element count");
    }
    if (value instanceof String) {
      budget.countString((String) value);
    }
    // Number checks happen only in bounded mode; oversized numbers are rejected without being
    // converted.
    if (budget.boundedEvent
        && value instanceof BigInteger
        && ((BigInteger) value).bitLength() > MAX_EVENT_BYTES) {
      throw new IllegalArgumentException("JSON integer exceeds byte budget");
    }
    if (budget.boundedEvent
        && value instanceof BigDecimal
        && ((BigDecimal) value).unscaledValue().bitLength() > MAX_EVENT_BYTES) {
      throw new IllegalArgumentException("JSON decimal exceeds byte budget");
    }
    if (value instanceof Map) {
      return copyMap((Map<?, ?>) value, budget, depth);
    }
    // Sequences use the same cycle guard as maps. Array.get boxes primitive arrays, so an int[]
    // becomes a List of Integer.
    if (value instanceof Iterable || (value != null && value.getClass().isArray())) {
      budget.enter(value, depth);
      try {
        return copySequence(value, budget, depth);
      } finally {
        budget.ancestors.remove(value);
      }
    }
    return value;
  }

  private static List<Object> copySequence(Object value, CopyBudget budget, int depth) {
    List<Object> copy = new ArrayList<>();
    if (value.getClass().isArray()) {
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++) {
        copy.add(copyValue(Array.get(value, i), budget, depth + 1));
      }
    } else {
      for (Object item : (Iterable<?>) value) {
        copy.add(copyValue(item, budget, depth + 1));
      }
    }
    return Collections.unmodifiableList(copy);
  }

  /**
   * Mutable state shared by one whole copy: ancestors holds the containers on the current path,
   * compared by identity, and the counters only go down.
   */
  private static final class CopyBudget {
    final IdentityHashMap<Object, Boolean> ancestors = new IdentityHashMap<>();
    final boolean boundedEvent;
    int remainingNodes = MAX_VALUE_NODES;
    int remainingBytes = MAX_EVENT_BYTES;

    CopyBudget(boolean boundedEvent) {
      this.boundedEvent = boundedEvent;
    }

    void countString(String value) {
      if (!boundedEvent) return;
      // The char-length pre-check skips encoding when it cannot fit, because UTF-8 never needs
      // fewer bytes than UTF-16 chars. For example, with 10 bytes left, "héllo" uses 6 bytes and
      // leaves 4.
      if (value.length() > remainingBytes
          || (remainingBytes -= value.getBytes(StandardCharsets.UTF_8).length) < 0) {
        throw new IllegalArgumentException("JSON input exceeds byte budget");
      }
    }

    void enter(Object value, int depth) {
      // The depth limit applies in both modes: 32 when bounded and 64 otherwise.
      if (depth >= (boundedEvent ? MAX_NESTING_DEPTH : 64)) {
        throw new IllegalArgumentException("JSON value exceeds maximum nesting depth");
      }
      // A non-null previous entry means this exact container is already on the current path.
      if (ancestors.put(value, Boolean.TRUE) != null) {
        throw new IllegalArgumentException("JSON value contains a cycle");
      }
    }
  }
}
