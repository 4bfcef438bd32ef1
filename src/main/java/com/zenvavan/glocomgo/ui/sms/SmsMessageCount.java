/*
 * Counts how many SMS parts a text needs and how much room is left in the current part. measure
 * picks an encoding from the characters used and adds one for each extension-table symbol. It then
 * divides by the per-part limit from the static table and stores length, limit and part count in
 * fields that getRemainingCharacters, getNumberOfMessages and isWithinMessageLimit read
 * afterwards. Call measure before relying on those readers.
 */
package com.zenvavan.glocomgo.ui.sms;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.HashMap;

public final class SmsMessageCount {
    private int length;
    private int maxLength;
    private int numberOfMessages;
    // Per encoding: characters allowed in a single message, then per part of a multi-part message.
    private static final HashMap<SmsEncoding, Integer[]> limits = MapsKt.hashMapOf(TuplesKt.to(SmsEncoding.GSM_7BIT, new Integer[]{160, 153}), TuplesKt.to(SmsEncoding.GSM_7BIT_EX, new Integer[]{160, 153}), TuplesKt.to(SmsEncoding.UTF_16, new Integer[]{70, 67}));

    public SmsMessageCount() {
        // Mask 7 sets all three default bits, so this starts at length 0, maxLength 160 and zero
        // messages.
        this(0, 0, 0, 7, null);
    }

    public SmsMessageCount(int length, int maxLength, int numberOfMessages) {
        this.length = length;
        this.maxLength = maxLength;
        this.numberOfMessages = numberOfMessages;
    }

    public final int getNumberOfMessages() {
        return this.numberOfMessages;
    }

    // Characters left until the current message part is full.
    public final int getRemainingCharacters() {
        int length = this.length;
        int maxLength = this.maxLength;
        // maxLength must be non-zero here, which holds after measure or the defaulted constructor.
        int remainder = length % maxLength;
        // A partly filled part leaves maxLength minus the remainder, e.g. 200 of 153 leaves 106;
        // an exactly full part, such as 306 of 153, leaves 0; empty text leaves a whole part.
        return remainder > 0 ? maxLength - remainder : length > 0 ? 0 : maxLength;
    }

    public final boolean isWithinMessageLimit() {
        // Up to four parts count as within the limit.
        return this.numberOfMessages <= 4;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SmsMessageCount) {
                SmsMessageCount smsMessageCount = (SmsMessageCount) obj;
                if (this.length == smsMessageCount.length && this.maxLength == smsMessageCount.maxLength && this.numberOfMessages == smsMessageCount.numberOfMessages) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (((Integer.hashCode(this.length) * 31) + Integer.hashCode(this.maxLength)) * 31) + Integer.hashCode(this.numberOfMessages);
    }

    public final void measure(String text) {
        int textLength = text.length();
        // Empty text, or text matching only the default alphabet, is GSM_7BIT; otherwise text that
        // fits the wider class with extension symbols is GSM_7BIT_EX, and anything else is UTF_16.
        // Length counts UTF-16 code units.
        SmsEncoding smsEncoding = (!new kotlin.text.Regex("^[@£$¥èéùìòÇ\\nØø\\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\\\"#¤%&\'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà]*$").matches(text) && textLength != 0) ? new kotlin.text.Regex("^[@£$¥èéùìòÇ\\nØø\\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\\\"#¤%&\'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà\\^\\{\\}\\\\\\[\\~\\]\\|\\€]*$").matches(text) ? SmsEncoding.GSM_7BIT_EX : SmsEncoding.UTF_16 : SmsEncoding.GSM_7BIT;
        if (smsEncoding == SmsEncoding.GSM_7BIT_EX) {
            // Extension table characters take two characters each.
            textLength += kotlin.sequences.SequencesKt.count(new kotlin.text.Regex("[\\~\\^\\|\\\\\\{\\}\\[\\]\\€]").findAll(text, 0));
        }
        int limit = limits.get(smsEncoding)[0].intValue();
        // The comparison uses the length after extension symbols are doubled, so 155 characters
        // with 6 such symbols (161) switch to the 153-character part size.
        if (textLength > limit) {
            limit = limits.get(smsEncoding)[1].intValue();
        }
        this.maxLength = limit;
        int fullMessages = textLength / limit;
        this.numberOfMessages = fullMessages;
        this.length = textLength;
        // Any leftover adds a part: 170 GSM characters give 170 / 153 = 1 full part plus 17, so 2
        // messages.
        if (textLength % limit > 0) {
            this.numberOfMessages = fullMessages + 1;
        }
    }

    @Override
    public String toString() {
        return "SmsMessageCount(length=" + this.length + ", maxLength=" + this.maxLength + ", numberOfMessages=" + this.numberOfMessages + ")";
    }

    // Uses the default value for each argument whose bit is set in defaultsMask.
    public SmsMessageCount(int length, int maxLength, int numberOfMessages, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? 0 : length, (defaultsMask & 2) != 0 ? 160 : maxLength, (defaultsMask & 4) != 0 ? 0 : numberOfMessages);
    }
}
