/*
 * Stand-in for the collector server, which is outside this project and cannot be had here. It
 * takes the batches HttpUrlConnectionEngine posts and answers the way BatchResponseCodec accepts:
 * it listens on 127.0.0.1, checks the X-Project-Key header (401), a body limit (413), gunzips a
 * body sent with Content-Encoding gzip, requires a string batchId and a non-empty events list whose
 * items carry eventId and eventName (400), prints each accepted event as one JSON line and answers
 * 200 with {"batchId":"<id>","accepted":"all"}.
 *
 * Run: java -cp target/classes stubs/CollectorStub.java <port, 0 for a free one> <projectKey> [maxBodyBytes]
 */
package stubs;

import com.meltatix.server.internal.codec.JsonDecoder;
import com.meltatix.server.internal.codec.JsonEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class CollectorStub implements AutoCloseable {
  private final HttpServer server;
  private final String projectKey;
  private final long maxBodyBytes;
  private final PrintStream out;

  public CollectorStub(int port, String projectKey, long maxBodyBytes, PrintStream out) throws IOException {
    this.projectKey = projectKey;
    this.maxBodyBytes = maxBodyBytes;
    this.out = out;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: CollectorStub <port> <projectKey> [maxBodyBytes]");
      System.exit(2);
    }
    CollectorStub stub = new CollectorStub(Integer.parseInt(args[0]), args[1],
        args.length > 2 ? Long.parseLong(args[2]) : Long.MAX_VALUE, System.out);
    System.err.println("collector stand-in listening on http://127.0.0.1:" + stub.port() + "/");
  }

  public int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "{\"error\":\"method not allowed\"}");
      } else if (!projectKey.equals(exchange.getRequestHeaders().getFirst("X-Project-Key"))) {
        answer(exchange, 401, "{\"error\":\"unknown project key\"}");
      } else {
        byte[] body = read(exchange.getRequestBody(), maxBodyBytes);
        if (body == null) {
          answer(exchange, 413, "{\"error\":\"body too large\"}");
          return;
        }
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
          body = read(new GZIPInputStream(new ByteArrayInputStream(body)), Long.MAX_VALUE);
        }
        Object batch;
        try {
          batch = JsonDecoder.decode(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException malformed) {
          batch = null;
        }
        if (!valid(batch)) {
          answer(exchange, 400, "{\"error\":\"invalid batch\"}");
          return;
        }
        Map<?, ?> map = (Map<?, ?>) batch;
        for (Object event : (List<?>) map.get("events")) {
          out.println(JsonEncoder.encode(event));
        }
        out.flush();
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("batchId", map.get("batchId"));
        ack.put("accepted", "all");
        answer(exchange, 200, JsonEncoder.encode(ack));
      }
    } finally {
      exchange.close();
    }
  }

  private static boolean valid(Object batch) {
    if (!(batch instanceof Map) || !(((Map<?, ?>) batch).get("batchId") instanceof String)) {
      return false;
    }
    Object events = ((Map<?, ?>) batch).get("events");
    if (!(events instanceof List) || ((List<?>) events).isEmpty()) {
      return false;
    }
    for (Object event : (List<?>) events) {
      if (!(event instanceof Map) || !(((Map<?, ?>) event).get("eventId") instanceof String)
          || !(((Map<?, ?>) event).get("eventName") instanceof String)) {
        return false;
      }
    }
    return true;
  }

  /** Reads the whole stream, so the client can finish sending; null when it held over limit bytes. */
  private static byte[] read(InputStream input, long limit) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    long total = 0;
    for (int count; (count = input.read(chunk)) != -1; ) {
      total += count;
      if (total <= limit) {
        buffer.write(chunk, 0, count);
      }
    }
    return total > limit ? null : buffer.toByteArray();
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
