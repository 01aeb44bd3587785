/*
 * Returns a copy of a property map in which values under sensitive keys are replaced by
 * "[REDACTED]". A key matches when its normalized form, lowercased and reduced to ASCII letters
 * and digits, equals a built-in name or a caller-denied name normalized the same way. Nested maps,
 * iterables and arrays are walked recursively, so keys at any depth are checked, and non-String
 * keys are dropped from the result.
 */
package com.meltatix.server.internal.model;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Redacts values whose normalized key names are sensitive or explicitly denied. */
public final class SensitiveProperties {
  /**
   * Matched exactly after normalization, not as substrings: "Access-Token" becomes "accesstoken"
   * and matches, while "userPassword" becomes "userpassword" and does not.
   */
  private static final Set<String> SENSITIVE_NAMES =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "password",
                  "passwd",
                  "passcode",
                  "pwd",
                  "token",
                  "accesstoken",
                  "refreshtoken",
                  "idtoken",
                  "authtoken",
                  "bearertoken",
                  "sessiontoken",
                  "secret",
                  "clientsecret",
                  "clientkey",
                  "apikey",
                  "privatekey",
                  "authorization",
                  "cookie",
                  "setcookie",
                  "idcard",
                  "idnumber",
                  "nationalid",
                  "ssn",
                  "creditcard",
                  "cardnumber",
                  "cvv",
                  "cvc")));

  private SensitiveProperties() {}

  public static Map<String, Object> redact(Map<String, Object> properties) {
    return redact(properties, Collections.<String>emptySet());
  }

  /**
   * Denied keys are normalized once up front, so "API_KEY" and "apiKey" deny the same thing. A
   * null set denies only the built-in names.
   */
  public static Map<String, Object> redact(
      Map<String, Object> properties, Set<String> denySensitiveKeys) {
    Set<String> denied = new HashSet<>();
    if (denySensitiveKeys != null) {
      for (String key : denySensitiveKeys) {
        denied.add(normalize(key));
      }
    }
    return redactMap(properties, denied);
  }

  /**
   * A null map gives an empty map. Insertion order follows the source iteration, and entries with
   * non-String keys are skipped rather than copied.
   */
  private static Map<String, Object> redactMap(Map<?, ?> properties, Set<String> denied) {
    Map<String, Object> result = new LinkedHashMap<>();
    if (properties == null) {
      return result;
    }
    for (Map.Entry<?, ?> entry : properties.entrySet()) {
      if (!(entry.getKey() instanceof String)) {
        continue;
      }
      String key = (String) entry.getKey();
      result.put(key, redactValue(key, entry.getValue(), denied));
    }
    return result;
  }

  /**
   * A match replaces the whole value, even a nested map or list, without descending into it.
   */
  private static Object redactValue(String key, Object value, Set<String> denied) {
    String normalized = normalize(key);
    if (SENSITIVE_NAMES.contains(normalized) || denied.contains(normalized)) {
      return "[REDACTED]";
    }
    return redactNestedValue(value, denied);
  }

  /**
   * Elements of iterables and arrays have no key of their own, so only keys inside nested maps can
   * trigger redaction. Collections and arrays both come back as new ArrayLists.
   */
  private static Object redactNestedValue(Object value, Set<String> denied) {
    if (value instanceof Map) {
      return redactMap((Map<?, ?>) value, denied);
    }
    if (value instanceof Iterable) {
      List<Object> result = new ArrayList<>();
      for (Object item : (Iterable<?>) value) {
        result.add(redactNestedValue(item, denied));
      }
      return result;
    }
    if (value != null && value.getClass().isArray()) {
      List<Object> result = new ArrayList<>();
      int length = Array.getLength(value);
      for (int index = 0; index < length; index++) {
        result.add(redactNestedValue(Array.get(value, index), denied));
      }
      return result;
    }
    return value;
  }

  /**
   * Only ASCII letters and digits are kept after lowercasing; separators and non-ASCII characters
   * vanish, so "Set-Cookie" becomes "setcookie".
   */
  private static String normalize(String raw) {
    if (raw == null) {
      return "";
    }
    StringBuilder result = new StringBuilder(raw.length());
    for (int index = 0; index < raw.length(); index++) {
      char current = Character.toLowerCase(raw.charAt(index));
      if ((current >= 'a' && current <= 'z') || (current >= '0' && current <= '9')) {
        result.append(current);
      }
    }
    return result.toString();
  }
}
