/*
 * Decides whether an event name and payload match the ingestion contract, returning false on any
 * mismatch and never throwing. valid() switches on the event name, and each case checks the keys
 * the factory writes for that event using small shared predicates for text, keys, maps, numbers
 * and arrays. Unknown event names are rejected, so a new event type needs a case here as well.
 */
package com.meltatix.server.internal.model;

import com.meltatix.server.model.ServerIdentity;
import com.meltatix.server.model.TrackRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Validates public operation inputs against the ingestion event envelope contract. */
public final class OperationValidator {
  private OperationValidator() {}

  /**
   * The arguments are max then min. Length is counted in code points, so one emoji counts as 1.
   * The string must hold at least one character that is neither whitespace nor a space char: "  "
   * fails for any bounds.
   */
  public static boolean text(Object value, int max, int min) {
    if (!(value instanceof String)) return false;
    String string = (String) value;
    int length = string.codePointCount(0, string.length());
    return string.codePoints().anyMatch(point -> !Character.isWhitespace(point)
            && !Character.isSpaceChar(point))
        && length >= min
        && length <= max;
  }

  /**
   * A payload key must be 1 to 128 code points, not blank, and must not start with "$".
   */
  private static boolean key(Object value) {
    return text(value, 128, 1) && !((String) value).startsWith("$");
  }

  /**
   * Allows at most 100 entries, all with valid keys; the values are not checked here.
   */
  private static boolean map(Object value, boolean allowEmpty) {
    if (!(value instanceof Map)) return false;
    Map<?, ?> map = (Map<?, ?>) value;
    if (map.size() > 100 || (!allowEmpty && map.isEmpty())) return false;
    for (Object key : map.keySet()) {
      if (!key(key)) return false;
    }
    return true;
  }

  /**
   * A BigInteger too large for a double converts to infinity, so it fails just like NaN.
   */
  private static boolean number(Object value) {
    return value instanceof Number && Double.isFinite(((Number) value).doubleValue());
  }

  /**
   * In keys mode every item must be a distinct valid key. Otherwise the list must be all strings
   * of at most 256 code points or all finite numbers: ["a", 1] and [null] fail, and an empty list
   * passes because both flags stay true.
   */
  private static boolean array(Object value, boolean keys) {
    if (!(value instanceof List)) return false;
    List<?> list = (List<?>) value;
    if (list.size() > 100) return false;
    boolean strings = true;
    boolean numbers = true;
    Set<Object> unique = new HashSet<>();
    for (Object item : list) {
      if (keys) {
        if (!key(item) || !unique.add(item)) return false;
      } else {
        strings &= item instanceof String
            && ((String) item).codePointCount(0, ((String) item).length()) <= 256;
        numbers &= number(item);
      }
    }
    return keys || strings || numbers;
  }

  public static boolean valid(TrackRequest request) {
    return request != null && valid(request.getEventName(), request.getIdentity(), request.getProperties());
  }

  public static boolean valid(
      String eventName, ServerIdentity identity, Map<String, Object> properties) {
    // Stops before the switch, so a null event name never reaches it.
    if (eventName == null || identity == null || properties == null) return false;
    Object body = properties.get("properties");
    switch (eventName) {
      // The payload ids must also equal the identity's ids, so a login payload cannot name a
      // different user from its envelope.
      case "$identity_login":
        return text(properties.get("userId"), 256, 1)
            && text(properties.get("anonymousId"), 256, 1)
            && properties.get("userId").equals(identity.getUserId())
            && properties.get("anonymousId").equals(identity.getAnonymousId());
      case "$group":
        return text(properties.get("groupId"), 256, 1)
            && (!properties.containsKey("traits") || map(properties.get("traits"), true));
      case "$profile_set":
      case "$profile_set_once":
        return map(body, false);
      // Increment values must each be a finite number, while append values must each be a valid
      // homogeneous array.
      case "$profile_increment":
      case "$profile_append":
        if (!map(body, false)) return false;
        for (Object value : ((Map<?, ?>) body).values()) {
          if ("$profile_increment".equals(eventName) ? !number(value) : !array(value, false)) {
            return false;
          }
        }
        return true;
      // Unset needs at least one key, but clear accepts an empty key list.
      case "$profile_unset":
      case "$profile_clear":
        return array(properties.get("keys"), true)
            && ("$profile_clear".equals(eventName) || !((List<?>) properties.get("keys")).isEmpty());
      case "$profile_delete":
        return true;
      // Item ids may be up to 256 code points but item types only 128; delete needs no
      // "properties" body.
      case "$item_set":
      case "$item_delete":
        return text(properties.get("itemType"), 128, 1)
            && text(properties.get("itemId"), 256, 1)
            && ("$item_delete".equals(eventName) || map(body, false));
      case "$server_lifecycle":
        return lifecycle(properties);
      default:
        return false;
    }
  }

  /**
   * Kind and phase must be exact lowercase strings, and the operation id needs 8 to 128 code
   * points.
   */
  private static boolean lifecycle(Map<String, Object> properties) {
    Object kind = properties.get("$lifecycle_kind");
    Object phase = properties.get("$lifecycle_phase");
    if ((!"request".equals(kind) && !"job".equals(kind) && !"transaction".equals(kind))
        || (!"started".equals(phase) && !"completed".equals(phase) && !"failed".equals(phase))
        || !text(properties.get("$lifecycle_name"), 128, 1)
        || !text(properties.get("$operation_id"), 128, 8)) {
      return false;
    }
    Object duration = properties.get("$duration_ms");
    // For "started" the key must be absent, not just null. Other phases need a finite,
    // non-negative whole number: 12.0 passes, while 12.5 and -1 fail.
    if ("started".equals(phase)) {
      if (properties.containsKey("$duration_ms")) return false;
    } else if (!number(duration)
        || ((Number) duration).doubleValue() < 0
        || Math.rint(((Number) duration).doubleValue()) != ((Number) duration).doubleValue()) {
      return false;
    }
    // "$error_type" is allowed only with "failed"; "attributes" may be an empty map.
    return (!properties.containsKey("$error_type")
            || ("failed".equals(phase) && text(properties.get("$error_type"), 128, 1)))
        && (!properties.containsKey("attributes") || map(properties.get("attributes"), true));
  }
}
