/*
 * ON_FLUSH forces data to disk only on flush, rotation and close; EVERY_WRITE forces it after each
 * record.
 */
package com.meltatix.server.consumer;

/**
 * Waehlt zwischen hohem Datendurchsatz und Stromfestigkeit nach jedem Record.
 */
public enum LoggingSyncPolicy {
    ON_FLUSH,
    EVERY_WRITE
}
