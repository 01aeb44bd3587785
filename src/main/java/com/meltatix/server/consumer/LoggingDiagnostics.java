/*
 * Immutable snapshot of the logging consumer's counters, byte usage and state, taken under the
 * consumer's lock. currentFile is the active segment path as a string, or null before the first
 * write; after close it names the sealed file. totalBytes is the cached figure, refreshed from
 * disk only when a write would exceed the budget. failed is true once a terminal I/O failure has
 * been recorded.
 */
package com.meltatix.server.consumer;

/**
 * Unveraenderliche Kapazitaets- und I/O-Diagnoseangabe.
 */
public final class LoggingDiagnostics {
    private final long acceptedRecords; private final long rotatedFiles; private final long rejectedRecords; private final long currentBytes; private final long totalBytes; private final int fileCount; private final String currentFile; private final boolean closed; private final boolean failed;

    LoggingDiagnostics(long acceptedRecords, long rotatedFiles, long rejectedRecords, int fileCount, String currentFile, long currentBytes, long totalBytes, boolean closed, boolean failed) {
        this.acceptedRecords = acceptedRecords;
        this.rotatedFiles = rotatedFiles;
        this.rejectedRecords = rejectedRecords;
        this.fileCount = fileCount;
        this.currentFile = currentFile;
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.closed = closed;
        this.failed = failed;
    }

    public long getAcceptedRecords() { return acceptedRecords; } public long getRotatedFiles() { return rotatedFiles; } public long getRejectedRecords() { return rejectedRecords; } public int getFileCount() { return fileCount; } public String getCurrentFile() { return currentFile; } public long getCurrentBytes() { return currentBytes; } public long getTotalBytes() { return totalBytes; }
    public boolean isClosed() { return closed; } public boolean isFailed() { return failed; }
}
