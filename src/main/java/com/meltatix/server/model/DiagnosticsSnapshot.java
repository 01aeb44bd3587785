/*
 * Immutable point-in-time record of queue counts, cumulative event counters and the last delivery
 * failure. The three constructors chain: the shorter ones default queueFullEvents to 0 and
 * lastDeliveryFailure to null. Only the full constructor validates, and it checks the state alone.
 */
package com.meltatix.server.model;

/** Immutable diagnostics snapshot. */
public final class DiagnosticsSnapshot {

    /**
     * Always SdkVersion.PROTOCOL_VERSION, not a constructor argument.
     */
    private final String schemaVersion;

    private final String state;

    /**
     * The queue counts are stored as given and are not checked against each other, against
     * queueCapacity, or for negatives.
     */
    private final int queueSize;

    private final int queuedEvents;

    private final int inFlightEvents;

    private final int queueCapacity;

    /**
     * The cumulative counters are longs and are likewise stored unchecked.
     */
    private final long acceptedEvents;

    private final long rejectedEvents;

    private final long retriedEvents;

    private final long queueFullEvents;

    private final DeliveryFailure lastDeliveryFailure;

    public DiagnosticsSnapshot(String state, int queueSize, int queuedEvents, int inFlightEvents, int queueCapacity,
                               long acceptedEvents, long rejectedEvents, long retriedEvents) {
        // Eight-argument form for callers that have no queue-full count and no failure to report.
        this(state, queueSize, queuedEvents, inFlightEvents, queueCapacity,
                acceptedEvents, rejectedEvents, retriedEvents, 0);
    }

    public DiagnosticsSnapshot(String state, int queueSize, int queuedEvents, int inFlightEvents, int queueCapacity,
                               long acceptedEvents, long rejectedEvents, long retriedEvents, long queueFullEvents) {
        this(state, queueSize, queuedEvents, inFlightEvents, queueCapacity,
                acceptedEvents, rejectedEvents, retriedEvents, queueFullEvents, null);
    }

    public DiagnosticsSnapshot(String state, int queueSize, int queuedEvents, int inFlightEvents, int queueCapacity,
                               long acceptedEvents, long rejectedEvents, long retriedEvents, long queueFullEvents,
                               DeliveryFailure lastDeliveryFailure) {
        // Putting the literal first means a null state fails this check with
        // IllegalArgumentException, not NullPointerException.
        if (!"open".equals(state) && !"closed".equals(state)) {
            throw new IllegalArgumentException("state must be open or closed");
        }
        this.schemaVersion = SdkVersion.PROTOCOL_VERSION;
        this.state = state;
        this.queueSize = queueSize;
        this.queuedEvents = queuedEvents;
        this.inFlightEvents = inFlightEvents;
        this.queueCapacity = queueCapacity;
        this.acceptedEvents = acceptedEvents;
        this.rejectedEvents = rejectedEvents;
        this.retriedEvents = retriedEvents;
        this.queueFullEvents = queueFullEvents;
        this.lastDeliveryFailure = lastDeliveryFailure;
    }

    public String getSchemaVersion() { return schemaVersion; }

    public String getState() { return state; }

    public int getQueueSize() { return queueSize; }

    public int getQueuedEvents() { return queuedEvents; }

    public int getInFlightEvents() { return inFlightEvents; }

    public int getQueueCapacity() { return queueCapacity; }

    public long getAcceptedEvents() { return acceptedEvents; }

    public long getRejectedEvents() { return rejectedEvents; }

    public long getRetriedEvents() { return retriedEvents; }

    public long getQueueFullEvents() { return queueFullEvents; }

    /** Classification of the most recent delivery failure, or null when none was recorded. */
    public DeliveryFailure getLastDeliveryFailure() { return lastDeliveryFailure; }
}
