/*
 * Immutable snapshot of the direct consumer's counters and closed flag, created under the
 * consumer's lock by its diagnostics method; the package-private constructor keeps creation inside
 * this package.
 */
package com.meltatix.server.consumer;

/**
 * Kumulierte Ergebnisse und Geschlossenstatus des direkten Consumers.
 */
public final class DirectDiagnostics {
    private final long accepted;
    private final long rejected;
    private final long unresolved;
    private final boolean closed;

    DirectDiagnostics(long accepted, long rejected, long unresolved, boolean closed) {
        this.accepted = accepted;
        this.rejected = rejected;
        this.unresolved = unresolved;
        this.closed = closed;
    }

    public long getAccepted() { return accepted; }
    public long getRejected() { return rejected; }
    public long getUnresolved() { return unresolved; }
    public boolean isClosed() { return closed; }
}
