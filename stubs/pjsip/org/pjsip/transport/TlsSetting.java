// Stand-in for the SIP stack's (org.pjsip) TLS settings of a transport.
package org.pjsip.transport;

public class TlsSetting {
    int qosType;

    public void setQosType(int qosType) {
        this.qosType = qosType;
    }
}
