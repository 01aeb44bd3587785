/*
 * Turns a TrackRequest into a ServerEvent. The request is validated, a missing id comes from the
 * id factory and a missing timestamp from the clock. Properties and context are redacted for the
 * sensitive keys, then the library name and version are stamped into the properties.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.internal.model.SensitiveProperties;
import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.model.TrackRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** Stamps events with an id and timestamp and redacts sensitive keys. */
public final class EventSnapshotFactory {
    private EventSnapshotFactory() {
    }

    public static ServerEvent create(
            TrackRequest request,
            String libVersion,
            LongSupplier timeSupplier,
            Function<String, String> idFactory) {
        // Without sensitive keys, redact receives an empty set.
        return create(request, libVersion, timeSupplier, idFactory, Collections.emptySet());
    }

    public static ServerEvent create(
            TrackRequest request,
            String libVersion,
            LongSupplier timeSupplier,
            Function<String, String> idFactory,
            Set<String> sensitiveKeys) {
        validateInput(request);
        // Generated ids use the "evt_" prefix; a supplied id has already passed the 8-128 length
        // check, but a generated id is never length-checked.
        String id = request.getEventId() == null ? idFactory.apply("evt_") : request.getEventId();
        if (id == null) throw new IllegalArgumentException("eventId must be generated");
        long timestamp = request.getTimestamp() == null ? timeSupplier.getAsLong() : request.getTimestamp();
        // Needed because a clock-supplied timestamp bypasses the check in validateInput.
        if (timestamp < 0) throw new IllegalArgumentException("timestamp must be non-negative");

        Map<String, Object> properties = new LinkedHashMap<String, Object>(
                SensitiveProperties.redact(request.getProperties(), sensitiveKeys));
        // Written after the redacted copy, so these values overwrite any request properties with
        // the same keys.
        properties.put("$lib", "java");
        properties.put("$lib_version", libVersion);
        return new ServerEvent(id, request.getEventName(), timestamp, request.getIdentity(), properties,
                SensitiveProperties.redact(request.getContext(), sensitiveKeys));
    }

    /**
     * Package-visible so admission can validate a request before reporting a full queue. An event
     * id of 7 characters fails and one of 8 passes; a null id is allowed here because create
     * generates one.
     */
    static void validateInput(TrackRequest request) {
        if (request == null || request.getIdentity() == null) {
            throw new IllegalArgumentException("identity is required");
        }
        if (request.getEventName() == null || request.getEventName().isEmpty()
                || request.getEventName().length() > 128) {
            throw new IllegalArgumentException("eventName must be 1-128 characters");
        }
        if (request.getEventId() != null && (request.getEventId().length() < 8 || request.getEventId().length() > 128)) {
            throw new IllegalArgumentException("eventId must be 8-128 characters");
        }
        if (request.getTimestamp() != null && request.getTimestamp() < 0) {
            throw new IllegalArgumentException("timestamp must be non-negative");
        }
    }
}
