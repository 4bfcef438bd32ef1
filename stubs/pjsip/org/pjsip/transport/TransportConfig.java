// Stand-in for the SIP stack's (org.pjsip) transport configuration.
package org.pjsip.transport;

public class TransportConfig {
    int qosType;
    TlsSetting tlsSetting;

    public void setQosType(int qosType) {
        this.qosType = qosType;
    }

    public void setTlsSetting(TlsSetting tlsSetting) {
        this.tlsSetting = tlsSetting;
    }
}
