/*
 * Makes the in-memory queue durable by rewriting the whole queue as one JSON snapshot file after
 * every change. Each mutating call runs inside commit, which deep-copies the in-memory state first
 * and restores that copy if the operation fails before the new snapshot replaces the old file. A
 * sibling lock file holding a random token marks single ownership, and it is rechecked before
 * every commit and write. If a write fails after the file was already replaced, the store cannot
 * tell what is on disk. From then on it refuses all further commits with CommitUnknownException.
 */
package com.meltatix.server.store;

import com.meltatix.server.exception.CommitUnknownException;
import com.meltatix.server.exception.StorageException;
import com.meltatix.server.internal.codec.EventPayloadCodec;
import com.meltatix.server.internal.codec.JsonDecoder;
import com.meltatix.server.internal.codec.JsonEncoder;
import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.model.ServerIdentity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * JSON-snapshot implementation of {@link EventStore}.
 */
public class FileEventStore extends MemoryEventStore implements AutoCloseable {

    /**
     * Default snapshot ceiling of 64 MiB (67,108,864 bytes), applied both when reading and when
     * writing.
     */
    private static final int MAX_STORE_BYTES = 64 * 1024 * 1024;

    private final Path path;
    private final Path lockPath;
    /**
     * Random UUID text written into the lock file; ownership holds only while the file still
     * contains exactly this value.
     */
    private final String lockToken;
    private boolean closed;
    /**
     * Once set, every commit-wrapped call and every persist throws CommitUnknownException; nothing
     * in this class clears it.
     */
    private boolean commitUnknown;

    /**
     * Overridable so a subclass can impose a smaller snapshot limit.
     */
    protected int snapshotByteLimit() {
        return MAX_STORE_BYTES;
    }

    public FileEventStore(Path storePath) {
        if (storePath == null) {
            throw new StorageException("event store path is required");
        }
        try {
            // The parent directory is created before toRealPath, because toRealPath fails on a
            // path that does not exist yet.
            Path requestedParent = storePath.toAbsolutePath().normalize()
                    .getParent();
            Files.createDirectories(requestedParent);
            // Only the parent is resolved to its real path; the file name is kept as given, so a
            // symbolic link at the file itself can still be detected below.
            path = requestedParent.toRealPath()
                    .resolve(storePath.toAbsolutePath().normalize()
                            .getFileName());
            if (Files.isSymbolicLink(path)) {
                throw new StorageException(
                        "event store path must not be a symbolic link");
            }
            // The lock lives next to the snapshot as "<name>.lock".
            lockPath = path.resolveSibling(path.getFileName().toString()
                    + ".lock");
            lockToken = UUID.randomUUID().toString();
        } catch (IOException e) {
            throw new StorageException("event store path could not be prepared",
                    e);
        }
        try {
            // CREATE_NEW fails when the lock file already exists, so a second store opened on the
            // same path is refused until the first one closes.
            Files.write(lockPath, lockToken.getBytes(StandardCharsets.US_ASCII),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new StorageException(
                    "event store path is already owned or unavailable", e);
        }
        try {
            // A missing snapshot simply means the store starts empty.
            if (Files.exists(path)) {
                byte[] serialized = SnapshotBudget.read(path, snapshotByteLimit());
                SnapshotBudget.check(serialized, snapshotByteLimit());
                restore(serialized);
            }
            // Restored rows all go to pending, and any leases are returned to the queue, so no
            // event stays leased across a restart.
            recoverAllLeases();
            // Rewrites the snapshot right away in the versioned wrapper form, so a snapshot stored
            // as a bare list is upgraded on open.
            persist();
        } catch (IOException | RuntimeException e) {
            // The lock is deleted on any failure so a later open of the same path is not blocked
            // by this failed attempt.
            releaseOwnLock();
            if (e instanceof StorageException) {
                throw (StorageException) e;
            }
            throw new StorageException("event store state could not be restored",
                    e);
        }
    }

    /**
     * Can be called more than once. closed is set only after the lock is deleted, so if deletion
     * fails the store stays open.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        releaseOwnLock();
        closed = true;
    }

    private void releaseOwnLock() {
        // Checks the token first, so a lock file now held by another owner is never deleted.
        assertLockToken();
        try {
            Files.delete(lockPath);
        } catch (IOException e) {
            throw new StorageException(
                    "event store ownership could not be released", e);
        }
    }

    private void assertLockToken() {
        try {
            // Reads at most 128 bytes of the lock file and compares them with the whole token, so
            // any change to the file counts as lost ownership.
            if (closed || !lockToken.equals(new String(
                    SnapshotBudget.read(lockPath, 128),
                    StandardCharsets.US_ASCII))) {
                throw new StorageException(
                        "event store is closed or ownership was lost");
            }
        } catch (IOException e) {
            throw new StorageException(
                    "event store ownership could not be verified", e);
        }
    }

    private void assertOwner() {
        // Checked before the lock so an unknown commit is reported as such rather than as a lost
        // lock.
        if (commitUnknown) {
            throw new CommitUnknownException();
        }
        assertLockToken();
    }

    /**
     * Detached copy of every base-class collection, used only to undo a failed operation.
     */
    private static final class State {
        final Queue<Pending> pending;
        final Map<String, Lease> leases;
        final Set<String> eventIds;
        final Map<String, Integer> eventSizes;
        final long queuedBytes;
        final Queue<TerminalSample> terminalSamples;

        State(Queue<Pending> pending,
              Map<String, Lease> leases,
              Set<String> eventIds,
              Map<String, Integer> eventSizes,
              long queuedBytes,
              Queue<TerminalSample> terminalSamples) {
            this.pending = pending;
            this.leases = leases;
            this.eventIds = eventIds;
            this.eventSizes = eventSizes;
            this.queuedBytes = queuedBytes;
            this.terminalSamples = terminalSamples;
        }
    }

    /**
     * Pending objects are copied because the base class changes them in place (release sets
     * availableAt, resplit sets upload). Events and UploadAttempt values are shared, since
     * UploadAttempt is immutable.
     */
    private State capture() {
        Queue<Pending> pendingCopy = new ArrayDeque<Pending>();
        for (Pending pendingEvent : pending) {
            pendingCopy.add(copy(pendingEvent));
        }
        Map<String, Lease> leaseCopy = new HashMap<String, Lease>();
        for (Map.Entry<String, Lease> entry : leases.entrySet()) {
            List<Pending> events = new ArrayList<Pending>();
            for (Pending pendingEvent : entry.getValue().events) {
                events.add(copy(pendingEvent));
            }
            leaseCopy.put(entry.getKey(), new Lease(events,
                    entry.getValue().expiresAt, entry.getValue().upload));
        }
        return new State(pendingCopy, leaseCopy,
                new HashSet<String>(eventIds),
                new HashMap<String, Integer>(eventSizes),
                queuedBytes, new ArrayDeque<TerminalSample>(terminalSamples));
    }

    private static Pending copy(Pending pendingEvent) {
        return new Pending(pendingEvent.event, pendingEvent.availableAt,
                pendingEvent.upload);
    }

    /**
     * Clears and refills the existing collections because the base-class fields are final.
     */
    private void restore(State state) {
        pending.clear();
        pending.addAll(state.pending);
        leases.clear();
        leases.putAll(state.leases);
        eventIds.clear();
        eventIds.addAll(state.eventIds);
        eventSizes.clear();
        eventSizes.putAll(state.eventSizes);
        queuedBytes = state.queuedBytes;
        terminalSamples.clear();
        terminalSamples.addAll(state.terminalSamples);
    }

    /**
     * Takes a full deep copy before every operation, so its cost grows with the size of the queue.
     */
    private <T> T commit(Supplier<T> operation) {
        assertOwner();
        State before = capture();
        try {
            return operation.get();
        } catch (CommitUnknownException e) {
            throw e;
        } catch (RuntimeException e) {
            // Any other failure, such as a duplicate ID, a capacity error or a persist failure
            // before the rename, leaves memory as it was before the call.
            restore(before);
            throw e;
        }
    }

    @Override
    public synchronized void append(ServerEvent event) {
        // The base method calls persist itself; because synchronized is reentrant, the nested
        // locking on this object succeeds.
        commit(() -> { super.append(event); return null; });
    }

    @Override
    public synchronized EventLease claim(
            int maxEvents, long leaseMillis, long now,
            Supplier<String> leaseIdFactory,
            Supplier<UploadAttempt> uploadFactory) {
        return commit(() -> super.claim(maxEvents, leaseMillis, now,
                leaseIdFactory, uploadFactory));
    }

    @Override
    public synchronized void acknowledge(String leaseId) {
        commit(() -> { super.acknowledge(leaseId); return null; });
    }

    @Override
    public synchronized void release(String leaseId, long availableAt) {
        commit(() -> { super.release(leaseId, availableAt); return null; });
    }

    @Override
    public synchronized void resplit(String leaseId, int splitIndex,
                                     UploadAttempt before,
                                     UploadAttempt after) {
        commit(() -> { super.resplit(leaseId, splitIndex, before, after);
            return null; });
    }

    @Override
    public synchronized void deadLetter(String leaseId, String errorCode) {
        commit(() -> { super.deadLetter(leaseId, errorCode); return null; });
    }

    @Override
    public synchronized void clear() {
        commit(() -> { super.clear(); return null; });
    }

    /**
     * Fills pending directly and does not call persist; it is meant for an empty store during
     * construction.
     */
    @SuppressWarnings("unchecked")
    private synchronized void restore(byte[] serialized) {
        Object value;
        try {
            value = JsonDecoder.decode(new String(serialized,
                    StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new StorageException("event store state is corrupt", e);
        }
        List<Object> rows;
        if (value instanceof Map) {
            Map<String, Object> wrapper = (Map<String, Object>) value;
            Object wrapperVersion = wrapper.get("version");
            // Exactly two keys are allowed, version equal to 1 (written as 1 or 1.0) and a pending
            // list, so unknown fields are rejected.
            if (wrapper.size() != 2
                    || !(wrapperVersion instanceof Number)
                    || ((Number) wrapperVersion).doubleValue() != 1.0d
                    || !(wrapper.get("pending") instanceof List)) {
                throw new StorageException(
                        "event store snapshot version is unsupported");
            }
            rows = (List<Object>) wrapper.get("pending");
        } else if (value instanceof List) {
            rows = (List<Object>) value;
        } else {
            throw new StorageException("event store state is unsupported");
        }
        for (Object rawRow : rows) {
            if (!(rawRow instanceof Map)) {
                throw new StorageException("event store event is corrupt");
            }
            Map<String, Object> row = (Map<String, Object>) rawRow;
            // A row may wrap the payload under "event"; a row without that key is read as the
            // event payload itself.
            if (row.containsKey("event") && !(row.get("event") instanceof Map)) {
                throw new StorageException("event store event is corrupt");
            }
            Map<String, Object> payload = row.containsKey("event")
                    ? (Map<String, Object>) row.get("event")
                    : (Map<String, Object>) rawRow;
            // An upload that is missing or null means the events have not been sent yet; any other
            // non-object value is corrupt.
            UploadAttempt upload = null;
            if (row.get("upload") instanceof Map) {
                Map<String, Object> uploadJson = (Map<String, Object>)
                        row.get("upload");
                if (!(uploadJson.get("idempotencyKey") instanceof String)
                        || ((String) uploadJson.get("idempotencyKey")).isEmpty()) {
                    throw new StorageException(
                            "event store upload identity is corrupt");
                }
                // A missing or non-numeric sentAt or attempt, or values that UploadAttempt
                // rejects, raise a RuntimeException that the constructor wraps as a restore
                // failure.
                upload = new UploadAttempt((String) uploadJson
                        .get("idempotencyKey"),
                        ((Number) uploadJson.get("sentAt")).longValue(),
                        ((Number) uploadJson.get("attempt")).intValue());
            } else if (row.containsKey("upload") && row.get("upload") != null) {
                throw new StorageException(
                        "event store upload identity is corrupt");
            }
            ServerEvent event = eventFromMap(payload);
            // Duplicates are detected through eventSizes, which recordEvent fills as each row is
            // read.
            if (event.getEventId() == null || event.getEventId().isEmpty()
                    || event.getEventName() == null
                    || event.getEventName().isEmpty()
                    || eventSizes.containsKey(event.getEventId())) {
                throw new StorageException("event store event identity is corrupt");
            }
            // Every restored row is ready at once (availableAt 0) and keeps its upload, so an
            // interrupted batch is retried with the same key and the next attempt number.
            pending.add(new Pending(event, 0L, upload));
            recordEvent(event.getEventId(), eventBytes(event));
        }
    }

    @SuppressWarnings("unchecked")
    private ServerEvent eventFromMap(
            Map<String, Object> value) {
        try {
            Map<String, Object> identity =
                    (Map<String, Object>) value.get("identity");
            return new ServerEvent(
                    (String) value.get("eventId"),
                    (String) value.get("eventName"),
                    ((Number) value.get("timestamp")).longValue(),
                    ServerIdentity.builder()
                            .userId((String) identity.get("userId"))
                            .anonymousId((String) identity.get("anonymousId"))
                            .installationId((String) identity.get("installationId"))
                            .deviceId((String) identity.get("deviceId"))
                            .identityBindings((Map<String, String>) identity.get("identityBindings"))
                            .groupId((String) identity.get("groupId"))
                            .tenantId((String) identity.get("tenantId"))
                            .build(),
                    (Map<String, Object>) value.get("properties"),
                    (Map<String, Object>) value.get("context"));
        } catch (RuntimeException e) {
            throw new StorageException("event store event is corrupt", e);
        }
    }

    @Override
    protected synchronized void persist() {
        assertOwner();
        Path temporary = null;
        boolean replaced = false;
        try {
            // Pending rows are written first, then leased events, so leased events are still
            // stored and are requeued after a restart.
            List<Map<String, Object>> rows =
                    new ArrayList<Map<String, Object>>();
            for (Pending event : pending) {
                rows.add(record(event));
            }
            for (Lease lease : leases.values()) {
                for (Pending event : lease.events) {
                    rows.add(record(event));
                }
            }
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The temporary file sits in the same directory under a dot-prefixed random name, so
            // the rename below can be atomic and concurrent attempts cannot collide.
            temporary = path.resolveSibling("." + path.getFileName().toString()
                    + "." + UUID.randomUUID() + ".tmp");
            Map<String, Object> wrapper = new LinkedHashMap<String, Object>();
            wrapper.put("version", 1);
            wrapper.put("pending", rows);
            byte[] serialized = JsonEncoder.encode(wrapper)
                    .getBytes(StandardCharsets.UTF_8);
            // Checked before anything touches disk, so an oversized state fails cleanly and commit
            // rolls it back.
            SnapshotBudget.check(serialized, snapshotByteLimit());
            ByteBuffer remaining = ByteBuffer.wrap(serialized);
            try (FileChannel channel = FileChannel.open(temporary,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                // A single FileChannel.write may write only part of the buffer, so the loop
                // continues until it is drained.
                while (remaining.hasRemaining()) {
                    channel.write(remaining);
                }
                // Forced before the rename so the new content is durable before it becomes visible
                // under the real name.
                syncTemporary(channel);
            }
            replaceSnapshot(temporary, path);
            replaced = true;
            // Syncs the directory so that the rename itself survives a crash.
            syncDirectory(parent);
        } catch (IOException | RuntimeException e) {
            // After a successful rename, disk already holds the new state but its durability is
            // unknown, so the store latches commitUnknown instead of rolling back.
            if (replaced) {
                commitUnknown = true;
                throw new CommitUnknownException(e);
            }
            if (e instanceof StorageException) {
                throw (StorageException) e;
            }
            throw new StorageException("event store persistence failed", e);
        } finally {
            // After a successful move the temporary no longer exists and this is a no-op; a
            // failure to delete is ignored so it cannot hide the original outcome.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException exception) {
                }
            }
        }
    }

    /**
     * persist calls these three hooks in order: sync the data, atomically replace the snapshot,
     * then sync the directory.
     */
    protected void syncTemporary(FileChannel channel) throws IOException {
        channel.force(true);
    }

    protected void replaceSnapshot(Path source, Path target)
            throws IOException {
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    protected void syncDirectory(Path parent) throws IOException {
        try (FileChannel directory = FileChannel.open(parent,
                StandardOpenOption.READ)) {
            directory.force(true);
        }
    }

    private Map<String, Object> record(Pending entry) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("event", EventPayloadCodec.event(entry.event,
                "0.1.0"));
        // The upload key is left out for never-sent events, and restore reads that back as null.
        if (entry.upload != null) {
            Map<String, Object> upload = new LinkedHashMap<String, Object>();
            upload.put("idempotencyKey", entry.upload.getIdempotencyKey());
            upload.put("sentAt", entry.upload.getSentAt());
            upload.put("attempt", entry.upload.getAttempt());
            row.put("upload", upload);
        }
        return row;
    }
}
