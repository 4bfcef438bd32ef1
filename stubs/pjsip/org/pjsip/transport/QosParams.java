// Stand-in for the SIP stack's (org.pjsip) QoS parameters (DSCP marking).
package org.pjsip.transport;

public class QosParams {
    int flags;
    int dscpVal;

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setDscpVal(int dscpVal) {
        this.dscpVal = dscpVal;
    }
}
