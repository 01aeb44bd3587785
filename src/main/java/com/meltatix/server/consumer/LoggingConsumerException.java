/*
 * Extends IOException so the logging consumer's methods can declare a single checked type, while
 * getCode tells callers which condition occurred; the code is fixed at construction.
 */
package com.meltatix.server.consumer;

import java.io.IOException;

/**
 * Klassifizierbare I/O-Ausnahme des persistierenden Consumers.
 */
public final class LoggingConsumerException extends IOException {
    private final LoggingConsumerErrorCode code;

    public LoggingConsumerException(LoggingConsumerErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public LoggingConsumerException(LoggingConsumerErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public LoggingConsumerErrorCode getCode() { return code; }
}
