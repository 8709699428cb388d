/*
 * Turns a byte count into a short string in B, KB, MB or GB, dividing by 1024 per step, with one
 * decimal (two for GB).
 */
package com.rendania.gow2recomp.setup;

import java.util.Locale;

/** Human-readable byte counts. */
public final class ByteSize {

    private ByteSize() {}

    public static String format(long bytes) {
        // Negative counts are clamped, so they print as 0 B.
        long value = Math.max(0, bytes);
        if (value < 1024) return value + " B";
        if (value < 1024L * 1024) return String.format(Locale.ROOT, "%.1f KB", value / 1024.0);
        if (value < 1024L * 1024 * 1024)
            return String.format(Locale.ROOT, "%.1f MB", value / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", value / (1024.0 * 1024 * 1024));
    }
}
