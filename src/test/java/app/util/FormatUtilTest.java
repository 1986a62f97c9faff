/*
 * Checks that formatSize moves to the next unit exactly at each power of 1024, from bytes to
 * gigabytes.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilTest {

    @Test
    public void formatSizeSwitchesUnitAtEachBoundary() {
        assertEquals("1023 B", FormatUtil.formatSize(1023));
        assertEquals("1.00 KB", FormatUtil.formatSize(1024));
        assertEquals("1.00 MB", FormatUtil.formatSize(1048576));
        assertEquals("1.00 GB", FormatUtil.formatSize(1073741824L));
    }
}
