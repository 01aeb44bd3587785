/*
 * Appends events as JSON lines to size-bounded segment files in one directory, guarded by a lock
 * file that holds a random token. The constructor claims the lock, refuses to start while any
 * owned .open segment exists, and sums the sizes of existing .jsonl files against the total
 * budget. accept serializes a record, checks the per-file and total budgets, rotates to a new
 * .open segment when needed and writes through a buffered stream. close seals the active segment
 * by atomically renaming it to .jsonl and then deletes the lock. Any I/O error stores a terminal
 * failure that blocks every later write.
 */
package com.meltatix.server.consumer;

import com.meltatix.server.internal.codec.EventPayloadCodec;
import com.meltatix.server.internal.codec.JsonEncoder;
import com.meltatix.server.model.ServerEvent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Konkreter dauerhafter Consumer mit einem aktiven `.open`-Segment pro Instanz.
 *
 * <p>Die `.open`-Segmente bleiben absichtlich fail-closed: Nach Crash oder Dateisystemfehler verlangt ein neuer
 * Start Inspektion und Verlustgrenzenentscheidung. So bleibt die Herkunft unterbrochener Streams nicht unsichtbar.
 * Ein lokaler Dateisperrnachweis erkennt versehentliche Wettlaeufe; produktive Isolation erfordert jedoch dedizierte
 * Betriebsverzeichnisse, Rechte und Dateisystemschutz.</p>
 */
public final class LoggingConsumer implements AutoCloseable {
    /**
     * The clock gives milliseconds but the pattern prints nine fractional digits, so the last six
     * are always zero; millisecond 123 of a second prints as .123000000.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * Matches the name after "prefix-": the timestamp, a dash, a sequence of at least six digits
     * from %06d, and the extension. Names that merely share the prefix glob do not match.
     */
    private static final Pattern FILE_TAIL = Pattern.compile("\\d{8}T\\d{6}\\.\\d{9}Z-\\d{6,}\\.(open|jsonl)");
    private final LoggingConsumerOptions options;
    private final Path directory;
    private final Path lockPath;
    /**
     * Random token written into the lock file; verifyOwnership compares the file's content with it
     * before every write, flush and close.
     */
    private final String lockToken;
    /**
     * Mutable state guarded by the instance lock; failure, once set, is never cleared and makes
     * ensureWritable throw FAILED_TERMINAL.
     */
    private FileChannel channel; private OutputStream output; private Path currentFile; private long currentBytes; private long totalBytes; private long sequence; private long acceptedRecords; private long rotatedFiles; private long rejectedRecords; private int fileCount; private boolean closed; private IOException failure;

    /**
     * Prueft Capacity-Invarianten beim Start und verhindert nach Neustart stillen Fortsetzungsverlust.
     */
    public LoggingConsumer(LoggingConsumerOptions options) throws LoggingConsumerException {
        if (options == null) throw new LoggingConsumerException(LoggingConsumerErrorCode.INVALID_CONFIGURATION, "options are required");
        this.options = options;
        Path realDirectory; Path lock = null; String token; boolean lockCreated = false;
        try {
            // Permissions are set only on a directory that this call created; an existing
            // directory keeps its mode.
            boolean hadDirectory = Files.exists(options.directory);
            Files.createDirectories(options.directory);
            if (!hadDirectory) setDirectoryPermissions(options.directory);
            // The lock is named "." + prefix + ".lock", so two consumers with the same directory
            // and prefix collide, while different prefixes can share a directory.
            realDirectory = options.directory.toRealPath(); lock = realDirectory.resolve("." + options.filePrefix + ".lock"); token = UUID.randomUUID().toString();
            // createFile fails if the file already exists, so a second instance gets
            // FileAlreadyExistsException and fails with OWNERSHIP_CONFLICT; lockCreated stays
            // false, so this instance never deletes that lock.
            try { createPrivateFile(lock); lockCreated = true; } catch (FileAlreadyExistsException e) { throw new LoggingConsumerException(LoggingConsumerErrorCode.OWNERSHIP_CONFLICT, "logging directory and prefix are already owned", e); }
            // The file was just created empty, so the token written here is its whole content.
            Files.write(lock, token.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
            // Any owned .open segment means an earlier run stopped before sealing, so startup
            // refuses rather than appending; the catch below removes the lock again.
            try (DirectoryStream<Path> openFiles = Files.newDirectoryStream(realDirectory, options.filePrefix + "-*.open")) {
                for (Path file : openFiles) {
                    if (ownedLoggingFile(file, options.filePrefix, ".open")) {
                        throw new LoggingConsumerException(LoggingConsumerErrorCode.RECOVERY_REQUIRED, "unfinished logging file requires inspection");
                    }
                }
            }
            // Only sealed segments count toward the starting usage; totalBytes and fileCount begin
            // from these sums.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(realDirectory, options.filePrefix + "-*.jsonl")) { for (Path file : files) if (ownedLoggingFile(file, options.filePrefix, ".jsonl")) { totalBytes += Files.size(file); fileCount++; } }
            // If the directory already holds more than the total budget, startup fails here
            // instead of rejecting records one by one later.
            if (totalBytes > options.maxTotalBytes) throw new LoggingConsumerException(LoggingConsumerErrorCode.CAPACITY_EXCEEDED, "existing logs exceed maxTotalBytes");
        } catch (LoggingConsumerException e) { if (lockCreated) try { Files.deleteIfExists(lock); } catch (IOException ignored) {} throw e; } catch (IOException e) { if (lockCreated) try { Files.deleteIfExists(lock); } catch (IOException ignored) {} throw new LoggingConsumerException(LoggingConsumerErrorCode.IO_FAILED, "failed to initialize logging consumer", e); }
        // Assigned after the try so the final fields are set exactly once, and only on the success
        // path.
        directory = realDirectory; lockPath = lock; lockToken = token;
    }

    /**
     * Serialisiert, reserviert Budget und fuegt genau ein Event als abgeschlossene JSONL-Zeile hinzu.
     */
    public synchronized void accept(ServerEvent event) throws LoggingConsumerException {
        // Order matters: the terminal and closed checks come first, then the ownership check,
        // whose failure puts the consumer into the terminal state.
        ensureWritable();
        try { verifyOwnership(); } catch (IOException e) { rejectedRecords++; fail(e); }
        byte[] bytes;
        try {
            // Each line is an object with formatVersion, writtenAt in epoch milliseconds and the
            // encoded event; LinkedHashMap keeps that key order. The trailing newline is counted
            // in the byte length.
            Map<String, Object> record = new LinkedHashMap<>(); record.put("formatVersion", "1.0"); record.put("writtenAt", options.nowMillis.getAsLong()); record.put("event", EventPayloadCodec.event(event, options.sdkVersion)); bytes = (JsonEncoder.encode(record) + '\n').getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) { rejectedRecords++; throw new LoggingConsumerException(LoggingConsumerErrorCode.SERIALIZATION_FAILED, "failed to serialize logging record", e); }
        // A record larger than one file could not fit even in an empty segment, so it is rejected
        // without any change of state and the consumer stays usable.
        if (bytes.length > options.maxFileBytes) reject(LoggingConsumerErrorCode.RECORD_TOO_LARGE, "logging record exceeds maxFileBytes");
        // The cached total can be stale if files were deleted externally, so the directory is
        // rescanned before rejecting. With maxTotalBytes 1000, a cached total of 950 and a
        // 100-byte record, a rescan that finds 600 lets the write through.
        if (totalBytes + bytes.length > options.maxTotalBytes) {
            try { refreshUsage(); } catch (IOException e) { rejectedRecords++; fail(e); }
            if (totalBytes + bytes.length > options.maxTotalBytes) reject(LoggingConsumerErrorCode.CAPACITY_EXCEEDED, "logging consumer disk budget exceeded");
        }
        try {
            // Rotates when no segment is open, or when the record would overflow a non-empty
            // segment. The currentBytes > 0 test lets a record of exactly maxFileBytes fill a
            // fresh segment. With maxFileBytes 100, 60 bytes used and a 50-byte record, a new
            // segment is opened.
            if (channel == null || (currentBytes > 0 && currentBytes + bytes.length > options.maxFileBytes)) rotate();
            // The byte counters grow once write returns, even though the bytes may still sit in
            // the buffer; acceptedRecords rises only after the optional sync succeeds.
            output.write(bytes); currentBytes += bytes.length; totalBytes += bytes.length; if (options.syncPolicy == LoggingSyncPolicy.EVERY_WRITE) sync(); acceptedRecords++;
        } catch (IOException e) { rejectedRecords++; fail(e); }
    }

    /**
     * Synchronisiert ausdruecklich bis zum bereits angenommenen Prozessstrom.
     */
    public synchronized void flush() throws LoggingConsumerException {
        // Forces buffered bytes and file data to storage without sealing; a failed ownership check
        // or a failed sync makes the consumer terminal.
        ensureWritable(); try { verifyOwnership(); } catch (IOException e) { fail(e); } try { sync(); } catch (IOException e) { fail(e); }
    }

    /**
     * Schliesst das aktive Segment, versiegelt es und macht den Consumer monoton geschlossen.
     */
    @Override public synchronized void close() throws LoggingConsumerException {
        // closed is set first, so close runs at most once even when it throws. A stored failure is
        // rethrown instead of sealing, which leaves the .open segment for inspection. On any error
        // the channel is closed, the lock is left in place and the failure is recorded.
        if (closed) return; closed = true; try { verifyOwnership(); if (failure != null) throw failure; sealCurrent(); releaseLock(); } catch (IOException e) { if (channel != null) try { channel.close(); } catch (IOException ignored) {} channel = null; output = null; failure = e; throw new LoggingConsumerException(LoggingConsumerErrorCode.IO_FAILED, "failed to close logging consumer", e); }
    }

    /**
     * After close, currentFile holds the sealed .jsonl path, so diagnostics report the last
     * segment's final name.
     */
    public synchronized LoggingDiagnostics diagnostics() { return new LoggingDiagnostics(acceptedRecords, rotatedFiles, rejectedRecords, fileCount, currentFile == null ? null : currentFile.toString(), currentBytes, totalBytes, closed, failure != null); }

    private void rotate() throws IOException {
        // The previous segment is sealed before the next one is opened, so each instance has at
        // most one .open segment.
        if (channel != null) { sealCurrent(); rotatedFiles++; }
        while (true) {
            // The sequence only grows, so names within one instance stay distinct even when the
            // clock repeats a millisecond.
            sequence++;
            String timestamp = FILE_TIME.format(Instant.ofEpochMilli(options.nowMillis.getAsLong()));
            Path file = directory.resolve(String.format("%s-%s-%06d.open", options.filePrefix, timestamp, sequence));
            // A FileAlreadyExistsException from createPrivateFile sends the loop on to the next
            // sequence number.
            try {
                // Skips names whose sealed form already exists, for example from an earlier run
                // with the same clock value and sequence, because sealing would otherwise have to
                // rename onto that file.
                if (Files.exists(sealedPath(file))) continue;
                createPrivateFile(file);
                // Makes the new directory entry durable before any data is written to it.
                syncDirectory();
                channel = FileChannel.open(file, StandardOpenOption.WRITE);
                output = new BufferedOutputStream(Channels.newOutputStream(channel), options.bufferBytes);
                currentFile = file;
                currentBytes = 0;
                fileCount++;
                return;
            } catch (FileAlreadyExistsException ignored) {
            }
        }
    }

    /**
     * Flushes the Java buffer first, then forces content and metadata to the device; it does
     * nothing when no segment is open.
     */
    private void sync() throws IOException { if (channel == null) return; output.flush(); channel.force(true); }
    private void sealCurrent() throws IOException {
        // Syncs before the rename so the sealed file holds every written byte. The atomic move
        // makes the segment appear as .jsonl in one step, and currentFile then points at the
        // sealed name.
        if (channel == null) return; sync(); output.close(); channel = null; output = null; Path sealed = sealedPath(currentFile); Files.move(currentFile, sealed, StandardCopyOption.ATOMIC_MOVE); syncDirectory(); currentFile = sealed;
    }
    /**
     * Replaces the ".open" suffix with ".jsonl"; every caller passes a name that ends in ".open".
     */
    private static Path sealedPath(Path open) { String name = open.getFileName().toString(); return open.resolveSibling(name.substring(0, name.length() - ".open".length()) + ".jsonl"); }
    /**
     * Rejects glob matches such as "prefix-foo.open" by also checking the exact timestamp and
     * sequence shape.
     */
    private static boolean ownedLoggingFile(Path file, String prefix, String extension) {
        String name = file.getFileName().toString();
        return name.startsWith(prefix + "-") && name.endsWith(extension)
            && FILE_TAIL.matcher(name.substring(prefix.length() + 1)).matches();
    }
    /**
     * Forcing a channel opened on the directory itself persists file creations and renames in it.
     */
    private void syncDirectory() throws IOException { try (FileChannel directoryChannel = FileChannel.open(directory, StandardOpenOption.READ)) { directoryChannel.force(true); } }
    /**
     * Rescans sealed and open segments and replaces the cached totals; buffered bytes are flushed
     * first, so the active segment's size on disk includes them. A file that vanishes
     * between the listing and the size call is skipped, unless it is the active segment. If the
     * active segment is not found, it is treated as removed; before the first segment exists, its
     * absence is accepted.
     */
    private void refreshUsage() throws IOException { if (output != null) output.flush(); long bytes = 0; int count = 0; boolean current = currentFile == null; for (String extension : new String[]{"jsonl", "open"}) { try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, options.filePrefix + "-*." + extension)) { for (Path file : files) { if (!ownedLoggingFile(file, options.filePrefix, "." + extension)) continue; if (file.equals(currentFile)) current = true; try { bytes += Files.size(file); count++; } catch (NoSuchFileException e) { if (file.equals(currentFile)) throw e; } } } } if (!current) throw new IOException("active logging file was removed"); totalBytes = bytes; fileCount = count; }
    /**
     * A stored failure takes precedence over closed, so a consumer that is both failed and closed
     * reports FAILED_TERMINAL.
     */
    private void ensureWritable() throws LoggingConsumerException { if (failure != null) throw new LoggingConsumerException(LoggingConsumerErrorCode.FAILED_TERMINAL, "logging consumer is in a failed state", failure); if (closed) throw new LoggingConsumerException(LoggingConsumerErrorCode.CLOSED, "logging consumer is closed"); }
    /**
     * Rejections are counted but leave the consumer usable.
     */
    private void reject(LoggingConsumerErrorCode code, String message) throws LoggingConsumerException { rejectedRecords++; throw new LoggingConsumerException(code, message); }
    /**
     * Records the cause permanently, so every later accept and flush fails through ensureWritable.
     */
    private void fail(IOException cause) throws LoggingConsumerException { failure = cause; throw new LoggingConsumerException(LoggingConsumerErrorCode.IO_FAILED, "logging consumer entered a failed state", cause); }
    /**
     * Best effort, giving the owner full access, the group read and traverse rights and others
     * none; errors and non-POSIX file systems are ignored.
     */
    private static void setDirectoryPermissions(Path directory) { try { Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwxr-x---")); } catch (IOException | UnsupportedOperationException ignored) {} }
    /**
     * Creates the file with owner read-write and group read; on file systems without POSIX
     * attributes it falls back to default permissions. Both variants fail if the file already
     * exists.
     */
    private static void createPrivateFile(Path file) throws IOException {
        try { FileAttribute<Set<PosixFilePermission>> attributes = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r-----")); Files.createFile(file, attributes); }
        catch (UnsupportedOperationException ignored) { Files.createFile(file); }
    }
    private void verifyOwnership() throws IOException {
        // Reads the whole lock file; a deleted lock gives NoSuchFileException and a replaced token
        // gives a plain IOException, and callers treat both as lost ownership.
        String observed = new String(Files.readAllBytes(lockPath), StandardCharsets.UTF_8); if (!lockToken.equals(observed)) throw new IOException("logging consumer ownership was lost");
    }
    /**
     * Checks the token again right before deleting, so a lock that another writer has taken over
     * is not removed.
     */
    private void releaseLock() throws IOException { verifyOwnership(); Files.delete(lockPath); }
}
