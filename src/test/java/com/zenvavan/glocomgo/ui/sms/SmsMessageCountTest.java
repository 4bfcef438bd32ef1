/*
 * Checks how SmsMessageCount splits text into SMS parts. GSM text fits 160 characters in one
 * message and 153 per part after that, and extension characters such as "[" take two septets.
 * Other text uses 70 and 67, and texts longer than four parts are over the limit.
 */
package com.zenvavan.glocomgo.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsMessageCountTest {

    /**
     * A fresh counter per call, so no state carries over between measurements.
     */
    private static SmsMessageCount measure(String text) {
        SmsMessageCount count = new SmsMessageCount();
        count.measure(text);
        return count;
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    @Test
    public void gsmTextFillsOneMessageThenSplitsInto153CharacterParts() {
        assertEquals(new SmsMessageCount(160, 160, 1), measure(repeat("a", 160)));
        SmsMessageCount two = measure(repeat("a", 161));
        assertEquals(new SmsMessageCount(161, 153, 2), two);
        // Two 153-character parts hold 306 characters, and 306 - 161 = 145 are left.
        assertEquals(145, two.getRemainingCharacters());
    }

    @Test
    public void extensionCharactersCountTwice() {
        // 80 "[" are 160 septets: still one message; one more character needs a second part.
        assertEquals(1, measure(repeat("[", 80)).getNumberOfMessages());
        assertEquals(2, measure(repeat("[", 80) + "a").getNumberOfMessages());
    }

    @Test
    public void nonGsmTextUsesUnicodeLimits() {
        assertEquals(new SmsMessageCount(70, 70, 1), measure(repeat("ж", 70)));
        assertEquals(new SmsMessageCount(71, 67, 2), measure(repeat("ж", 71)));
    }

    @Test
    public void emptyTextAndTheFourPartLimit() {
        SmsMessageCount empty = measure("");
        assertEquals(0, empty.getNumberOfMessages());
        // An empty text counts zero messages but still reports the 160 characters of one message
        // as room.
        assertEquals(160, empty.getRemainingCharacters());
        // 612 = 4 × 153 is the longest GSM text within four parts, and one more character goes
        // over.
        assertTrue(measure(repeat("a", 153 * 4)).isWithinMessageLimit());
        assertFalse(measure(repeat("a", 153 * 4 + 1)).isWithinMessageLimit());
    }
}
