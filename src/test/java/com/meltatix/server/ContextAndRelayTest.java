/*
 * Covers RequestContextScope, which stacks contexts per thread and validates client data against
 * an injectable clock, and OutboxRelay, which claims records from an Outbox, delivers them through
 * a DirectConsumer and writes one outcome per record. Failures come from lambda BatchTransports:
 * one fails only its first call, one sleeps, and one acknowledges another batch id. The Outbox
 * exposes its outcomes map, ready list and leaseHeld flag so the tests can inspect and steer the
 * relay.
 */
package com.meltatix.server;

import com.meltatix.server.consumer.DirectConsumer;
import com.meltatix.server.consumer.DirectConsumerOptions;
import com.meltatix.server.context.RequestContextScope;
import com.meltatix.server.context.RequestContextScope.Client;
import com.meltatix.server.context.RequestContextScope.Context;
import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.relay.ClaimedOutboxRecord;
import com.meltatix.server.relay.OutboxRelay;
import com.meltatix.server.relay.OutboxRelayCommitUnknownException;
import com.meltatix.server.relay.OutboxRelayResult;
import com.meltatix.server.transport.BatchTransport;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import static com.meltatix.server.JobsTest.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The per-thread request context, and the outbox relay over the direct consumer. */
class ContextAndRelayTest {
  @Test
  void nestsScopesPerThreadAndDropsAnExpiredClient() throws Exception {
    // The clock starts at 500, inside the client's validity window of 0 to 1,000.
    AtomicLong now = new AtomicLong(500);
    RequestContextScope scope = new RequestContextScope(now::get);
    Client client = Client.builder("web", 0, 1_000, "granted").campaign(Map.of("source", "news")).build();
    RequestContextScope.Scope outer = scope.open(Context.builder().requestId("outer").client(client).build());
    RequestContextScope.Scope inner = scope.open(Context.builder().requestId("inner").build());
    // current reflects only the innermost open scope; the outer scope's client is not merged into
    // it.
    assertEquals(Map.of("requestId", "inner"), scope.current());
    // In order, these are refused: a 129-character requestId, a consent of denied, the platform
    // tv, an expiry 300,001 ms after issue, and a campaign key of utm.
    for (Context invalid : List.of(Context.builder().requestId("r".repeat(129)).build(),
        Context.builder().client(Client.builder("web", 0, 1_000, "denied").build()).build(),
        Context.builder().client(Client.builder("tv", 0, 1_000, "granted").build()).build(),
        Context.builder().client(Client.builder("web", 0, 300_001, "granted").build()).build(),
        Context.builder().client(Client.builder("web", 0, 1_000, "granted").campaign(Map.of("utm", "x")).build()).build())) {
      assertThrows(IllegalArgumentException.class, () -> scope.open(invalid));
    }
    // Closing inner exposes outer again, with its client rendered as a nested map of every client
    // field.
    inner.close();
    assertEquals(Map.of("platform", "web", "issuedAt", 0L, "expiresAt", 1_000L, "consent", "granted",
        "campaign", Map.of("source", "news")), scope.current().get("client"));
    // With now equal to expiresAt (1,000), the client is dropped, so expiry takes effect at the
    // boundary itself.
    now.set(1_000);
    assertEquals(Map.of("requestId", "outer"), scope.current());
    // A second close of inner leaves outer open.
    inner.close();
    assertEquals("outer", scope.current().get("requestId"));
    // Closing a scope from another thread throws IllegalStateException, and that other thread sees
    // an empty context because scopes are kept per thread.
    ExecutionException elsewhere = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(outer::close).get());
    assertInstanceOf(IllegalStateException.class, elsewhere.getCause());
    assertEquals(Map.of(), CompletableFuture.supplyAsync(scope::current).get());
    outer.close();
    assertEquals(Map.of(), scope.current());
  }

  @Test
  void relaysEachRecordToOneOutcomeWithAStableBatchId() throws Exception {
    // Every batch id the transport sees is recorded, so the id of the retry can be compared with
    // the id of the failed attempt.
    List<String> batchIds = new ArrayList<>();
    BatchTransport failingOnce = batch -> {
      batchIds.add(batch.getBatchId());
      if (batchIds.size() == 1) throw new IllegalStateException("collector down");
      return new BatchResponse(batch.getBatchId(), true, null);
    };
    DirectConsumer consumer = new DirectConsumer(DirectConsumerOptions.builder(failingOnce).build());
    Outbox outbox = new Outbox().add("r1", "collector", event("evt-relay-1"));
    OutboxRelay relay = new OutboxRelay(outbox, consumer, "collector");
    // The first delivery throws, so the record counts as unresolved and is released with
    // "delivery-failed" instead of being lost.
    OutboxRelayResult first = relay.runOnce(5);
    assertEquals(1, first.getUnresolved());
    assertEquals("released delivery-failed", outbox.outcomes.get("r1"));
    // Re-adding r1 lets the next run deliver it, and the last assertion shows the retry reused the
    // failed attempt's batch id.
    outbox.add("r1", "collector", event("evt-relay-1"));
    assertEquals(1, relay.runOnce(5).getAccepted());
    assertEquals("accepted", outbox.outcomes.get("r1"));
    assertEquals(batchIds.get(0), batchIds.get(1));

    // A record addressed to a destination other than the relay's own makes runOnce throw
    // IllegalStateException.
    outbox.add("r2", "elsewhere", event("evt-relay-2"));
    assertThrows(IllegalStateException.class, () -> relay.runOnce(5));
    // A ready record whose claim carries "stolen" ends in OutboxRelayCommitUnknownException, which
    // reports r3's id.
    outbox.ready.add(new ClaimedOutboxRecord("r3", "collector", 1L, "stolen", 1, event("evt-relay-3")));
    assertEquals("r3", assertThrows(OutboxRelayCommitUnknownException.class, () -> relay.runOnce(5)).getRecordId());
    assertThrows(IllegalArgumentException.class, () -> relay.runOnce(0));
  }

  @Test
  void reportsALostLeaseAsCommitUnknownAndAMismatchedAcknowledgementAsAFailure() throws Exception {
    // Delivery takes 100 ms while the relay is given 5 and the outbox reports the lease as not
    // held, so runOnce ends in commit-unknown and writes no outcome.
    DirectConsumer slow = new DirectConsumer(DirectConsumerOptions.builder(batch -> {
      Thread.sleep(100);
      return new BatchResponse(batch.getBatchId(), true, null);
    }).build());
    Outbox outbox = new Outbox().add("r1", "collector", event("evt-relay-1"));
    outbox.leaseHeld = false;
    assertThrows(OutboxRelayCommitUnknownException.class, () -> new OutboxRelay(outbox, slow, "collector", 5).runOnce(1));
    assertTrue(outbox.outcomes.isEmpty());

    // An acknowledgement under the id "other" fails accept with ProtocolException and is not
    // counted as accepted; through the relay, the same mismatch counts as unresolved.
    DirectConsumer mismatched = new DirectConsumer(DirectConsumerOptions.builder(batch -> new BatchResponse("other", true, null)).build());
    assertThrows(ProtocolException.class, () -> mismatched.accept(event("evt-direct-1")));
    assertEquals(0, mismatched.diagnostics().getAccepted());
    outbox.add("r2", "collector", event("evt-relay-2"));
    assertEquals(1, new OutboxRelay(outbox, mismatched, "collector").runOnce(1).getUnresolved());
  }
}
