/*
 * Limits snapshot loading before any decoding happens. read pulls a file into memory only while it
 * stays within a byte cap. check rejects an in-memory byte array that is too long or whose
 * brackets nest more than 64 deep. Every failure throws StorageException. MAX_BYTES is a 64 MiB
 * cap constant.
 */
package com.meltatix.server.store;

import com.meltatix.server.exception.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Pre-decode snapshot budget checks. */
final class SnapshotBudget {
    static final int MAX_BYTES = 64 * 1024 * 1024;

    private SnapshotBudget() {
    }

    static byte[] read(Path path, int maxBytes) throws IOException {
        // Non-regular files and files already over the cap are rejected before any stream is
        // opened.
        if (!Files.isRegularFile(path) || Files.size(path) > maxBytes) throw new StorageException("event store snapshot byte budget exceeded");
        try (InputStream in = Files.newInputStream(path); ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(8192, maxBytes))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The file can grow after the size check, so each chunk is measured against the
                // budget left; with maxBytes 10000, a second 8192-byte chunk exceeds the 1808
                // remaining and throws.
                if (count > maxBytes - out.size()) throw new StorageException("event store snapshot byte budget exceeded");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    static void check(byte[] bytes, int maxBytes) {
        if (bytes.length > maxBytes) throw new StorageException("event store snapshot byte budget exceeded");
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (byte raw : bytes) {
            if (inString) {
                // A backslash sets escaped so the next byte is skipped, which keeps an escaped
                // quote from ending the string.
                if (escaped) escaped = false;
                else if (raw == '\\') escaped = true;
                else if (raw == '"') inString = false;
                continue;
            }
            // Brackets inside string literals are ignored, so only structural nesting counts
            // toward the 64 limit.
            if (raw == '"') inString = true;
            else if (raw == '{' || raw == '[') {
                depth++;
                if (depth > 64) throw new StorageException("event store snapshot nesting budget exceeded");
            } else if (raw == '}' || raw == ']') depth--;
        }
    }
}
