/*
 * Accumulates cumulative delivery counters and a classification of the most recent delivery
 * failure. Every method synchronises on the ledger, so concurrent recorders and snapshot readers
 * never see a partial update. snapshot copies all the values at once into an immutable Snapshot.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.exception.ProtocolException;
import com.meltatix.server.exception.TransportException;
import com.meltatix.server.model.DeliveryFailure;
import com.meltatix.server.model.FlushResult;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

final class DiagnosticsLedger {
    private long acceptedEvents;
    private long rejectedEvents;
    private long retriedEvents;
    private long queueFullEvents;
    private DeliveryFailure lastDeliveryFailure;

    /**
     * A TransportException with status 400-599 becomes http with that status; otherwise its cause
     * decides between timeout and network. ProtocolException becomes protocol, a bare
     * TimeoutException becomes timeout, and anything else stays unknown with a null status. A
     * status of 503 gives (http, 503), while status 0 with a SocketTimeoutException cause gives
     * (timeout, null).
     */
    synchronized void recordDeliveryFailure(Exception exception) {
        String kind = "unknown";
        Integer status = null;
        if (exception instanceof TransportException) {
            int statusCode = ((TransportException) exception).getStatus();
            if (statusCode >= 400 && statusCode <= 599) {
                kind = "http";
                status = statusCode;
            } else if (exception.getCause() instanceof SocketTimeoutException || exception.getCause() instanceof TimeoutException) {
                kind = "timeout";
            } else {
                kind = "network";
            }
        } else if (exception instanceof ProtocolException) {
            kind = "protocol";
        } else if (exception instanceof TimeoutException) {
            kind = "timeout";
        }
        // Only the latest failure is kept; earlier ones are overwritten, and nothing in this class
        // clears it.
        lastDeliveryFailure = new DeliveryFailure(kind, status);
    }

    synchronized void recordQueueFull() { queueFullEvents++; }

    /**
     * Adds one flush's accepted, rejected and retried counts to the running totals for the
     * ledger's lifetime.
     */
    synchronized void record(FlushResult result) {
        acceptedEvents += result.getAccepted();
        rejectedEvents += result.getRejected();
        retriedEvents += result.getRetried();
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(acceptedEvents, rejectedEvents, retriedEvents, queueFullEvents, lastDeliveryFailure);
    }

    static final class Snapshot {
        final long acceptedEvents; final long rejectedEvents; final long retriedEvents;
        final long queueFullEvents; final DeliveryFailure lastDeliveryFailure;
        private Snapshot(long acceptedEvents, long rejectedEvents, long retriedEvents,
                         long queueFullEvents, DeliveryFailure lastDeliveryFailure) {
            this.acceptedEvents = acceptedEvents; this.rejectedEvents = rejectedEvents;
            this.retriedEvents = retriedEvents; this.queueFullEvents = queueFullEvents;
            this.lastDeliveryFailure = lastDeliveryFailure;
        }
    }
}
