/*
 * Sends tracking events and profile, group, item and lifecycle operations through a single
 * ServerRuntime. Every entry point turns its arguments into a TrackRequest via
 * OperationRequestFactory and runs local checks. It then passes the request to the runtime, which
 * also answers queue size, diagnostics, flush, close and stop. The Builder and the public
 * constructors all end in the fifteen-argument constructor, which fills remaining defaults and
 * gives the runtime a closure that builds event snapshots. Plain track calls can report a
 * TrackResult with a reason, while the operation helpers reduce the outcome to a boolean.
 */
package com.meltatix.server;

import com.meltatix.server.internal.model.OperationRequestFactory;
import com.meltatix.server.internal.model.OperationValidator;
import com.meltatix.server.internal.runtime.ClientDefaults;
import com.meltatix.server.internal.runtime.EventSnapshotFactory;
import com.meltatix.server.internal.runtime.ServerRuntime;
import com.meltatix.server.model.DiagnosticsSnapshot;
import com.meltatix.server.model.ErrorKind;
import com.meltatix.server.model.FlushResult;
import com.meltatix.server.model.ServerIdentity;
import com.meltatix.server.model.TrackRequest;
import com.meltatix.server.model.TrackResult;
import com.meltatix.server.operations.ServerLifecycleOperation;
import com.meltatix.server.operations.ServerOperationOptions;
import com.meltatix.server.store.EventStore;
import com.meltatix.server.store.MemoryEventStore;
import com.meltatix.server.transport.BatchTransport;
import com.meltatix.server.transport.JdkHttpTransport;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class ServerClient {
    /**
     * Created once in the final constructor; the client keeps no other state, so every later call
     * works on this one runtime.
     */
    private final ServerRuntime runtime;

    public static Builder builder(String endpoint, String projectKey) {
        // Uses "1.0.0" as the SDK version, which reaches both the default HTTP transport and every
        // event snapshot.
        return new Builder(endpoint, projectKey, ClientDefaults.SDK_VERSION);
    }

    public static Builder builder(String endpoint, String projectKey, String sdkVersion) {
        return new Builder(endpoint, projectKey, sdkVersion);
    }

    /**
     * Collects settings with the same defaults the constructor chain uses: 3 attempts, 50 ms retry
     * delay, 30000 ms maximum delay and 5000 ms flush interval. No value is range-checked here;
     * each is passed to the runtime as given.
     */
    public static final class Builder {
        private final String endpoint;
        private final String projectKey;
        private final String sdkVersion;
        /**
         * When left null, build creates a JdkHttpTransport; the two timeouts and the gzip flag are
         * used only on that path and are ignored once a transport is supplied.
         */
        private BatchTransport transport;
        private int maxQueueSize = ClientDefaults.MAX_QUEUE_SIZE;
        private int batchSize = ClientDefaults.BATCH_SIZE;
        private int connectTimeoutMs = 3000;
        private int readTimeoutMs = 5000;
        private int maxAttempts = ClientDefaults.MAX_ATTEMPTS;
        private long retryDelayMs = ClientDefaults.RETRY_DELAY_MS;
        private long maxRetryDelayMs = ClientDefaults.MAX_RETRY_DELAY_MS;
        private long flushIntervalMs = ClientDefaults.FLUSH_INTERVAL_MS;
        private boolean gzip;
        /**
         * A null store is replaced by a new MemoryEventStore in the final constructor.
         */
        private EventStore eventStore;
        private Map<String, String> defaultContext = Collections.emptyMap();
        /**
         * The setters below store these suppliers as given, null included, unlike defaultContext
         * and redactedPropertyNames, whose setters turn null into an empty collection.
         */
        private Supplier<Map<String, Object>> dynamicProperties = Collections::emptyMap;
        private Supplier<Map<String, Object>> dynamicContext = Collections::emptyMap;
        private Set<String> redactedPropertyNames = Collections.emptySet();
        private Builder(String endpoint, String projectKey, String sdkVersion) {
            this.endpoint = endpoint; this.projectKey = projectKey; this.sdkVersion = sdkVersion;
        }
        public Builder transport(BatchTransport value) { this.transport = value; return this; }
        public Builder maxQueueSize(int value) { this.maxQueueSize = value; return this; }
        public Builder batchSize(int value) { this.batchSize = value; return this; }
        public Builder connectTimeoutMs(int value) { this.connectTimeoutMs = value; return this; }
        public Builder readTimeoutMs(int value) { this.readTimeoutMs = value; return this; }
        public Builder maxAttempts(int value) { this.maxAttempts = value; return this; }
        public Builder retryDelayMs(long value) { this.retryDelayMs = value; return this; }
        public Builder maxRetryDelayMs(long value) { this.maxRetryDelayMs = value; return this; }
        public Builder flushIntervalMs(long value) { this.flushIntervalMs = value; return this; }
        public Builder eventStore(EventStore value) { this.eventStore = value; return this; }
        public Builder gzip(boolean value) { this.gzip = value; return this; }
        /**
         * Copies into a LinkedHashMap, so later edits to the caller's map do not reach the client
         * and key order is kept.
         */
        public Builder defaultContext(Map<String, String> value) { this.defaultContext = value == null ? Collections.emptyMap() : new LinkedHashMap<String, String>(value); return this; }
        public Builder dynamicProperties(Supplier<Map<String, Object>> value) { this.dynamicProperties = value; return this; }
        public Builder dynamicContext(Supplier<Map<String, Object>> value) { this.dynamicContext = value; return this; }
        /**
         * Copies the caller's set; the final constructor copies it once more and wraps it
         * unmodifiable.
         */
        public Builder redactedPropertyNames(Set<String> value) { this.redactedPropertyNames = value == null ? Collections.emptySet() : new HashSet<String>(value); return this; }
        /**
         * The clock and id generator come from ClientDefaults here. The only call that builds
         * something with I/O is the JdkHttpTransport constructor, taken only when no transport was
         * set.
         */
        public ServerClient build() throws IOException {
            BatchTransport activeTransport = transport != null
                    ? transport
                    : new JdkHttpTransport(endpoint, projectKey, sdkVersion, connectTimeoutMs, readTimeoutMs, gzip);
            return new ServerClient(
                    sdkVersion, maxQueueSize, batchSize, activeTransport, maxAttempts, retryDelayMs,
                    maxRetryDelayMs, ClientDefaults.nowMillis(), ClientDefaults.newId(),
                    eventStore, flushIntervalMs, defaultContext, dynamicProperties,
                    dynamicContext, redactedPropertyNames);
        }
    }

    /**
     * Builds its own HTTP transport without a gzip argument. Retries, flush interval and store
     * fall through to the chain's defaults: 3 attempts, 50 ms, 30000 ms, 5000 ms and a memory
     * store.
     */
    public ServerClient(String endpoint, String projectKey, String sdkVersion, int maxQueueSize, int batchSize, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        this(sdkVersion, maxQueueSize, batchSize, new JdkHttpTransport(endpoint, projectKey, sdkVersion, connectTimeoutMs, readTimeoutMs)); }

    /**
     * Adds the fixed retry defaults of 3 attempts, 50 ms delay and 30000 ms maximum delay.
     */
    public ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport) {
        this(sdkVersion, maxQueueSize, batchSize, transport, ClientDefaults.MAX_ATTEMPTS, ClientDefaults.RETRY_DELAY_MS, ClientDefaults.MAX_RETRY_DELAY_MS); }

    public ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs) {
        this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, ClientDefaults.MAX_RETRY_DELAY_MS); }

    /**
     * First public constructor that fills the clock and id generator from ClientDefaults. The null
     * store it passes later becomes a MemoryEventStore.
     */
    public ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs) {
        this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs, ClientDefaults.nowMillis(), ClientDefaults.newId(), null, ClientDefaults.FLUSH_INTERVAL_MS); }

    /**
     * Same as the constructor above but keeps the caller's store; a null store still falls back to
     * memory.
     */
    public ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, EventStore eventStore) {
        this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs, ClientDefaults.nowMillis(), ClientDefaults.newId(), eventStore, ClientDefaults.FLUSH_INTERVAL_MS); }

    /**
     * These package-private constructors let tests inject a clock and id generator. Each adds one
     * more default in turn: null store, 5000 ms flush interval, empty default context, empty
     * property supplier, empty context supplier, and no redacted names.
     */
    ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongSupplier clock, Function<String, String> idGenerator) { this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs, clock, idGenerator, null); }
    ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongSupplier clock, Function<String, String> idGenerator, EventStore eventStore) { this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs, clock, idGenerator, eventStore, ClientDefaults.FLUSH_INTERVAL_MS); }
    ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongSupplier clock, Function<String, String> idGenerator, EventStore eventStore, long flushIntervalMs) { this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs, clock, idGenerator, eventStore, flushIntervalMs, Collections.<String, String>emptyMap()); }
    ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongSupplier clock, Function<String, String> idGenerator, EventStore eventStore, long flushIntervalMs, Map<String, String> defaultContext) {
        this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs,
                clock, idGenerator, eventStore, flushIntervalMs, defaultContext, Collections::emptyMap); }
    ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongSupplier clock, Function<String, String> idGenerator, EventStore eventStore, long flushIntervalMs, Map<String, String> defaultContext, Supplier<Map<String, Object>> dynamicProperties) {
        this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs,
                clock, idGenerator, eventStore, flushIntervalMs, defaultContext, dynamicProperties, Collections::emptyMap);
    }
    ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongSupplier clock, Function<String, String> idGenerator, EventStore eventStore, long flushIntervalMs, Map<String, String> defaultContext, Supplier<Map<String, Object>> dynamicProperties, Supplier<Map<String, Object>> dynamicContext) { this(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs, clock, idGenerator, eventStore, flushIntervalMs, defaultContext, dynamicProperties, dynamicContext, Collections.emptySet()); }
    /**
     * The redacted names are copied and made unmodifiable before the lambda captures them, so the
     * set the snapshot factory sees stays fixed even if the caller keeps changing theirs. A null
     * set becomes empty.
     */
    ServerClient(String sdkVersion, int maxQueueSize, int batchSize, BatchTransport transport, int maxAttempts, long retryDelayMs, long maxRetryDelayMs, LongSupplier clock, Function<String, String> idGenerator, EventStore eventStore, long flushIntervalMs, Map<String, String> defaultContext, Supplier<Map<String, Object>> dynamicProperties, Supplier<Map<String, Object>> dynamicContext, Set<String> redactedPropertyNames) {
        Set<String> safeRedactedNames = Collections.unmodifiableSet(new HashSet<String>(redactedPropertyNames == null ? Collections.<String>emptySet() : redactedPropertyNames));
        // The snapshot lambda reuses the same sdkVersion, clock and id generator objects passed to
        // the runtime, so both draw timestamps and ids from one source.
        this.runtime = ServerRuntime.create(sdkVersion, maxQueueSize, batchSize, transport, maxAttempts, retryDelayMs, maxRetryDelayMs, clock, idGenerator,
                request -> EventSnapshotFactory.create(request, sdkVersion, clock, idGenerator, safeRedactedNames),
                eventStore == null ? new MemoryEventStore() : eventStore, flushIntervalMs, defaultContext, dynamicProperties, dynamicContext); }
    /**
     * Asks the runtime first whether a request can be built; on false it returns false without
     * calling the factory. On true the request goes through track(TrackRequest), so the checks in
     * trackDetailed still apply.
     */
    public boolean track(String eventName, ServerIdentity identity, Map<String, Object> properties, Map<String, Object> context) {
        return runtime.canBuildTrackRequest(eventName, identity)
                && track(OperationRequestFactory.track(eventName, identity, properties, context));
    }

    /**
     * Passes an empty map, not null, as context.
     */
    public boolean track(String eventName, ServerIdentity identity, Map<String, Object> properties) { return track(eventName, identity, properties, Collections.<String, Object>emptyMap()); }
    /**
     * Keeps only the accepted flag; callers who need the ErrorKind or reason use trackDetailed.
     */
    public boolean track(TrackRequest request) { return trackDetailed(request).isAccepted(); }

    /**
     * Rejects locally, before the runtime sees anything: a null request, a null name, a name
     * starting with "$", or reserved property keys. Each case gives CONFIGURATION with
     * "invalid_event". For example, "$profile_set" fails here, although profileSet sends that same
     * name through trackOperation, which has no "$" check.
     */
    public TrackResult trackDetailed(TrackRequest request) {
        if (request == null
                || request.getEventName() == null
                || request.getEventName().startsWith("$")
                || OperationRequestFactory.hasReservedPropertyKeys(request.getProperties())) {
            return TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event");
        }
        return runtime.trackDetailed(request);
    }

    /**
     * Super property state lives in the runtime; these four methods only forward to it.
     */
    public void registerSuperProperties(Map<String, Object> superProperties) { runtime.registerSuperProperties(superProperties); }
    public void unregisterSuperProperty(String key) { runtime.unregisterSuperProperty(key); }
    public void clearSuperProperties() { runtime.clearSuperProperties(); }
    public Map<String, Object> getSuperProperties() { return runtime.getSuperProperties(); }

    /**
     * Each operation helper builds its request with the factory and hands it to trackOperation. It
     * uses runtime.track, so the caller gets a boolean with no rejection reason.
     */
    public boolean trackSignup(String distinctId, String alias) { return trackOperation(OperationRequestFactory.trackSignup(distinctId, alias)); }
    public boolean trackSignup(String distinctId, String alias, ServerOperationOptions options) {
        return trackOperation(OperationRequestFactory.trackSignup(distinctId, alias, options));
    }
    /**
     * The identity and options overloads differ only in which factory overload builds the request.
     */
    public boolean group(ServerIdentity identity, String groupKey, Map<String, Object> groupProperties) { return trackOperation(OperationRequestFactory.group(identity, groupKey, groupProperties)); }
    public boolean group(ServerOperationOptions options, String groupKey, Map<String, Object> groupProperties) { return trackOperation(OperationRequestFactory.group(options, groupKey, groupProperties)); }
    /**
     * The event name literal chosen here decides the kind of profile update; the four update
     * helpers below differ only in this name.
     */
    public boolean profileSet(ServerIdentity identity, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_set", identity, properties)); }
    public boolean profileSet(ServerOperationOptions options, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_set", options, properties)); }
    public boolean profileSetOnce(ServerIdentity identity, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_set_once", identity, properties)); }
    public boolean profileSetOnce(ServerOperationOptions options, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_set_once", options, properties)); }
    public boolean profileIncrement(ServerIdentity identity, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_increment", identity, properties)); }
    public boolean profileIncrement(ServerOperationOptions options, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_increment", options, properties)); }
    public boolean profileAppend(ServerIdentity identity, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_append", identity, properties)); }
    public boolean profileAppend(ServerOperationOptions options, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.profile("$profile_append", options, properties)); }
    /**
     * Sends the key list through the keys factory rather than a property map.
     */
    public boolean profileUnset(ServerIdentity identity, List<String> keys) { return trackOperation(OperationRequestFactory.keys("$profile_unset", identity, keys)); }
    public boolean profileUnset(ServerOperationOptions options, List<String> keys) { return trackOperation(OperationRequestFactory.keys("$profile_unset", options, keys)); }
    /**
     * An alias: it sends the same "$profile_unset" request with the same keys as profileUnset.
     */
    public boolean profileClear(ServerIdentity identity, List<String> keys) { return profileUnset(identity, keys); }
    public boolean profileClear(ServerOperationOptions options, List<String> keys) { return profileUnset(options, keys); }
    /**
     * Carries only the identity or options and no properties.
     */
    public boolean profileDelete(ServerIdentity identity) { return trackOperation(OperationRequestFactory.profileDelete(identity)); }
    public boolean profileDelete(ServerOperationOptions options) { return trackOperation(OperationRequestFactory.profileDelete(options)); }
    /**
     * Item type and id go to the factory with the properties; the matching delete below sends no
     * properties.
     */
    public boolean itemSet(ServerIdentity identity, String itemType, String itemId, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.itemSet(identity, itemType, itemId, properties)); }
    public boolean itemSet(ServerOperationOptions options, String itemType, String itemId, Map<String, Object> properties) { return trackOperation(OperationRequestFactory.itemSet(options, itemType, itemId, properties)); }
    public boolean itemDelete(ServerIdentity identity, String itemType, String itemId) { return trackOperation(OperationRequestFactory.itemDelete(identity, itemType, itemId)); }
    public boolean itemDelete(ServerOperationOptions options, String itemType, String itemId) { return trackOperation(OperationRequestFactory.itemDelete(options, itemType, itemId)); }

    /**
     * Boolean view of trackLifecycleDetailed; the rejection reason is dropped.
     */
    public boolean trackLifecycle(ServerLifecycleOperation operation) {
        return trackLifecycleDetailed(operation).isAccepted();
    }

    /**
     * Validates in three stages, and every failure returns the same CONFIGURATION "invalid_event"
     * result.
     */
    public TrackResult trackLifecycleDetailed(ServerLifecycleOperation operation) {
        try {
            // Reserved keys are checked on the raw attributes before the factory turns them into a
            // request.
            if (operation == null || OperationRequestFactory.hasReservedPropertyKeys(operation.getAttributes())) {
                return TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event");
            }
            TrackRequest request = OperationRequestFactory.lifecycle(operation);
            // Unlike trackOperation, this path reaches runtime.trackDetailed and so returns the
            // runtime's full result.
            return OperationValidator.valid(request)
                    ? runtime.trackDetailed(request)
                    : TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event");
        } catch (IllegalArgumentException ex) {
            return TrackResult.rejected(ErrorKind.CONFIGURATION, "invalid_event");
        }
    }
    /**
     * Both read straight from the runtime at the moment of the call.
     */
    public int queueSize() { return runtime.queueSize(); }
    public DiagnosticsSnapshot diagnostics() { return runtime.diagnostics(); }
    /**
     * The overloads with and without a timeout pass straight through, and any exception from the
     * runtime reaches the caller unchanged.
     */
    public FlushResult flush() throws Exception { return runtime.flush(); }
    public FlushResult flush(long timeoutMs) throws Exception { return runtime.flush(timeoutMs); }
    /**
     * close returns the runtime's FlushResult, while stop returns nothing and declares no checked
     * exception.
     */
    public FlushResult close() throws Exception { return runtime.close(); }
    public FlushResult close(long timeoutMs) throws Exception { return runtime.close(timeoutMs); }
    public void stop() { runtime.stop(); }

    /**
     * The three checks short-circuit in order: the validator, then the reserved operation property
     * check, then runtime.track. A failure at either of the first two returns false before the
     * runtime sees the request. This path has no "$" name check because operation names start with
     * "$".
     */
    private boolean trackOperation(TrackRequest request) {
        return OperationValidator.valid(request)
                && !OperationRequestFactory.hasReservedOperationProperty(request.getProperties())
                && runtime.track(request);
    }
}
