// Stand-in for the SIP stack's (org.pjsip) account state: whether it is registered and the last registrar status.
package org.pjsip;

public class AccountInfo {
    private final String uri;
    private final boolean onlineStatus;
    private final int statusCode;

    AccountInfo(String uri, boolean onlineStatus, int statusCode) {
        this.uri = uri;
        this.onlineStatus = onlineStatus;
        this.statusCode = statusCode;
    }

    public boolean isOnlineStatus() {
        return onlineStatus;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "AccountInfo{uri=" + uri + ", online=" + onlineStatus + ", status=" + statusCode + "}";
    }
}
