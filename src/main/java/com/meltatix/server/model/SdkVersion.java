/*
 * Holds version and name constants. HttpUrlConnectionEngine sends NAME and PROTOCOL_VERSION as
 * request headers, and DiagnosticsSnapshot takes PROTOCOL_VERSION as its schema version.
 */
package com.meltatix.server.model;

/**
 * SDK release and collector protocol version.
 */
public final class SdkVersion {

    /** Collector protocol version. */
    public static final String PROTOCOL_VERSION = "1.0";

    /** Canonical SDK artifact version. */
    public static final String CURRENT = "1.0.0";

    /** SDK identifier sent in the {@code X-SDK-Name} header. */
    public static final String NAME = "track-business-server-java";

    /**
     * Private, so the constants holder is never instantiated.
     */
    private SdkVersion() {}
}
