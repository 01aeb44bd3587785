/*
 * Immutable pair of a failure kind and an optional HTTP status, held by DiagnosticsSnapshot as its
 * last delivery failure.
 */
package com.meltatix.server.model;

/** Classification of the most recent delivery failure; no message text is carried. */
public final class DeliveryFailure {
    /** Kind of the failure. */
    private final String kind;
    /** HTTP status when the failure carried one. */
    private final Integer status;

    /**
     * Both values are stored unchecked. A null status means the failure had no HTTP status.
     */
    public DeliveryFailure(String kind, Integer status) {
        this.kind = kind;
        this.status = status;
    }

    public String getKind() { return kind; }

    public Integer getStatus() { return status; }
}
