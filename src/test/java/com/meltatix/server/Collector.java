/*
 * Wraps CollectorStub as an AutoCloseable on a free port, together with the key and user that the
 * tests share, and reads back what the stub accepted. The stub prints into an in-memory buffer,
 * and events re-parses that whole buffer on every call, so its result grows as delivery proceeds
 * and await can poll it.
 */
package com.meltatix.server;

import com.meltatix.server.internal.codec.JsonDecoder;
import com.meltatix.server.model.ServerIdentity;
import stubs.CollectorStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The collector stand-in of stubs/, started in-process on a free port, with what it printed. */
public final class Collector implements AutoCloseable {
  public static final String KEY = "test-key";
  public static final ServerIdentity USER = ServerIdentity.builder().userId("user-1").build();

  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final CollectorStub stub;

  public Collector() throws IOException {
    // Long.MAX_VALUE leaves request bodies effectively unbounded, whereas the other constructor
    // lets a test set a byte cap to provoke size refusals.
    this(Long.MAX_VALUE);
  }

  public Collector(long maxBodyBytes) throws IOException {
    // Port 0 asks for any free port, and the autoflushing PrintStream writes each printed line
    // into the buffer straight away.
    stub = new CollectorStub(0, KEY, maxBodyBytes, new PrintStream(printed, true, StandardCharsets.UTF_8));
  }

  public String endpoint() {
    return "http://127.0.0.1:" + stub.port() + "/v1/batch";
  }

  /** The events the stand-in accepted, in order. */
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> events() {
    List<Map<String, Object>> events = new ArrayList<>();
    // Each non-empty line is parsed with JsonDecoder, so every number comes back as a Double; for
    // example, an amount sent as 5 reads as 5.0.
    for (String line : printed.toString(StandardCharsets.UTF_8).split("\n")) {
      if (!line.isEmpty()) events.add((Map<String, Object>) JsonDecoder.decode(line));
    }
    return events;
  }

  public List<Object> names() {
    List<Object> names = new ArrayList<>();
    for (Map<String, Object> event : events()) names.add(event.get("eventName"));
    return names;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> part(Map<String, Object> event, String key) {
    return (Map<String, Object>) event.get(key);
  }

  public static void await(BooleanSupplier condition) throws InterruptedException {
    // The condition is polled every 10 ms for up to 5 seconds, and the final assertTrue turns a
    // miss into a test failure instead of a hang.
    long deadline = System.nanoTime() + 5_000_000_000L;
    while (!condition.getAsBoolean() && System.nanoTime() < deadline) Thread.sleep(10);
    assertTrue(condition.getAsBoolean(), "condition not reached in time");
  }

  @Override
  public void close() {
    stub.close();
  }
}
