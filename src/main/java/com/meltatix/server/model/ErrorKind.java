/*
 * Fixed set of error categories that the SDK reports to callers.
 */
package com.meltatix.server.model;

/**
 * Taxonomy of SDK errors exposed to callers.
 */
public enum ErrorKind {

    CONFIGURATION,

    QUEUE,

    TRANSPORT,

    PROTOCOL,

    TIMEOUT,

    CANCELLED,

    STORAGE
}
