/*
 * Converts a Retry-After header to a delay in milliseconds, or -1 when it is absent or unreadable.
 * parseMillisAt takes the clock as an argument, so a date value can be measured against a fixed
 * time.
 */
package com.meltatix.server.internal.transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Delta-seconds and HTTP-date parser for retry delays. */
public final class RetryAfter {
    private RetryAfter() {}

    public static long parseMillis(String value) { return parseMillisAt(value, System.currentTimeMillis()); }

    public static long parseMillisAt(String value, long nowMillis) {
        if (value == null || value.isEmpty()) return -1;
        try {
            // The numeric form accepts fractions, so "1.5" gives 1500. A negative number gives -1.
            double seconds = Double.parseDouble(value);
            return seconds >= 0 ? (long) (seconds * 1000) : -1;
        } catch (NumberFormatException ignored) {
        }
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. A date
            // already past gives 0, not a negative value.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return Math.max(0L, format.parse(value).getTime() - nowMillis);
        } catch (ParseException ignored) { return -1; }
    }
}
