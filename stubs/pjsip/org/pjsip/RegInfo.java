// Stand-in for the SIP stack's (org.pjsip) registration report handed to PjsuaListener.onRegState.
package org.pjsip;

public class RegInfo {
    private final CbParam cbParam;

    RegInfo(int code, String reason, int expiration) {
        cbParam = new CbParam(code, reason, expiration);
    }

    public CbParam getCbParam() {
        return cbParam;
    }

    public static class CbParam {
        private final int code;
        private final String reason;
        private final int expiration;

        CbParam(int code, String reason, int expiration) {
            this.code = code;
            this.reason = reason;
            this.expiration = expiration;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }

        public int getExpiration() {
            return expiration;
        }
    }
}
