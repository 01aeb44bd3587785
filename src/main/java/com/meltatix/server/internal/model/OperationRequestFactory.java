/*
 * Turns public operation arguments into TrackRequest objects whose event names start with "$" and
 * whose payloads are small maps with fixed keys such as "groupId", "keys" or "$lifecycle_phase".
 * Each public method has two overloads: one takes a bare ServerIdentity, and the other takes
 * ServerOperationOptions, which also supplies the identity, context, event id and timestamp. Both
 * overloads meet in buildRequest, which turns an IllegalArgumentException from the builder into a
 * null result. lifecycle differs from the rest: it throws when its input is inconsistent. The
 * payload shapes built here are the ones OperationValidator.valid accepts for each event name.
 */
package com.meltatix.server.internal.model;

import com.meltatix.server.model.ServerIdentity;
import com.meltatix.server.model.TrackRequest;
import com.meltatix.server.operations.ServerLifecycleOperation;
import com.meltatix.server.operations.ServerOperationOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Maps public operation inputs into canonical backend event names and payloads. */
public final class OperationRequestFactory {
  private OperationRequestFactory() {}

  /**
   * Looks only one level into the payload, under "properties", "traits" and "keys"; top-level keys
   * are not examined. For example, {"properties": {"$name": 1}} gives true, while {"$name": 1}
   * gives false.
   */
  public static boolean hasReservedOperationProperty(Map<String, Object> properties) {
    if (properties == null) {
      return false;
    }
    // A value under either key that is not a Map is skipped, not rejected.
    for (String collectionKey : new String[] {"properties", "traits"}) {
      Object value = properties.get(collectionKey);
      if (value instanceof Map && hasReservedPropertyKeys((Map<?, ?>) value)) {
        return true;
      }
    }
    Object keys = properties.get("keys");
    // Any Iterable counts, and only String items are tested; a key such as 42 is ignored.
    if (keys instanceof Iterable) {
      for (Object key : (Iterable<?>) keys) {
        if (key instanceof String && ((String) key).startsWith("$")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Shallow check over the given map's own keys: nested maps are not descended into and non-String
   * keys never match.
   */
  public static boolean hasReservedPropertyKeys(Map<?, ?> properties) {
    if (properties == null) {
      return false;
    }
    for (Object key : properties.keySet()) {
      if (key instanceof String && ((String) key).startsWith("$")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Signals bad ids by returning null rather than throwing; each id needs 1 to 256 code points and
   * at least one non-blank character. The identity is built from the same two ids, which the
   * validator's "$identity_login" case needs, since it compares payload and identity.
   */
  public static TrackRequest trackSignup(String userId, String anonymousId) {
    if (!OperationValidator.text(userId, 256, 1)
        || !OperationValidator.text(anonymousId, 256, 1)) {
      return null;
    }
    Map<String, Object> properties = new HashMap<>();
    properties.put("userId", userId);
    properties.put("anonymousId", anonymousId);
    return TrackRequest.builder("$identity_login", new ServerIdentity(userId, anonymousId))
        .properties(properties)
        .build();
  }

  /**
   * Only eventId, context and timestamp are taken from options; its identity is discarded and
   * replaced by one built from userId and anonymousId.
   */
  public static TrackRequest trackSignup(
      String userId, String anonymousId, ServerOperationOptions options) {
    if (!OperationValidator.text(userId, 256, 1)
        || !OperationValidator.text(anonymousId, 256, 1)
        || options == null) {
      return null;
    }
    Map<String, Object> properties = new HashMap<>();
    properties.put("userId", userId);
    properties.put("anonymousId", anonymousId);
    ServerOperationOptions derived =
        ServerOperationOptions.builder(new ServerIdentity(userId, anonymousId))
            .eventId(options.getEventId())
            .context(options.getContext())
            .build();
    // The options are rebuilt with the timestamp only when one was given; otherwise the first
    // build stands with no timestamp set.
    if (options.getTimestamp() != null) {
      derived =
          ServerOperationOptions.builder(new ServerIdentity(userId, anonymousId))
              .eventId(options.getEventId())
              .timestamp(options.getTimestamp())
              .context(options.getContext())
              .build();
    }
    return request("$identity_login", derived, properties);
  }

  /**
   * "traits" is left out entirely when null, so the validator's optional-traits branch applies;
   * groupId is stored as given, with no check here.
   */
  public static TrackRequest group(
      ServerIdentity identity, String groupId, Map<String, Object> traits) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("groupId", groupId);
    if (traits != null) {
      properties.put("traits", traits);
    }
    return request("$group", identity, properties);
  }

  public static TrackRequest group(
      ServerOperationOptions options, String groupId, Map<String, Object> traits) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("groupId", groupId);
    if (traits != null) {
      properties.put("traits", traits);
    }
    return request("$group", options, properties);
  }

  /**
   * The caller picks the event name, for example a profile set or increment. mapOf uses a HashMap,
   * so null properties become {"properties": null} rather than failing at this point.
   */
  public static TrackRequest profile(
      String eventName, ServerIdentity identity, Map<String, Object> properties) {
    return request(eventName, identity, mapOf("properties", properties));
  }

  public static TrackRequest profile(
      String eventName, ServerOperationOptions options, Map<String, Object> properties) {
    return request(eventName, options, mapOf("properties", properties));
  }

  /**
   * The list goes in under "keys" unchanged; hasReservedOperationProperty and the validator read
   * this same key.
   */
  public static TrackRequest keys(
      String eventName, ServerIdentity identity, List<String> keys) {
    return request(eventName, identity, mapOf("keys", keys));
  }

  public static TrackRequest keys(
      String eventName, ServerOperationOptions options, List<String> keys) {
    return request(eventName, options, mapOf("keys", keys));
  }

  /**
   * The delete event carries an empty payload; identity and options alone select the profile.
   */
  public static TrackRequest profileDelete(ServerIdentity identity) {
    return request("$profile_delete", identity, Collections.emptyMap());
  }

  public static TrackRequest profileDelete(ServerOperationOptions options) {
    return request("$profile_delete", options, Collections.emptyMap());
  }

  /**
   * "properties" is always put into the payload, even when null.
   */
  public static TrackRequest itemSet(
      ServerIdentity identity,
      String itemType,
      String itemId,
      Map<String, Object> properties) {
    Map<String, Object> payload = new HashMap<>();
    payload.put("itemType", itemType);
    payload.put("itemId", itemId);
    payload.put("properties", properties);
    return request("$item_set", identity, payload);
  }

  public static TrackRequest itemSet(
      ServerOperationOptions options,
      String itemType,
      String itemId,
      Map<String, Object> properties) {
    Map<String, Object> payload = new HashMap<>();
    payload.put("itemType", itemType);
    payload.put("itemId", itemId);
    payload.put("properties", properties);
    return request("$item_set", options, payload);
  }

  public static TrackRequest itemDelete(
      ServerIdentity identity, String itemType, String itemId) {
    Map<String, Object> payload = new HashMap<>();
    payload.put("itemType", itemType);
    payload.put("itemId", itemId);
    return request("$item_delete", identity, payload);
  }

  public static TrackRequest itemDelete(
      ServerOperationOptions options, String itemType, String itemId) {
    Map<String, Object> payload = new HashMap<>();
    payload.put("itemType", itemType);
    payload.put("itemId", itemId);
    return request("$item_delete", options, payload);
  }

  /**
   * Inconsistent input throws IllegalArgumentException here, but a failure inside the builder
   * still yields null through buildRequest. Names may be 1 to 128 chars, operation ids 8 to 128,
   * and an errorType, when set, 1 to 128.
   */
  public static TrackRequest lifecycle(ServerLifecycleOperation operation) {
    if (operation == null
        || operation.getOptions() == null
        || operation.getKind() == null
        || operation.getPhase() == null
        || operation.getName() == null
        || operation.getName().isEmpty()
        || operation.getName().length() > 128
        || operation.getOperationId() == null
        || operation.getOperationId().length() < 8
        || operation.getOperationId().length() > 128
        || (operation.getErrorType() != null
            && (operation.getErrorType().isEmpty() || operation.getErrorType().length() > 128))) {
      throw new IllegalArgumentException("invalid server lifecycle operation");
    }
    // STARTED must not carry terminal data: a STARTED operation with durationMs 5 throws.
    if (operation.getPhase() == ServerLifecycleOperation.Phase.STARTED
        && (operation.getDurationMs() != null || operation.getErrorType() != null)) {
      throw new IllegalArgumentException("started lifecycle cannot be terminal");
    }
    // COMPLETED and FAILED both need a duration of 0 or more, so durationMs -1 or null throws.
    if (operation.getPhase() != ServerLifecycleOperation.Phase.STARTED
        && (operation.getDurationMs() == null || operation.getDurationMs() < 0L)) {
      throw new IllegalArgumentException("terminal lifecycle requires durationMs");
    }
    // errorType is allowed only on FAILED, so COMPLETED with errorType "Timeout" throws; FAILED
    // without an errorType passes.
    if (operation.getPhase() != ServerLifecycleOperation.Phase.FAILED
        && operation.getErrorType() != null) {
      throw new IllegalArgumentException("errorType is only valid for failed lifecycle");
    }

    // Kind and phase go out as their wireValue() strings, which the validator compares against
    // "request"/"job"/"transaction" and "started"/"completed"/"failed".
    Map<String, Object> payload = new HashMap<>();
    payload.put("$lifecycle_kind", operation.getKind().wireValue());
    payload.put("$lifecycle_name", operation.getName());
    payload.put("$lifecycle_phase", operation.getPhase().wireValue());
    payload.put("$operation_id", operation.getOperationId());
    if (operation.getDurationMs() != null) {
      payload.put("$duration_ms", operation.getDurationMs());
    }
    if (operation.getErrorType() != null) {
      payload.put("$error_type", operation.getErrorType());
    }
    // Empty attributes are left out of the payload. getAttributes() is dereferenced, so it must
    // not return null.
    if (!operation.getAttributes().isEmpty()) {
      payload.put("attributes", operation.getAttributes());
    }
    return request("$server_lifecycle", operation.getOptions(), payload);
  }

  /**
   * The only path that sets a caller context directly with a bare identity; no eventId or
   * timestamp is applied.
   */
  public static TrackRequest track(
      String eventName,
      ServerIdentity identity,
      Map<String, Object> properties,
      Map<String, Object> context) {
    return buildRequest(
        TrackRequest.builder(eventName, identity).properties(properties).context(context));
  }

  private static TrackRequest request(
      String eventName, ServerIdentity identity, Map<String, Object> properties) {
    return buildRequest(TrackRequest.builder(eventName, identity).properties(properties));
  }

  /**
   * options must be non-null because its identity is read at once. Context is always passed on,
   * while eventId and timestamp are set only when present.
   */
  private static TrackRequest request(
      String eventName, ServerOperationOptions options, Map<String, Object> properties) {
    TrackRequest.Builder builder =
        TrackRequest.builder(eventName, options.getIdentity())
            .properties(properties)
            .context(options.getContext());
    if (options.getEventId() != null) {
      builder.eventId(options.getEventId());
    }
    if (options.getTimestamp() != null) {
      builder.timestamp(options.getTimestamp());
    }
    return buildRequest(builder);
  }

  /**
   * Only IllegalArgumentException turns into null; any other exception from build() reaches the
   * caller.
   */
  private static TrackRequest buildRequest(TrackRequest.Builder builder) {
    try {
      return builder.build();
    } catch (IllegalArgumentException invalid) {
      return null;
    }
  }

  /**
   * Mutable single-entry map that, unlike immutable factories, accepts a null value.
   */
  private static Map<String, Object> mapOf(String key, Object value) {
    Map<String, Object> map = new HashMap<>();
    map.put(key, value);
    return map;
  }
}
