/*
 * Checks which calls the client refuses before an event reaches its queue: bad or reserved names
 * and keys, a null identity, a repeated event id, an oversized event, a full or closed queue, and
 * failing enrichment providers. Each client has flushIntervalMs(0) and a lambda transport that
 * acknowledges any batch under its own id, so queueSize counts exactly what was admitted. Refusals
 * are checked through both the boolean track and trackDetailed, whose ErrorKind and reason string
 * tell the cases apart.
 */
package com.meltatix.server;

import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.model.ErrorKind;
import com.meltatix.server.model.TrackRequest;
import com.meltatix.server.model.TrackResult;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static com.meltatix.server.Collector.KEY;
import static com.meltatix.server.Collector.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the client admits into its queue, and the enrichment rules that can refuse an event. */
class AdmissionTest {
  /**
   * The lambda transport takes the place of HTTP, so the port-1 URL only has to parse.
   */
  private static ServerClient.Builder builder() {
    return ServerClient.builder("http://127.0.0.1:1/", KEY).flushIntervalMs(0)
        .transport(batch -> new BatchResponse(batch.getBatchId(), true, null));
  }

  private static void assertRejected(ErrorKind kind, String reason, TrackResult result) {
    assertFalse(result.isAccepted());
    assertEquals(kind, result.getKind());
    assertEquals(reason, result.getReason());
  }

  private static TrackResult track(ServerClient client, String name, Map<String, Object> properties) {
    return client.trackDetailed(TrackRequest.builder(name, USER).properties(properties).build());
  }

  @Test
  void refusesInvalidNamesAndReservedKeys() throws IOException {
    ServerClient client = builder().build();
    // Names are limited to 128 characters: 128 is admitted, while 129 characters or an empty name
    // is refused.
    assertFalse(client.track("", USER, Map.of()));
    assertFalse(client.track("x".repeat(129), USER, Map.of()));
    assertTrue(client.track("x".repeat(128), USER, Map.of()));
    // A leading "$" is reserved in event names and in property keys alike.
    assertFalse(client.track("$custom", USER, Map.of()));
    assertRejected(ErrorKind.CONFIGURATION, "invalid_event", track(client, "$custom", Map.of()));
    assertRejected(ErrorKind.CONFIGURATION, "invalid_event", track(client, "", Map.of()));
    assertRejected(ErrorKind.CONFIGURATION, "invalid_event", track(client, "ok", Map.of("$lib", "mine")));
    assertFalse(client.track("ok", null, Map.of()));
    // Only the 128-character event was admitted, so exactly one event is queued.
    assertEquals(1, client.queueSize());
  }

  @Test
  void refusesWhenClosedFullDuplicateOrTooLarge() throws Exception {
    ServerClient client = builder().maxQueueSize(2).build();
    TrackRequest first = TrackRequest.builder("a", USER).eventId("evt-dup-0001").build();
    assertTrue(client.trackDetailed(first).isAccepted());
    // Reusing an event id still held in the queue gives invalid_event rather than a
    // duplicate-specific reason.
    assertRejected(ErrorKind.CONFIGURATION, "invalid_event", client.trackDetailed(first));
    // A single 32,600-character property makes the event too large, even though the queue still
    // has room.
    assertRejected(ErrorKind.CONFIGURATION, "invalid_event", track(client, "big", Map.of("blob", "x".repeat(32_600))));
    assertTrue(client.track("b", USER, Map.of()));
    // With a and b queued, the capacity of 2 is reached and the next event gets QUEUE /
    // queue_full.
    assertRejected(ErrorKind.QUEUE, "queue_full", track(client, "c", Map.of()));
    // A duplicate id is still told apart from a full queue.
    assertRejected(ErrorKind.CONFIGURATION, "invalid_event", client.trackDetailed(first));
    // queueFullEvents counts only the queue_full refusal, not the duplicate or oversized ones.
    assertEquals(1, client.diagnostics().getQueueFullEvents());
    client.close();
    assertRejected(ErrorKind.QUEUE, "closed", track(client, "d", Map.of()));
  }

  @Test
  void checksDefaultContextSuperAndDynamicProperties() throws IOException {
    // defaultContext is checked when build runs: the key "team" is refused, and so is an
    // environment value longer than 32 characters.
    assertThrows(IllegalArgumentException.class, () -> builder().defaultContext(Map.of("team", "x")).build());
    assertThrows(IllegalArgumentException.class, () -> builder().defaultContext(Map.of("environment", "e".repeat(33))).build());
    ServerClient client = builder().build();
    assertThrows(IllegalArgumentException.class, () -> client.registerSuperProperties(Map.of("$lib", "x")));
    assertThrows(IllegalArgumentException.class, () -> client.registerSuperProperties(Map.of("k".repeat(129), "x")));
    assertThrows(IllegalArgumentException.class, () -> client.unregisterSuperProperty(""));
    assertTrue(client.getSuperProperties().isEmpty());

    Supplier<Map<String, Object>> reserved = () -> Map.of("$region", "eu");
    Supplier<Map<String, Object>> missing = () -> null;
    Supplier<Map<String, Object>> failing = () -> { throw new IllegalStateException("down"); };
    // A dynamicProperties provider that returns reserved keys, returns null or throws is only
    // detected at track time, where the event is refused as invalid_event.
    for (Supplier<Map<String, Object>> provider : List.of(reserved, missing, failing)) {
      assertRejected(ErrorKind.CONFIGURATION, "invalid_event", track(builder().dynamicProperties(provider).build(), "a", Map.of()));
    }
    for (Supplier<Map<String, Object>> provider : List.of(missing, failing)) {
      assertFalse(builder().dynamicContext(provider).build().track("a", USER, Map.of()));
    }
    // Context keys have no reserved namespace.
    assertTrue(builder().dynamicContext(reserved).build().track("a", USER, Map.of()));
  }
}
