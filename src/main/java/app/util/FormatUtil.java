package app.util;

import java.util.Locale;

/**
 * Formats values for log output.
 */
public final class FormatUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private FormatUtil() {
    }

    /** A byte count as a readable size, e.g. 204800 as "200.00 KB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        int unit = 0;
        // Caps at GB, so 1 TiB (1099511627776 bytes) prints as "1024.00 GB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]);
    }
}
