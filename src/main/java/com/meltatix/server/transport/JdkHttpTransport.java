/*
 * Adapts HttpUrlConnectionEngine to BatchTransport. Every constructor chains into the six-argument
 * one, which builds the engine once. The shorter overloads fill in client version "1.0.0",
 * gzip false, or both. send hands each batch straight to the engine, so its results
 * and IOExceptions pass through unchanged.
 */
package com.meltatix.server.transport;

import com.meltatix.server.internal.transport.HttpUrlConnectionEngine;
import com.meltatix.server.model.Batch;
import com.meltatix.server.model.BatchResponse;
import com.meltatix.server.model.SdkVersion;

import java.io.IOException;

/** JDK-only HttpURLConnection batch transport. */
public final class JdkHttpTransport implements BatchTransport {
    /**
     * Created once per transport and reused for every send call.
     */
    private final HttpUrlConnectionEngine delegate;

    /** Creates a JDK-only HttpURLConnection transport with client version "1.0.0". */
    public JdkHttpTransport(String endpoint, String projectKey, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Defaults to client version "1.0.0" with gzip off.
        this(endpoint, projectKey, SdkVersion.CURRENT, connectTimeoutMs, readTimeoutMs, false);
    }

    /** Creates a JDK-only HttpURLConnection transport with client version "1.0.0". */
    public JdkHttpTransport(String endpoint, String projectKey, int connectTimeoutMs, int readTimeoutMs,
                            boolean gzip) throws IOException {
        // Keeps the caller's gzip flag but fixes the client version at "1.0.0".
        this(endpoint, projectKey, SdkVersion.CURRENT, connectTimeoutMs, readTimeoutMs, gzip);
    }

    /** Creates a JDK-only HttpURLConnection transport with explicit client version. */
    public JdkHttpTransport(String endpoint, String projectKey, String sdkVersion,
                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Keeps the caller's client version and passes gzip as false.
        this(endpoint, projectKey, sdkVersion, connectTimeoutMs, readTimeoutMs, false);
    }

    /** Creates a JDK-only HttpURLConnection transport with explicit client version. */
    public JdkHttpTransport(String endpoint, String projectKey, String sdkVersion, int connectTimeoutMs,
                            int readTimeoutMs, boolean gzip) throws IOException {
        // If building the engine throws IOException, it escapes every overload, so no transport
        // instance is returned.
        delegate = new HttpUrlConnectionEngine(endpoint, projectKey, sdkVersion, connectTimeoutMs, readTimeoutMs,
                gzip);
    }

    /** Sends the batch through the connection engine. */
    @Override
    public BatchResponse send(Batch batch) throws IOException { return delegate.send(batch); }
}
