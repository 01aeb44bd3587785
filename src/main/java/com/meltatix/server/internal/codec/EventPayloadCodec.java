/*
 * Builds insertion-ordered maps for upload: batch() writes the batch fields and encodes each event
 * through event(), which adds fixed schema, platform and source values plus an sdk block stamped
 * with the caller's version.
 */
package com.meltatix.server.internal.codec;

import com.meltatix.server.model.Batch;
import com.meltatix.server.model.SdkVersion;
import com.meltatix.server.model.ServerEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Encodes event payloads from server models. */
public final class EventPayloadCodec {
  private EventPayloadCodec() {}

  /** Encodes the upload payload for a batch. */
  public static Map<String, Object> batch(Batch batch, String version) {
    // protocolVersion is always 1.0, independent of the version argument, which only reaches each
    // event's sdk block.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("batchId", batch.getBatchId());
    map.put("protocolVersion", SdkVersion.PROTOCOL_VERSION);
    map.put("sentAt", batch.getSentAt());
    List<Object> events = new ArrayList<>();
    // Events are encoded in the order getEvents returns them.
    for (ServerEvent event : batch.getEvents()) events.add(event(event, version));
    map.put("events", events);
    return map;
  }

  /** Encodes one event for upload. */
  public static Map<String, Object> event(ServerEvent event, String version) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("schemaVersion", "1.0");
    map.put("eventId", event.getEventId());
    map.put("eventName", event.getEventName());
    map.put("timestamp", event.getTimestamp());
    map.put("platform", "server");
    map.put("source", "manual");
    Map<String, Object> sdk = new LinkedHashMap<>();
    sdk.put("name", "track-business-server-java");
    sdk.put("version", version);
    sdk.put("language", "java");
    map.put("sdk", sdk);
    // The identity map is always written, even when empty; each identifier appears only when
    // non-null.
    Map<String, Object> identity = new LinkedHashMap<>();
    if (event.getIdentity().getUserId() != null) identity.put("userId", event.getIdentity().getUserId());
    if (event.getIdentity().getAnonymousId() != null) identity.put("anonymousId", event.getIdentity().getAnonymousId());
    if (event.getIdentity().getInstallationId() != null) identity.put("installationId", event.getIdentity().getInstallationId());
    if (event.getIdentity().getDeviceId() != null) identity.put("deviceId", event.getIdentity().getDeviceId());
    // The bindings collection, like context and properties below, is placed in the map as is
    // rather than copied.
    if (!event.getIdentity().getIdentityBindings().isEmpty()) identity.put("identityBindings", event.getIdentity().getIdentityBindings());
    if (event.getIdentity().getGroupId() != null) identity.put("groupId", event.getIdentity().getGroupId());
    if (event.getIdentity().getTenantId() != null) identity.put("tenantId", event.getIdentity().getTenantId());
    map.put("identity", identity);
    // Context is left out when empty, while properties are always written.
    if (!event.getContext().isEmpty()) map.put("context", event.getContext());
    map.put("properties", event.getProperties());
    return map;
  }
}
