/*
 * Immutable counts of event outcomes from one flush: accepted, rejected, unresolved and retried.
 */
package com.meltatix.server.model;

/**
 * Counts of event outcomes from a flush.
 */
public final class FlushResult {

    private final int accepted;

    private final int rejected;

    private final int unresolved;

    private final int retried;

    public FlushResult(int accepted, int rejected, int unresolved, int retried) {
        // Counts are stored as given; they are not checked for negatives or against any total.
        this.accepted = accepted;
        this.rejected = rejected;
        this.unresolved = unresolved;
        this.retried = retried;
    }

    public int getAccepted() { return accepted; }

    public int getRejected() { return rejected; }

    public int getUnresolved() { return unresolved; }

    public int getRetried() { return retried; }
}
