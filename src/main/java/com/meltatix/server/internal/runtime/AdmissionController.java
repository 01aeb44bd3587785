/*
 * Admits a track request into the event queue in two locked phases, with the event built and
 * enriched between them without the lock. The first locked phase rejects early when the client is
 * closed or when a full in-memory store already decides the outcome. The event is then created by
 * the snapshot factory and passed through the dynamic context, preset context, dynamic properties
 * and super properties merges. The second locked phase rechecks closure and offers the event.
 * Validation failures raised as IllegalArgumentException anywhere on this path become an
 * invalid_event rejection, and reaching batchSize requests a flush once the lock is released.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.internal.codec.EventPayloadCodec;
import com.meltatix.server.internal.codec.JsonEncoder;
import com.meltatix.server.internal.model.ValueCopies;
import com.meltatix.server.model.ErrorKind;
import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.model.TrackRequest;
import com.meltatix.server.model.TrackResult;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

final class AdmissionController {
    /**
     * The lock is supplied by the caller; every closure check and queue offer in this class runs
     * while holding it.
     */
    private final Object lock; private final EventQueue queue; private final LifecycleState lifecycle;
    private final Function<TrackRequest, ServerEvent> snapshotFactory; private final SuperProperties superProperties;
    private final DynamicProperties dynamicProperties; private final DynamicContext dynamicContext; private final PresetContext presetContext;
    private final int batchSize; private final String sdkVersion; private final Runnable requestFlush;

    AdmissionController(Object lock, EventQueue queue, LifecycleState lifecycle,
                        Function<TrackRequest, ServerEvent> snapshotFactory,
                        SuperProperties superProperties, DynamicProperties dynamicProperties,
                        DynamicContext dynamicContext, PresetContext presetContext,
                        int batchSize, String sdkVersion, Runnable requestFlush) {
        this.lock = lock; this.queue = queue; this.lifecycle = lifecycle;
        this.snapshotFactory = snapshotFactory; this.superProperties = superProperties;
        this.dynamicProperties = dynamicProperties; this.dynamicContext = dynamicContext;
        this.presetContext = presetContext;
        this.batchSize = batchSize; this.sdkVersion = sdkVersion; this.requestFlush = requestFlush;
    }

    boolean track(TrackRequest request) { return trackDetailed(request).isAccepted(); }

    TrackResult trackDetailed(TrackRequest request) {
        // Unlocked fast path; the same check is repeated inside the lock because the client may
        // close while this thread waits for it.
        if (lifecycle.isClosed()) return TrackResult.rejected(ErrorKind.QUEUE, "closed");
        try {
            synchronized (lock) {
                if (lifecycle.isClosed()) return TrackResult.rejected(ErrorKind.QUEUE, "closed");
                // Only a full default memory store yields a non-null result here, so a full queue
                // can be rejected without building and encoding the event.
                EventQueue.OfferResult fullStoreOutcome = queue.fullDefaultStore(request == null ? null : request.getEventId());
                if (fullStoreOutcome != null) {
                    // The request is still validated first, so malformed input surfaces as
                    // invalid_event through the catch below instead of being reported as
                    // queue_full.
                    EventSnapshotFactory.validateInput(request);
                    return fullStoreOutcome == EventQueue.OfferResult.DUPLICATE_EVENT_ID ? TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event") : TrackResult.rejected(ErrorKind.QUEUE, "queue_full");
                }
            }
            // Runs outside the lock so snapshot creation and provider calls do not hold it. Each
            // merge receives the previous result, so dynamic context is applied first, then preset
            // context, dynamic properties and super properties.
            ServerEvent event = superProperties.merge(dynamicProperties.merge(presetContext.merge(dynamicContext.merge(snapshotFactory.apply(request)))));
            // Reject events whose encoded payload exceeds 32 KiB
            if (JsonEncoder.encode(EventPayloadCodec.event(event, sdkVersion)).getBytes(StandardCharsets.UTF_8).length > ValueCopies.MAX_EVENT_BYTES) return TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event");
            boolean requestImmediate = false;
            synchronized (lock) {
                // Closure is checked a third time because the client may have closed while the
                // event was being built.
                if (lifecycle.isClosed()) return TrackResult.rejected(ErrorKind.QUEUE, "closed");
                EventQueue.OfferResult outcome = queue.offerDetailed(event);
                if (outcome != EventQueue.OfferResult.ACCEPTED) {
                    if (outcome == EventQueue.OfferResult.DUPLICATE_EVENT_ID) return TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event");
                    if (outcome == EventQueue.OfferResult.STORAGE_UNAVAILABLE) return TrackResult.rejected(ErrorKind.STORAGE, "storage_unavailable");
                    return TrackResult.rejected(ErrorKind.QUEUE, "queue_full");
                }
                // A failing size read is treated as reaching the batch threshold, so a flush is
                // still requested.
                try { requestImmediate = queue.size() >= batchSize; } catch (RuntimeException e) { requestImmediate = true; }
            }
            // The flush callback runs after the lock is released, so it never executes while this
            // thread holds it.
            if (requestImmediate) requestFlush.run();
            return TrackResult.accepted();
        } catch (IllegalArgumentException e) {
            return TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event");
        }
    }
}
