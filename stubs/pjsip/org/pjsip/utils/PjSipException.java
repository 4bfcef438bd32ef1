// Stand-in for the SIP stack's (org.pjsip, a native library no registry serves) checked exception: a status code and a message.
package org.pjsip.utils;

public class PjSipException extends Exception {
    private final int code;

    public PjSipException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
