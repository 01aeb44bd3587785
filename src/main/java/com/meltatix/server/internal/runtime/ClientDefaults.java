/*
 * Holds the default option values, the system clock and the random id factory used by
 * ClientConfiguration's shorter create overloads.
 */
package com.meltatix.server.internal.runtime;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** Canonical runtime defaults. */
public final class ClientDefaults {
    public static final String SDK_VERSION = "1.0.0";
    public static final int MAX_QUEUE_SIZE = 1_000;
    public static final int BATCH_SIZE = 100;
    public static final int MAX_ATTEMPTS = 3;
    public static final long RETRY_DELAY_MS = 50;
    public static final long MAX_RETRY_DELAY_MS = 30_000;
    public static final long FLUSH_INTERVAL_MS = 5_000;

    private ClientDefaults() {
    }

    public static LongSupplier nowMillis() {
        return System::currentTimeMillis;
    }

    /**
     * Each call appends a fresh random UUID string of 36 characters to the prefix, so "evt_"
     * yields a 40-character id.
     */
    public static Function<String, String> newId() {
        return prefix -> prefix + UUID.randomUUID();
    }
}
