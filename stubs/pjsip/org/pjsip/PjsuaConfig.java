// Stand-in for the SIP stack's (org.pjsip) stack configuration; it carries the listener the stack reports to.
package org.pjsip;

import java.util.ArrayList;
import java.util.List;

public class PjsuaConfig {
    int threadCount = 1;
    String userAgent;
    List<String> stunServers = new ArrayList<>();
    PjsuaListener listener;

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setStunServers(List<String> stunServers) {
        this.stunServers = stunServers;
    }

    public void setPjsuaListener(PjsuaListener listener) {
        this.listener = listener;
    }
}
