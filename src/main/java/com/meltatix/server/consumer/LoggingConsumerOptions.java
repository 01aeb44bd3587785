/*
 * Holds the logging consumer's settings, created through a builder that starts from defaults and
 * checks every value together in build. The fields are package-private and read directly by the
 * consumer.
 */
package com.meltatix.server.consumer;

import java.nio.file.Path;
import java.util.function.LongSupplier;

/**
 * Unveraenderliche Konfiguration des persistierenden Consumers.
 */
public final class LoggingConsumerOptions {
    final Path directory; final String sdkVersion; final String filePrefix; final long maxFileBytes; final long maxTotalBytes; final int bufferBytes; final LoggingSyncPolicy syncPolicy; final LongSupplier nowMillis;

    private LoggingConsumerOptions(Builder builder) {
        directory = builder.directory;
        sdkVersion = builder.sdkVersion;
        filePrefix = builder.filePrefix;
        maxFileBytes = builder.maxFileBytes;
        maxTotalBytes = builder.maxTotalBytes;
        bufferBytes = builder.bufferBytes;
        syncPolicy = builder.syncPolicy;
        nowMillis = builder.nowMillis;
    }

    public static Builder builder(Path directory, String sdkVersion) { return new Builder(directory, sdkVersion); }

    public static final class Builder {
        /**
         * The defaults are the prefix "track-business-events", 64 MiB per file, 1 GiB in total, a
         * 64 KiB write buffer, syncing only on flush, and the system clock.
         */
        private final Path directory; private final String sdkVersion; private String filePrefix = "track-business-events"; private long maxFileBytes = 64L * 1024 * 1024; private long maxTotalBytes = 1024L * 1024 * 1024; private int bufferBytes = 64 * 1024; private LoggingSyncPolicy syncPolicy = LoggingSyncPolicy.ON_FLUSH; private LongSupplier nowMillis = System::currentTimeMillis;
        private Builder(Path directory, String sdkVersion) { this.directory = directory; this.sdkVersion = sdkVersion; }
        /**
         * The setters store values unchecked; validation happens only in build.
         */
        public Builder filePrefix(String value) { filePrefix = value; return this; }
        public Builder maxFileBytes(long value) { maxFileBytes = value; return this; }
        public Builder maxTotalBytes(long value) { maxTotalBytes = value; return this; }
        public Builder bufferBytes(int value) { bufferBytes = value; return this; }
        public Builder syncPolicy(LoggingSyncPolicy value) { syncPolicy = value; return this; }
        public Builder nowMillis(LongSupplier value) { nowMillis = value; return this; }
        public LoggingConsumerOptions build() {
            // The prefix must start with a letter or digit and contain only letters, digits, dots,
            // underscores and dashes, which keeps it within one path segment for the glob and the
            // lock name. maxTotalBytes must be at least maxFileBytes so that one full segment
            // always fits the budget; maxFileBytes 100 with maxTotalBytes 99 is rejected.
            if (directory == null || sdkVersion == null || sdkVersion.isEmpty() || filePrefix == null || !filePrefix.matches("[A-Za-z0-9][A-Za-z0-9._-]*") || maxFileBytes <= 0 || maxTotalBytes < maxFileBytes || bufferBytes <= 0 || syncPolicy == null || nowMillis == null) {
                throw new IllegalArgumentException("invalid logging consumer options");
            }
            return new LoggingConsumerOptions(this);
        }
    }
}
