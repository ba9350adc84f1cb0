/*
 * Checks compareAppVersion: parts compare as numbers, so 1.3.10 is newer than 1.3.5, and when all
 * shared parts match the longer version wins, so 1.2.0 is newer than 1.2.
 */
package com.torbetia.alexandrov.library.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoftUtilsTest {
    @Test
    public void versionsCompareByNumberThenByLength() {
        assertEquals(0, SoftUtils.compareAppVersion("1.3.5", "1.3.5"));
        assertEquals(-1, SoftUtils.compareAppVersion("1.3.5", "1.3.10"));
        assertEquals(1, SoftUtils.compareAppVersion("2.0", "1.9.9"));
        assertEquals(-1, SoftUtils.compareAppVersion("1.2", "1.2.0"));
        assertEquals(1, SoftUtils.compareAppVersion("1.2.1", "1.2"));
    }
}
