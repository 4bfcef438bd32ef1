package com.zenvavan.glocomgo.ui.sms;

/**
 * SmsMessageCount.measure tries these in order: plain 7-bit, then extension, then UTF-16.
 */
public enum SmsEncoding {
    /**
     * <p>Text made only of characters from the GSM 7-bit default alphabet.</p>
     */
    GSM_7BIT,

    /**
     * <p>Text that also uses characters from the GSM 7-bit extension table;
     * each of these counts as two characters.</p>
     */
    GSM_7BIT_EX,

    /**
     * <p>Text with at least one character outside the GSM 7-bit alphabets,
     * sent in UTF-16.</p>
     */
    UTF_16
}
