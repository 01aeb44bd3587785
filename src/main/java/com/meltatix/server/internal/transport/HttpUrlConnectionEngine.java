/*
 * Posts one batch to the collector as JSON using only the JDK HTTP client. send hands the work to
 * a shared pool of daemon threads and waits on a future until one overall deadline, which is the
 * connect timeout plus the read timeout. exchange encodes the body once and posts it, following up
 * to three same-origin redirects through CollectorRedirectPolicy. It then reads a 2xx body of up
 * to 1 MiB and decodes it with BatchResponseCodec. exchangeRunning limits each instance to one
 * exchange at a time, and remainingMillis re-checks the deadline between steps.
 */
package com.meltatix.server.internal.transport;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.exception.MeltaTixServerException;
import com.meltatix.server.exception.TransportException;
import com.meltatix.server.internal.codec.BatchResponseCodec;
import com.meltatix.server.internal.codec.EventPayloadCodec;
import com.meltatix.server.internal.codec.JsonEncoder;
import com.meltatix.server.model.Batch;
import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.model.SdkVersion;
import com.meltatix.server.transport.BatchTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

/**
 * Dependency-free {@link BatchTransport} over {@link java.net.HttpURLConnection}.
 */
public final class HttpUrlConnectionEngine implements BatchTransport {
    /** Upper bound for a collector response body. */
    private static final int MAX_COLLECTOR_RESPONSE_BYTES = 1024 * 1024;
    /** Blocking socket calls cannot be interrupted; daemon workers avoid pinning JVM exit. */
    private static final ThreadPoolExecutor HTTP_WORKERS = new ThreadPoolExecutor(
            0,
            8,
            30L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            runnable -> {
                // The core size is 0 and the queue is a SynchronousQueue, so no task ever waits. A
                // ninth concurrent exchange across all instances is rejected at once, and idle
                // threads end after 30 seconds.
                Thread thread = new Thread(runnable, "track-business-http");
                thread.setDaemon(true);
                return thread;
            });

    private final URL endpoint;
    private final String projectKey;
    private final String sdkVersion;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean gzip;
    /**
     * Set when send claims the exchange and cleared only by the worker or by a rejected submit. A
     * caller that timed out cannot start another exchange until the abandoned worker finishes.
     */
    private final AtomicBoolean exchangeRunning = new AtomicBoolean();

    /**
     * Same as the full constructor, with request compression off.
     */
    public HttpUrlConnectionEngine(String endpoint, String projectKey, String sdkVersion, int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        this(endpoint, projectKey, sdkVersion, connectTimeoutMs, readTimeoutMs, false);
    }

    public HttpUrlConnectionEngine(String endpoint, String projectKey, String sdkVersion, int connectTimeoutMs, int readTimeoutMs,
            boolean gzip) throws IOException {
        // Timeouts of 0 are allowed and mean defaults in send. Negative timeouts and an sdkVersion
        // over 64 chars are rejected. No connection is opened here.
        if (endpoint == null || endpoint.isEmpty() || projectKey == null || projectKey.isEmpty()
                || sdkVersion == null || sdkVersion.isEmpty() || sdkVersion.length() > 64 || connectTimeoutMs < 0
                || readTimeoutMs < 0) {
            throw new IllegalArgumentException("invalid HTTP transport options");
        }
        // new URL throws MalformedURLException, an IOException, for unparsable text. The check
        // that follows also refuses non-http schemes and an empty host.
        URL url = new URL(endpoint);
        if ((!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol()))
                || url.getHost() == null || url.getHost().isEmpty()) {
            throw new IllegalArgumentException("endpoint must be a valid http or https URL");
        }
        this.endpoint = url;
        this.projectKey = projectKey;
        this.sdkVersion = sdkVersion;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.gzip = gzip;
    }

    @Override
    public BatchResponse send(Batch batch) throws IOException {
        // Zero timeouts fall back to 3000 ms connect and 5000 ms read. Because the deadline is
        // their sum, connectTimeoutMs 2000 with readTimeoutMs 0 allows 7000 ms for all hops and
        // the body read.
        final long connectTimeout = connectTimeoutMs == 0 ? 3_000 : connectTimeoutMs;
        final long readTimeout = readTimeoutMs == 0 ? 5_000 : readTimeoutMs;
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(connectTimeout + readTimeout);
        // Checked before claiming the guard, so an interrupted caller leaves no state behind.
        if (Thread.currentThread().isInterrupted()) {
            throw new TransportException("Collector request interrupted", new InterruptedException());
        }
        // A second concurrent send on this instance fails fast with a timeout cause instead of
        // queueing.
        if (!exchangeRunning.compareAndSet(false, true)) {
            throw new TransportException("Collector exchange still in progress", timeout());
        }
        final CompletableFuture<BatchResponse> completion = new CompletableFuture<>();
        try {
            HTTP_WORKERS.execute(() -> {
                BatchResponse response = null;
                Exception error = null;
                try {
                    response = exchange(batch, deadline);
                    // Turns a response that arrived after the deadline into an error, even though
                    // decoding succeeded.
                    remainingMillis(deadline);
                } catch (Exception e) {
                    error = e;
                } finally {
                    // Release the one-exchange guard before completing the future.
                    exchangeRunning.set(false);
                }
                // Runs after the guard is cleared, so a caller woken by the future can send again
                // at once.
                if (error == null) {
                    completion.complete(response);
                } else {
                    completion.completeExceptionally(error);
                }
            });
        } catch (RejectedExecutionException exception) {
            // The task never ran, so the guard must be released here; otherwise every later send
            // would be refused.
            exchangeRunning.set(false);
            throw new TransportException("Collector HTTP workers are busy", timeout());
        }
        try {
            // Waits only the remaining budget and never a negative one. On timeout the worker
            // keeps running, because blocking socket calls cannot be interrupted.
            BatchResponse response = completion.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            remainingMillis(deadline);
            return response;
        } catch (TimeoutException | SocketTimeoutException timeoutException) {
            // The SocketTimeoutException comes from the remainingMillis recheck above. Both kinds
            // of timeout map to the same TransportException.
            throw new TransportException("Collector request deadline exceeded", timeout());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that get cleared, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new TransportException("Collector request interrupted", interrupted);
        } catch (ExecutionException execution) {
            // Worker failures arrive wrapped. SDK exceptions and IOExceptions pass through as they
            // are; this includes a worker-side SocketTimeoutException from remainingMillis.
            // Anything else is wrapped.
            Throwable cause = execution.getCause();
            if (cause instanceof MeltaTixServerException) {
                throw (MeltaTixServerException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new TransportException("Collector request failed", cause);
        }
    }

    private BatchResponse exchange(Batch batch, long deadline) throws IOException {
        byte[] body;
        try {
            // Encoded and compressed once, and the same bytes are reused on every redirect hop. An
            // IllegalArgumentException from encoding is reported as a protocol failure rather than
            // a transport one.
            body = JsonEncoder.encode(EventPayloadCodec.batch(batch, sdkVersion)).getBytes(StandardCharsets.UTF_8);
            if (gzip) {
                body = gzip(body);
            }
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException("Collector request contained a non-serializable event value", exception);
        }
        URL current = endpoint;
        // redirects counts hops already followed. With the limit check below, a fourth consecutive
        // 3xx fails, so at most four requests are made.
        for (int redirects = 0; ; redirects++) {
            // Gives each hop the time left, at least 1 ms, and throws SocketTimeoutException once
            // the deadline has passed.
            int perCallTimeout = remainingMillis(deadline);
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // A fully read response keeps its connection open for reuse.
            boolean detachedResponse = false;
            try {
                // Redirects are handled by hand, so every target passes CollectorRedirectPolicy
                // before the project key is sent again.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                // A configured timeout is capped by the time left, and 0 uses the whole remainder.
                // For example, 2000 ms with 1500 ms left gives 1500. The value is never 0, which
                // HttpURLConnection would read as no limit.
                connection.setConnectTimeout(connectTimeoutMs == 0
                        ? perCallTimeout : Math.min(connectTimeoutMs, perCallTimeout));
                connection.setReadTimeout(readTimeoutMs == 0 ? perCallTimeout : Math.min(readTimeoutMs, perCallTimeout));
                connection.setDoOutput(true);
                // The exact body length is known, so the request streams with a fixed
                // Content-Length instead of being buffered.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Project-Key", projectKey);
                // The batch id is sent as the idempotency key and stays the same on every redirect
                // hop.
                connection.setRequestProperty("X-Idempotency-Key", batch.getBatchId());
                connection.setRequestProperty("X-SDK-Version", sdkVersion);
                connection.setRequestProperty("X-SDK-Name", SdkVersion.NAME);
                connection.setRequestProperty("X-Protocol-Version", SdkVersion.PROTOCOL_VERSION);
                if (gzip) {
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                remainingMillis(deadline);
                int status = connection.getResponseCode();
                remainingMillis(deadline);
                // Every 3xx, including 300 and 304, goes to the policy, which refuses any code
                // outside its list.
                if (status >= 300 && status <= 399) {
                    if (redirects >= 3) {
                        throw new ProtocolException("Collector redirect limit exceeded");
                    }
                    current = CollectorRedirectPolicy.target(
                            current, connection.getHeaderField("Location"), status, "POST");
                    continue;
                }
                // Other non-2xx codes carry their status and the Retry-After delay in
                // milliseconds; the delay is -1 when the header is absent or unreadable.
                if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    throw new TransportException("Collector returned HTTP " + status, status,
                            RetryAfter.parseMillis(connection.getHeaderField("Retry-After")));
                }
                InputStream responseStream = connection.getInputStream();
                // read returns null when the body is over the limit, either as declared or as
                // actually read.
                String response = read(responseStream, connection.getContentLengthLong(), deadline);
                // A null stream yields an empty string but is not treated as detached, so the
                // connection is still disconnected.
                detachedResponse = responseStream != null && response != null;
                if (response == null) {
                    throw new ProtocolException("Collector response exceeded size limit");
                }
                return BatchResponseCodec.decode(response, batch.getBatchId());
            } catch (TransportException exception) {
                throw exception;
            } catch (IOException exception) {
                throw new TransportException("Collector request failed", exception);
            } finally {
                if (!detachedResponse) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Returns a new exception each time. It is used both as the thrown deadline signal and as the
     * cause for the busy and overlap errors.
     */
    private static SocketTimeoutException timeout() {
        return new SocketTimeoutException("Collector request deadline or worker capacity exceeded");
    }

    /**
     * Clamps the remaining time to the range 1 to Integer.MAX_VALUE ms. With 0.4 ms left it
     * returns 1, not 0.
     */
    private static int remainingMillis(long deadline) throws SocketTimeoutException {
        long nanos = deadline - System.nanoTime();
        if (nanos <= 0) {
            throw timeout();
        }
        long millis = TimeUnit.NANOSECONDS.toMillis(nanos);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, millis));
    }

    /**
     * Closing the GZIP stream in try-with-resources writes the trailer before the bytes are taken.
     */
    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }

    /**
     * A null stream gives an empty string. A declared length over 1 MiB closes the stream unread.
     * An unknown length (-1) is read up to the limit.
     */
    private static String read(InputStream input, long contentLength, long deadline) throws IOException {
        if (input == null) {
            return "";
        }
        if (contentLength > MAX_COLLECTOR_RESPONSE_BYTES) {
            input.close();
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream stream = input) {
            int count;
            while (true) {
                // Checks the overall deadline between chunks; the connection's read timeout bounds
                // each single blocking read.
                remainingMillis(deadline);
                // Requests at most one byte past the limit, so an oversized body stops after 1 MiB
                // + 1 bytes. With 1,048,570 bytes held, only 7 are asked for.
                count = stream.read(buffer, 0,
                        Math.min(buffer.length, MAX_COLLECTOR_RESPONSE_BYTES + 1 - output.size()));
                if (count < 0) {
                    break;
                }
                if (count == 0) {
                    continue;
                }
                output.write(buffer, 0, count);
                if (output.size() > MAX_COLLECTOR_RESPONSE_BYTES) {
                    return null;
                }
            }
        }
        // Decodes as UTF-8 whatever charset the response declares.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
