/*
 * Pins the output of TimeFormatUtils: formatDuration takes seconds and leaves out zero parts,
 * while the timer formats take milliseconds.
 */
package com.zenvavan.glocomgo.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatUtilsTest {

    @Test
    public void durationLeavesOutZeroParts() {
        // 90061 s = 86400 + 3600 + 60 + 1, one of each part.
        assertEquals("1d 1h 1m 1s", TimeFormatUtils.formatDuration(90061));
        assertEquals("1h ", TimeFormatUtils.formatDuration(3600));
        assertEquals("0m 0s", TimeFormatUtils.formatDuration(0));
    }

    @Test
    public void callTimerKeepsHoursOrFoldsThemIntoMinutes() {
        // 3723000 ms = 1 h 2 min 3 s; without an hours part, the 62 minutes stay whole.
        assertEquals("01:02:03", TimeFormatUtils.formatTimeHms(3723000));
        assertEquals("62:03", TimeFormatUtils.formatTimeMinutes(3723000));
    }
}
