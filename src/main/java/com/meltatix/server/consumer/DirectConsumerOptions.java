/*
 * Holds the direct consumer's transport, clock and batch-ID supplier, built through a builder that
 * fills in defaults and rejects nulls in build. The fields are package-private, so DirectConsumer
 * reads them directly.
 */
package com.meltatix.server.consumer;

import com.meltatix.server.transport.BatchTransport;

import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Unveraenderliche Optionen fuer den direkten Consumer.
 */
public final class DirectConsumerOptions {
    final BatchTransport transport;
    final LongSupplier nowMillis;
    final Supplier<String> newBatchId;

    private DirectConsumerOptions(Builder builder) {
        transport = builder.transport;
        nowMillis = builder.nowMillis;
        newBatchId = builder.newBatchId;
    }

    /**
     * Startet den Builder mit dem obligatorischen Sendeziel.
     */
    public static Builder builder(BatchTransport transport) {
        return new Builder(transport);
    }

    /**
     * Konfigurator fuer Zeit- und Batch-ID-Quelle.
     */
    public static final class Builder {
        private final BatchTransport transport;
        private LongSupplier nowMillis = System::currentTimeMillis;
        /**
         * Default IDs are "direct-" followed by a random UUID, so each call yields a new ID.
         */
        private Supplier<String> newBatchId = () -> "direct-" + UUID.randomUUID().toString();

        private Builder(BatchTransport transport) {
            this.transport = transport;
        }

        /**
         * The setters accept null; a null is only caught when build runs.
         */
        public Builder nowMillis(LongSupplier nowMillis) { this.nowMillis = nowMillis; return this; }
        public Builder newBatchId(Supplier<String> newBatchId) { this.newBatchId = newBatchId; return this; }

        /**
         * Prueft alle Komponenten fail-fast auf Vollstaendigkeit.
         */
        public DirectConsumerOptions build() {
            // The transport is checked here and not in builder(transport), so builder(null)
            // succeeds and fails only at build.
            if (transport == null || nowMillis == null || newBatchId == null) {
                throw new IllegalArgumentException("invalid direct consumer options");
            }
            return new DirectConsumerOptions(this);
        }
    }
}
