// Stand-in for the SIP stack's (org.pjsip) SRTP state of a call's media.
package org.pjsip.media;

public class SrtpInfo {
    private final boolean active;

    public SrtpInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
