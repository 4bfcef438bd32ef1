// Stand-in for the SIP stack's (org.pjsip) account configuration: the SIP identity, registrar and credentials.
package org.pjsip;

import java.util.ArrayList;
import java.util.List;
import org.pjsip.transport.TransportConfig;

public class Account {
    String id;
    String regUri;
    final List<String> proxies = new ArrayList<>();
    String contactUriParams;
    int srtpUse;
    int srtpSecureSignaling;
    TransportConfig rtpConfig;
    Credentials credentials;
    int keepAliveInterval;
    int regTimeout = 300;
    int regDelayBeforeRefresh;
    int regRetryInterval;
    boolean useRfc5626;
    String rfc5626InstanceId;
    String rfc5626RegId;
    boolean contactUseSrcPort;

    public void setId(String id) {
        this.id = id;
    }

    public void setRegUri(String regUri) {
        this.regUri = regUri;
    }

    public List<String> getProxies() {
        return proxies;
    }

    public void setContactUriParams(String contactUriParams) {
        this.contactUriParams = contactUriParams;
    }

    public void setSrtpUse(int srtpUse) {
        this.srtpUse = srtpUse;
    }

    public void setSrtpSecureSignaling(int srtpSecureSignaling) {
        this.srtpSecureSignaling = srtpSecureSignaling;
    }

    public void setRtpConfig(TransportConfig rtpConfig) {
        this.rtpConfig = rtpConfig;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setRegTimeout(int regTimeout) {
        this.regTimeout = regTimeout;
    }

    public void setRegDelayBeforeRefresh(int regDelayBeforeRefresh) {
        this.regDelayBeforeRefresh = regDelayBeforeRefresh;
    }

    public void setRegRetryInterval(int regRetryInterval) {
        this.regRetryInterval = regRetryInterval;
    }

    public void setUseRfc5626(boolean useRfc5626) {
        this.useRfc5626 = useRfc5626;
    }

    public void setRfc5626InstanceId(String rfc5626InstanceId) {
        this.rfc5626InstanceId = rfc5626InstanceId;
    }

    public void setRfc5626RegId(String rfc5626RegId) {
        this.rfc5626RegId = rfc5626RegId;
    }

    public void setContactUseSrcPort(boolean contactUseSrcPort) {
        this.contactUseSrcPort = contactUseSrcPort;
    }
}
