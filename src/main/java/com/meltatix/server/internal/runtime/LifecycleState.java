/*
 * Two one-way flags: either close or stop makes the state report closed, while isStopped reports
 * only stop.
 */
package com.meltatix.server.internal.runtime;

final class LifecycleState {
    private volatile boolean closed;

    private volatile boolean stopped;

    void close() {
        closed = true;
    }

    void stop() {
        stopped = true;
    }

    boolean isStopped() {
        return stopped;
    }

    boolean isClosed() {
        return closed || stopped;
    }

    String diagnosticsState() {
        return isClosed() ? "closed" : "open";
    }
}
