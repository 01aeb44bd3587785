/*
 * Runs a real HttpServer on a loopback port chosen by the system, answering each request from a
 * per-test script and, once the script is empty, acknowledging the batch id it received. Each
 * request's path and X-Idempotency-Key header go into requests, so tests can count attempts and
 * compare keys. Clients use flushIntervalMs(0) and retryDelayMs(1), so only explicit flush calls
 * send and retries pause briefly. After each failure, tests check the thrown exception, the queue
 * size and the diagnostics. JUnit creates a new instance, and so a new server, for every test
 * method.
 */
package com.meltatix.server;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.exception.TransportException;
import com.meltatix.server.internal.codec.JsonDecoder;
import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.model.FlushResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import static com.meltatix.server.Collector.KEY;
import static com.meltatix.server.Collector.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Retries, splitting, dead-lettering, redirects, acknowledgement and timeouts of delivery. */
class DeliveryTest {
  /** A collector that answers from a script, then acknowledges; it records each request's path and key. */
  private final Deque<String[]> script = new ArrayDeque<>();
  private final List<String> requests = new ArrayList<>();
  private final HttpServer server;

  DeliveryTest() throws IOException {
    // Binding to port 0 picks a free port, which port reads back for URLs and for the PORT
    // placeholder.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  /** Scripts one answer: status, then header name and value pairs; a body after "body". */
  private DeliveryTest then(String... answer) {
    script.add(answer);
    return this;
  }

  private void answer(HttpExchange exchange) throws IOException {
    // The whole request body is read before answering, because the default reply needs its
    // batchId.
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Idempotency-Key"));
    // poll consumes one scripted answer per request, and an empty script falls back to a bare 200.
    String[] answer = script.isEmpty() ? new String[] {"200"} : script.poll();
    // The default reply echoes the request's batchId, so the client's acknowledgement check passes
    // unless a "body" entry replaces it.
    String reply = "{\"batchId\":\"" + ((Map<?, ?>) JsonDecoder.decode(body)).get("batchId") + "\",\"accepted\":\"all\"}";
    // Entries after the status come in pairs; "body" swaps the reply, and any other pair sets a
    // header, with PORT replaced by this server's port so that a Location can target it under
    // another host name.
    for (int i = 1; i < answer.length; i += 2) {
      if (answer[i].equals("body")) reply = answer[i + 1];
      else exchange.getResponseHeaders().set(answer[i], answer[i + 1].replace("PORT", "" + port()));
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private int port() {
    return server.getAddress().getPort();
  }

  /**
   * Each client starts with one tracked event, so a flush has something to send.
   */
  private ServerClient client() throws IOException {
    ServerClient client = ServerClient.builder("http://127.0.0.1:" + port() + "/v1/batch", KEY)
        .flushIntervalMs(0).retryDelayMs(1).build();
    assertTrue(client.track("order_paid", USER, Map.of()));
    return client;
  }

  @Test
  void retriesTooManyRequestsAndServerErrorsWithOneIdempotencyKeyHonouringRetryAfter() throws Exception {
    // Scripts three failures: a 429 with Retry-After of 0.3 seconds, then a 408, then a 503.
    then("429", "Retry-After", "0.3").then("408").then("503");
    ServerClient client = client();
    long start = System.nanoTime();
    // Three attempts are the default: the 503 of the third ends this flush and keeps the event.
    TransportException failure = assertThrows(TransportException.class, client::flush);
    assertEquals(503, failure.getStatus());
    // At least 300 ms must pass, which shows the fractional Retry-After was honoured rather than
    // the 1 ms retry delay.
    assertTrue(System.nanoTime() - start >= 300_000_000L, "Retry-After was not honoured");
    assertEquals(3, requests.size());
    // Once the attempts run out, the event stays queued for a later flush.
    assertEquals(1, client.queueSize());
    assertEquals("http", client.diagnostics().getLastDeliveryFailure().getKind());
    // retriedEvents counts the one retried event, even though it was sent three times.
    assertEquals(1, client.diagnostics().getRetriedEvents());
    assertEquals(1, client.flush().getAccepted());
    // All four requests, including the later successful one, carried the same idempotency key.
    assertEquals(1, requests.stream().map(r -> r.split(" ")[1]).distinct().count());
  }

  @Test
  void splitsOnPayloadTooLargeDownToSingleEventsThatAreDeadLettered() throws Exception {
    // With a 100-byte body cap even a single event is too big, so the batch is split down to
    // single events and each is rejected and dropped, with 413 recorded as the last failure.
    try (Collector collector = new Collector(100)) {
      ServerClient client = ServerClient.builder(collector.endpoint(), KEY).flushIntervalMs(0).build();
      for (int i = 0; i < 3; i++) client.track("e" + i, USER, Map.of());
      FlushResult result = client.flush();
      assertEquals(3, result.getRejected());
      assertEquals(0, client.queueSize());
      assertEquals(413, client.diagnostics().getLastDeliveryFailure().getStatus());
    }
  }

  @Test
  void followsSameOriginRedirectsAndRefusesOthers() throws Exception {
    // A 307 with a relative Location stays on the same origin, so it is followed and the second
    // request goes to /moved.
    then("307", "Location", "/moved");
    ServerClient client = client();
    assertEquals(1, client.flush().getAccepted());
    assertEquals("/moved", requests.get(1).split(" ")[0]);

    then("308", "Location", "http://localhost:PORT/elsewhere");
    client.track("again", USER, Map.of());
    assertThrows(ProtocolException.class, client::flush);
    assertEquals(3, requests.size());
    assertEquals(1, client.queueSize());
    assertEquals("protocol", client.diagnostics().getLastDeliveryFailure().getKind());
  }

  @Test
  void refusesAnAcknowledgementOfAnotherBatch() throws Exception {
    // Acknowledges a batch id the client never sent.
    then("200", "body", "{\"batchId\":\"batch_other\",\"accepted\":\"all\"}");
    ServerClient client = client();
    assertEquals("batch response ID mismatch", assertThrows(ProtocolException.class, client::flush).getMessage());
    assertEquals(1, client.queueSize());
    // The script is now empty, so the retried batch is acknowledged normally and accepted.
    assertEquals(1, client.flush().getAccepted());
  }

  @Test
  void timesOutFlushAndCloseWhileTheCollectorHangs() throws Exception {
    // The latch holds the transport inside its call until the test releases it.
    CountDownLatch hang = new CountDownLatch(1);
    ServerClient client = ServerClient.builder("http://127.0.0.1:1/", KEY).flushIntervalMs(0).transport(batch -> {
      hang.await();
      return new BatchResponse(batch.getBatchId(), true, null);
    }).build();
    client.track("slow", USER, Map.of());
    // flush(50) and close(50) both give up after 50 ms while the send is still blocked.
    assertThrows(TimeoutException.class, () -> client.flush(50));
    assertThrows(TimeoutException.class, () -> client.close(50));
    hang.countDown();
    // Once released, the client reports closed even though close(50) timed out.
    assertEquals("closed", client.diagnostics().getState());
    assertThrows(IllegalArgumentException.class, () -> client.flush(-1));
  }
}
