/*
 * Classifies LoggingConsumerException, letting callers tell rejected records, startup refusals and
 * terminal I/O failure apart.
 */
package com.meltatix.server.consumer;

/**
 * FAILED_TERMINAL beschreibt den unumkehrbaren Logger-Zustand; CLOSED bleibt ein normaler Lifecycle-Fehler.
 */
public enum LoggingConsumerErrorCode {
    INVALID_CONFIGURATION,
    SERIALIZATION_FAILED,
    RECORD_TOO_LARGE,
    CAPACITY_EXCEEDED,
    OWNERSHIP_CONFLICT,
    RECOVERY_REQUIRED,
    IO_FAILED,
    FAILED_TERMINAL,
    CLOSED
}
