// Stand-in for the SIP stack's (org.pjsip) detail of one IP-change step: the account it concerns.
package org.pjsip.transport;

public class IpChangeOpInfo {
    private final int accountId;

    public IpChangeOpInfo(int accountId) {
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        return "IpChangeOpInfo{accountId=" + accountId + "}";
    }
}
