/*
 * Turns a byte count into a short text with one decimal place and a unit from B to TB.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import java.util.Locale;

public class ByteSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * 1536 gives "1.5 KB"; sizes below 1024 are whole bytes.
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The unit is the whole part of the base-1024 logarithm: 3000000 bytes gives a logarithm
        // of about 2.15, so unit 2, and 3000000 / 1048576 ≈ 2.86 prints as "2.9 MB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %s", bytes / Math.pow(1024, unit), UNITS[unit]);
    }
}
