/*
 * Adapts HttpUrlConnectionEngine to BatchTransport. Every constructor chains into the six-argument
 * one, which builds the engine once. The shorter overloads fill in client version "1.0.0",
 * allowPlatformAwt false, or both. send hands each batch straight to the engine, so its results
 * and IOExceptions pass through unchanged.
 */
package com.meltatix.server.transport;

import com.meltatix.server.internal.transport.HttpUrlConnectionEngine;
import com.meltatix.server.model.Batch;
import com.meltatix.server.model.BatchResponse;

import java.io.IOException;

/** JDK-only HttpURLConnection batch transport. */
public final class JdkHttpTransport implements BatchTransport {
    /**
     * Created once per transport and reused for every send call.
     */
    private final HttpUrlConnectionEngine delegate;

    /** Creates a JDK-only HttpURLConnection transport with client version "1.0.0". */
    public JdkHttpTransport(String endpoint, String pin, int connectTimeoutMs, int readTimeoutMs) throws java.io.IOException {
        // Defaults to client version "1.0.0" with allowPlatformAwt false.
        this(endpoint, pin, "1.0.0", connectTimeoutMs, readTimeoutMs, false);
    }

    /** Creates a JDK-only HttpURLConnection transport with client version "1.0.0". */
    public JdkHttpTransport(String endpoint, String pin, int connectTimeoutMs, int readTimeoutMs,
                            boolean allowPlatformAwt) throws java.io.IOException {
        // Keeps the caller's allowPlatformAwt but fixes the client version at "1.0.0".
        this(endpoint, pin, "1.0.0", connectTimeoutMs, readTimeoutMs, allowPlatformAwt);
    }

    /** Creates a JDK-only HttpURLConnection transport with explicit client version. */
    public JdkHttpTransport(String endpoint, String pin, String clientVersion,
                            int connectTimeoutMs, int readTimeoutMs) throws java.io.IOException {
        // Keeps the caller's client version and passes allowPlatformAwt as false.
        this(endpoint, pin, clientVersion, connectTimeoutMs, readTimeoutMs, false);
    }

    /** Creates a JDK-only HttpURLConnection transport with explicit client version. */
    public JdkHttpTransport(String endpoint, String pin, String clientVersion, int connectTimeoutMs,
                            int readTimeoutMs, boolean allowPlatformAwt) throws java.io.IOException {
        // If building the engine throws IOException, it escapes every overload, so no transport
        // instance is returned.
        delegate = new HttpUrlConnectionEngine(endpoint, pin, clientVersion, connectTimeoutMs, readTimeoutMs,
                allowPlatformAwt);
    }

    /** Sends the batch through the connection engine. */
    @Override
    public BatchResponse send(Batch batch) throws java.io.IOException { return delegate.send(batch); }
}
