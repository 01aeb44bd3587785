/*
 * Exercises each public feature end to end against Collector: event tracking and batching, super
 * properties, identity, profile, group and item operations, lifecycle events, delivery control and
 * size and key rules. It also covers diagnostics, enrichment and redaction, the per-thread request
 * context, a file-backed restart, and the direct, logging and outbox-relay consumers. Most clients
 * use flushIntervalMs(0), so events wait for an explicit flush before the test reads back what the
 * collector printed. Those records pass through JsonDecoder, so integers sent by the client are
 * compared as doubles. event builds a fixed ServerEvent that the consumer and relay tests,
 * including ContextAndRelayTest, reuse with only the id varied.
 */
package com.meltatix.server;

import com.meltatix.server.consumer.DirectConsumer;
import com.meltatix.server.consumer.DirectConsumerOptions;
import com.meltatix.server.consumer.DirectOutcome;
import com.meltatix.server.consumer.LoggingConsumer;
import com.meltatix.server.consumer.LoggingConsumerOptions;
import com.meltatix.server.context.RequestContextScope;
import com.meltatix.server.internal.codec.JsonDecoder;
import com.meltatix.server.internal.runtime.ClientDefaults;
import com.meltatix.server.internal.runtime.EventSnapshotFactory;
import com.meltatix.server.internal.runtime.ServerRuntime;
import com.meltatix.server.model.DiagnosticsSnapshot;
import com.meltatix.server.model.FlushResult;
import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.model.ServerIdentity;
import com.meltatix.server.model.TrackRequest;
import com.meltatix.server.operations.ServerLifecycleOperation;
import com.meltatix.server.operations.ServerLifecycleOperation.Kind;
import com.meltatix.server.operations.ServerLifecycleOperation.Phase;
import com.meltatix.server.operations.ServerOperationOptions;
import com.meltatix.server.relay.OutboxRelay;
import com.meltatix.server.relay.OutboxRelayResult;
import com.meltatix.server.store.FileEventStore;
import com.meltatix.server.store.MemoryEventStore;
import com.meltatix.server.transport.JdkHttpTransport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.meltatix.server.Collector.KEY;
import static com.meltatix.server.Collector.USER;
import static com.meltatix.server.Collector.await;
import static com.meltatix.server.Collector.part;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each job of ../shared/JOBS.md, through the public calls, against the stand-in. */
class JobsTest {
  /**
   * JUnit supplies a fresh temporary directory for each test, so store files and log segments
   * never carry over.
   */
  @TempDir Path dir;

  private static ServerClient.Builder client(Collector collector) {
    return ServerClient.builder(collector.endpoint(), KEY).flushIntervalMs(0);
  }

  /**
   * Every event shares a name, a fixed timestamp, USER, an amount of 5 and an empty final map;
   * only the id differs.
   */
  static ServerEvent event(String id) {
    return new ServerEvent(id, "order_paid", 1_700_000_000_000L, USER, Map.of("amount", 5), Map.of());
  }

  @Test
  void tracksCustomEventsAndDeliversThemInBatches() throws Exception {
    try (Collector collector = new Collector()) {
      ServerClient client = client(collector).build();
      assertTrue(client.track("order_paid", USER, Map.of("amount", 5)));
      // An explicit eventId and timestamp are sent as given, whereas the plain track call
      // generates both.
      assertTrue(client.trackDetailed(TrackRequest.builder("page_viewed", USER)
          .properties(Map.of("path", "/")).eventId("evt-00000001").timestamp(42L).build()).isAccepted());
      FlushResult result = client.flush();
      assertEquals(2, result.getAccepted());
      assertEquals(List.of("order_paid", "page_viewed"), collector.names());
      Map<String, Object> first = collector.events().get(0);
      // An amount tracked as 5 reads back as 5.0 after decoding.
      assertEquals(5.0, part(first, "properties").get("amount"));
      assertEquals("user-1", part(first, "identity").get("userId"));
      assertEquals("evt-00000001", collector.events().get(1).get("eventId"));
      assertEquals(42.0, collector.events().get(1).get("timestamp"));
      client.close();
    }
  }

  @Test
  void laysSuperPropertiesUnderEveryLaterEvent() throws Exception {
    try (Collector collector = new Collector()) {
      ServerClient client = client(collector).build();
      client.registerSuperProperties(Map.of("tier", "gold", "region", "eu"));
      client.unregisterSuperProperty("region");
      assertEquals(Map.of("tier", "gold"), client.getSuperProperties());
      client.track("a", USER, Map.of("own", 1));
      // An event's own property wins over a super property with the same key.
      client.track("b", USER, Map.of("tier", "own value wins"));
      // Clearing affects only later tracks: a and b, already queued, keep tier, which shows super
      // properties are applied at track time and not at flush.
      client.clearSuperProperties();
      client.track("c", USER, Map.of());
      client.flush();
      List<Map<String, Object>> events = collector.events();
      assertEquals("gold", part(events.get(0), "properties").get("tier"));
      assertFalse(part(events.get(0), "properties").containsKey("region"));
      assertEquals("own value wins", part(events.get(1), "properties").get("tier"));
      assertFalse(part(events.get(2), "properties").containsKey("tier"));
      assertTrue(client.getSuperProperties().isEmpty());
    }
  }

  @Test
  void sendsIdentityProfileGroupAndItemOperations() throws Exception {
    try (Collector collector = new Collector()) {
      ServerClient client = client(collector).build();
      // Options carry the identity plus a context that is sent as the event's context.
      ServerOperationOptions options = ServerOperationOptions.builder(USER).context(Map.of("via", "options")).build();
      // trackSignup sends $identity_login with the user id and the anonymous id together in the
      // identity.
      assertTrue(client.trackSignup("user-1", "anon-1"));
      assertTrue(client.trackSignup("user-1", "anon-1", ServerOperationOptions.builder(USER).eventId("op-event-0001").build()));
      assertTrue(client.group(USER, "acme", Map.of("plan", "pro")));
      // A null traits map is accepted for group.
      assertTrue(client.group(options, "acme", null));
      assertTrue(client.profileSet(USER, Map.of("name", "Ada")));
      assertTrue(client.profileSetOnce(USER, Map.of("firstSeen", "2026")));
      assertTrue(client.profileIncrement(USER, Map.of("logins", 1)));
      assertTrue(client.profileAppend(USER, Map.of("tags", List.of("a", "b"))));
      assertTrue(client.profileUnset(USER, List.of("name")));
      // profileClear is sent under the same event name as profileUnset, namely $profile_unset.
      assertTrue(client.profileClear(options, List.of("tags")));
      assertTrue(client.profileDelete(USER));
      assertTrue(client.itemSet(USER, "book", "b-1", Map.of("title", "Dune")));
      assertTrue(client.itemDelete(USER, "book", "b-1"));
      // A reserved key refuses the profile call, so only 13 of the 14 operations reach the
      // collector.
      assertFalse(client.profileSet(USER, Map.of("$reserved", 1)));
      assertEquals(13, client.flush().getAccepted());
      assertEquals(List.of("$identity_login", "$identity_login", "$group", "$group", "$profile_set",
          "$profile_set_once", "$profile_increment", "$profile_append", "$profile_unset", "$profile_unset",
          "$profile_delete", "$item_set", "$item_delete"), collector.names());
      Map<String, Object> signup = collector.events().get(1);
      assertEquals("op-event-0001", signup.get("eventId"));
      assertEquals(Map.of("userId", "user-1", "anonymousId", "anon-1"), part(signup, "identity"));
      // Group traits are nested under properties.traits rather than merged into properties.
      assertEquals(Map.of("plan", "pro"), part(part(collector.events().get(2), "properties"), "traits"));
      assertEquals(Map.of("via", "options"), part(collector.events().get(3), "context"));
    }
  }

  @Test
  void tracksLifecycleEvents() throws Exception {
    try (Collector collector = new Collector()) {
      ServerClient client = client(collector).build();
      ServerOperationOptions options = ServerOperationOptions.builder(USER).build();
      // The STARTED and FAILED events share one operation id so that they describe the same run.
      assertTrue(client.trackLifecycle(ServerLifecycleOperation.builder(options, Kind.JOB, "nightly", Phase.STARTED, "op-0000001").build()));
      assertTrue(client.trackLifecycleDetailed(ServerLifecycleOperation.builder(options, Kind.JOB, "nightly", Phase.FAILED, "op-0000001")
          .durationMs(120).errorType("Timeout").attributes(Map.of("shard", 3)).build()).isAccepted());
      client.flush();
      Map<String, Object> failed = part(collector.events().get(1), "properties");
      assertEquals("$server_lifecycle", collector.events().get(1).get("eventName"));
      assertEquals("failed", failed.get("$lifecycle_phase"));
      assertEquals("job", failed.get("$lifecycle_kind"));
      // Lifecycle fields appear under $-prefixed property names, while attributes stay a nested
      // map; numbers arrive as doubles.
      assertEquals(120.0, failed.get("$duration_ms"));
      assertEquals("Timeout", failed.get("$error_type"));
      assertEquals(Map.of("shard", 3.0), failed.get("attributes"));
      assertEquals("started", part(collector.events().get(0), "properties").get("$lifecycle_phase"));
    }
  }

  @Test
  void controlsDelivery() throws Exception {
    try (Collector collector = new Collector()) {
      // With batchSize 2 and a 60-second interval, it is the second track that triggers delivery,
      // so no flush call is needed.
      ServerClient bySize = ServerClient.builder(collector.endpoint(), KEY).batchSize(2).flushIntervalMs(60_000).build();
      bySize.track("a", USER, Map.of());
      bySize.track("b", USER, Map.of());
      await(() -> collector.events().size() == 2);
      assertEquals(0, bySize.close(5_000).getUnresolved());

      // Here the 20 ms interval timer alone delivers the single event.
      ServerClient byTime = ServerClient.builder(collector.endpoint(), KEY).flushIntervalMs(20).build();
      byTime.track("c", USER, Map.of());
      await(() -> collector.events().size() == 3);
      // After stop, close does not return a result but throws InterruptedException.
      byTime.stop();
      assertThrows(InterruptedException.class, byTime::close);

      // Builds the runtime directly, with a MemoryEventStore and a snapshot factory that stamps
      // version 1.0.0, ClientDefaults' clock and a new id.
      ServerRuntime withStore = ServerRuntime.create("1.0.0", 10, 10, new JdkHttpTransport(collector.endpoint(), KEY, 5_000, 5_000),
          3, 50, 1_000, ClientDefaults.nowMillis(), ClientDefaults.newId(),
          request -> EventSnapshotFactory.create(request, "1.0.0", ClientDefaults.nowMillis(), ClientDefaults.newId()), new MemoryEventStore());
      withStore.track("c2", USER, Map.of(), Map.of());
      // No flush is called, so waiting out the default interval leaves the runtime's own timer to
      // deliver c2.
      Thread.sleep(ClientDefaults.FLUSH_INTERVAL_MS);
      await(() -> collector.events().size() == 4);
      withStore.stop();

      ServerClient gzip = client(collector).gzip(true).build();
      gzip.track("d", USER, Map.of());
      assertEquals(1, gzip.flush(5_000).getAccepted());
      gzip.track("e", USER, Map.of());
      // close also delivers what is still queued; a second close has nothing left, and a closed
      // client refuses new events.
      assertEquals(1, gzip.close().getAccepted());
      assertEquals(0, gzip.close(5_000).getAccepted());
      assertFalse(gzip.track("f", USER, Map.of()));
      // Every path delivered its events exactly once and in order.
      assertEquals(List.of("a", "b", "c", "c2", "d", "e"), collector.names());
    }
  }

  @Test
  void appliesTheDeliveryRules() throws Exception {
    // A 1,500-byte body cap cannot take all four 300-character events at once, so the client
    // splits the batch; all four still arrive in order.
    try (Collector collector = new Collector(1_500)) {
      ServerClient client = client(collector).build();
      for (int i = 0; i < 4; i++) client.track("e" + i, USER, Map.of("padding", "x".repeat(300)));
      FlushResult split = client.flush();
      assertEquals(4, split.getAccepted());
      assertEquals(List.of("e0", "e1", "e2", "e3"), collector.names());

      // A wrong key gets 401, and the event is rejected and dropped instead of being kept for
      // retry.
      ServerClient wrongKey = ServerClient.builder(collector.endpoint(), "wrong").flushIntervalMs(0).build();
      wrongKey.track("refused", USER, Map.of());
      assertEquals(1, wrongKey.flush().getRejected());
      assertEquals(0, wrongKey.queueSize());
      assertEquals(401, wrongKey.diagnostics().getLastDeliveryFailure().getStatus());
      assertEquals(4, collector.events().size());
    }
  }

  @Test
  void reportsQueueSizeAndDiagnostics() throws Exception {
    try (Collector collector = new Collector()) {
      ServerClient client = client(collector).maxQueueSize(2).build();
      client.track("a", USER, Map.of());
      client.track("b", USER, Map.of());
      assertFalse(client.track("c", USER, Map.of()));
      assertEquals(2, client.queueSize());
      DiagnosticsSnapshot before = client.diagnostics();
      assertEquals(2, before.getQueuedEvents());
      // queueCapacity reports the configured maximum, not the current fill.
      assertEquals(2, before.getQueueCapacity());
      assertEquals(1, before.getQueueFullEvents());
      assertEquals("open", before.getState());
      // close delivers both queued events, which leaves the queue empty and no failure recorded.
      client.close();
      DiagnosticsSnapshot after = client.diagnostics();
      assertEquals(0, after.getQueueSize());
      assertEquals(2, after.getAcceptedEvents());
      assertEquals("closed", after.getState());
      assertNull(after.getLastDeliveryFailure());
    }
  }

  @Test
  void enrichesAndRedactsEvents() throws Exception {
    try (Collector collector = new Collector()) {
      ServerClient client = client(collector)
          .defaultContext(Map.of("service", "billing", "environment", "prod"))
          .dynamicProperties(() -> Map.of("region", "eu"))
          .dynamicContext(() -> Map.of("host", "node-1", "environment", "dynamic"))
          .redactedPropertyNames(Set.of("email"))
          .build();
      // Only email is configured, yet password and api_key are redacted as well; Email matches
      // despite its case, and keys inside nested maps are redacted too.
      client.track("signed_in", USER, Map.of("password", "p", "Email", "a@b", "nested", Map.of("api_key", "k"), "plan", "pro"),
          Map.of("environment", "event"));
      client.flush();
      Map<String, Object> event = collector.events().get(0);
      assertEquals(Map.of("password", "[REDACTED]", "Email", "[REDACTED]", "nested", Map.of("api_key", "[REDACTED]"),
          "plan", "pro", "region", "eu", "$lib", "java", "$lib_version", "1.0.0"), part(event, "properties"));
      // The per-event environment wins over both the dynamic and the default value, while service
      // and host come from the default and dynamic contexts.
      assertEquals(Map.of("service", "billing", "environment", "event", "host", "node-1"), part(event, "context"));
    }
  }

  @Test
  void carriesThePerThreadRequestContext() throws Exception {
    try (Collector collector = new Collector()) {
      RequestContextScope scope = new RequestContextScope();
      // scope.provider() reads the calling thread's open scope each time an event is tracked.
      ServerClient client = client(collector).dynamicContext(scope.provider()).build();
      try (RequestContextScope.Scope open = scope.open(RequestContextScope.Context.builder().requestId("req-1").traceId("trace-1").build())) {
        assertEquals(Map.of("requestId", "req-1", "traceId", "trace-1"), scope.current());
        client.track("inside", USER, Map.of());
      }
      client.track("outside", USER, Map.of());
      client.flush();
      assertEquals(Map.of("requestId", "req-1", "traceId", "trace-1"), part(collector.events().get(0), "context"));
      // With no scope open, the event carries no context key at all rather than an empty map.
      assertNull(collector.events().get(1).get("context"));
    }
  }

  @Test
  void keepsQueuedEventsAcrossARestart() throws Exception {
    Path path = dir.resolve("queue.json");
    try (Collector collector = new Collector()) {
      FileEventStore store = new FileEventStore(path);
      ServerClient first = client(collector).eventStore(store).build();
      ServerIdentity device = ServerIdentity.builder().deviceId("d1").build();
      ServerIdentity bound = ServerIdentity.builder().userId("u2").tenantId("t1").identityBindings(Map.of("crm:account", "A1")).build();
      first.track("on_device", device, Map.of());
      first.track("bound", bound, Map.of());
      // stop leaves the undelivered events in the store, and the store is closed before a second
      // FileEventStore opens the same path.
      first.stop();
      store.close();

      FileEventStore reopened = new FileEventStore(path);
      ServerClient second = client(collector).eventStore(reopened).build();
      // The reopened client starts with both stored events queued.
      assertEquals(2, second.queueSize());
      assertEquals(2, second.flush().getAccepted());
      reopened.close();
      // Each identity comes back with only the fields that were set, including the bindings map.
      assertEquals(Map.of("deviceId", "d1"), part(collector.events().get(0), "identity"));
      assertEquals(Map.of("userId", "u2", "tenantId", "t1", "identityBindings", Map.of("crm:account", "A1")),
          part(collector.events().get(1), "identity"));
    }
  }

  @Test
  void deliversOneEventSynchronously() throws Exception {
    try (Collector collector = new Collector()) {
      DirectConsumer consumer = new DirectConsumer(DirectConsumerOptions.builder(
          new JdkHttpTransport(collector.endpoint(), KEY, 3_000, 5_000)).build());
      // accept delivers synchronously: the collector already holds the event when it returns.
      assertEquals(DirectOutcome.ACCEPTED, consumer.accept(event("evt-direct-1")).getOutcome());
      assertEquals(List.of("order_paid"), collector.names());
      assertEquals(1, consumer.diagnostics().getAccepted());
      consumer.close();
      assertTrue(consumer.diagnostics().isClosed());
      // A closed consumer refuses further events with IllegalStateException.
      assertThrows(IllegalStateException.class, () -> consumer.accept(event("evt-direct-2")));
    }
  }

  @Test
  void logsEventsAsJsonLinesInSealedSegments() throws Exception {
    // The clock fixed at 7 ms drives both the segment's file name and each record's writtenAt.
    LoggingConsumer consumer = new LoggingConsumer(LoggingConsumerOptions.builder(dir, "1.0.0").nowMillis(() -> 7L).build());
    consumer.accept(event("evt-log-0001"));
    consumer.accept(event("evt-log-0002"));
    // flush followed by close leaves exactly one sealed segment holding both records.
    consumer.flush();
    consumer.close();
    assertEquals(2, consumer.diagnostics().getAcceptedRecords());
    List<Path> files;
    try (var listing = Files.list(dir)) {
      files = listing.collect(Collectors.toList());
    }
    assertEquals(1, files.size());
    // The name encodes 7 ms after the epoch as 19700101T000000.007000000Z, followed by segment
    // number 000001.
    assertTrue(files.get(0).getFileName().toString().matches("track-business-events-19700101T000000\\.007000000Z-000001\\.jsonl"));
    List<String> lines = Files.readAllLines(files.get(0));
    assertEquals(2, lines.size());
    // Each line wraps the event together with its writtenAt time.
    Map<?, ?> record = (Map<?, ?>) JsonDecoder.decode(lines.get(1));
    assertEquals(7.0, record.get("writtenAt"));
    assertEquals("evt-log-0002", ((Map<?, ?>) record.get("event")).get("eventId"));
  }

  @Test
  void relaysTheServicesOutbox() throws Exception {
    try (Collector collector = new Collector()) {
      DirectConsumer consumer = new DirectConsumer(DirectConsumerOptions.builder(
          new JdkHttpTransport(collector.endpoint(), KEY, 3_000, 5_000)).build());
      Outbox outbox = new Outbox().add("r1", "collector", event("evt-relay-1")).add("r2", "collector", event("evt-relay-2"));
      // runOnce(10) may claim up to ten records, so both are claimed and delivered in one run.
      OutboxRelayResult result = new OutboxRelay(outbox, consumer, "collector", 1_000).runOnce(10);
      assertEquals(2, result.getClaimed());
      assertEquals(2, result.getAccepted());
      // Each record ends with its own "accepted" outcome.
      assertEquals(Map.of("r1", "accepted", "r2", "accepted"), outbox.outcomes);
      assertEquals(List.of("evt-relay-1", "evt-relay-2"),
          collector.events().stream().map(e -> e.get("eventId")).collect(Collectors.toList()));
    }
  }
}
