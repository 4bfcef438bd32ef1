// Stand-in for the SIP stack's (org.pjsip) snapshot of one call, as Pjsua.callGetInfo and the listener callbacks hand it out.
package org.pjsip.call;

import java.util.Collections;
import java.util.List;

public class CallInfo {
    private final int id;
    private final String callId;
    private final String localContact;
    private final String remoteInfo;
    private final int invState;
    private final int lastStatus;
    private final String lastStatusText;
    private final long connectDuration;
    private final int mediaStatus;
    private final boolean remoteOffer;
    private final boolean localHold;
    private final int confPort;

    public CallInfo(int id, String callId, String localContact, String remoteInfo, int invState, int lastStatus,
                    String lastStatusText, long connectDuration, int mediaStatus, boolean remoteOffer,
                    boolean localHold, int confPort) {
        this.id = id;
        this.callId = callId;
        this.localContact = localContact;
        this.remoteInfo = remoteInfo;
        this.invState = invState;
        this.lastStatus = lastStatus;
        this.lastStatusText = lastStatusText;
        this.connectDuration = connectDuration;
        this.mediaStatus = mediaStatus;
        this.remoteOffer = remoteOffer;
        this.localHold = localHold;
        this.confPort = confPort;
    }

    public int getId() {
        return id;
    }

    public String getCallId() {
        return callId;
    }

    public String getLocalContact() {
        return localContact;
    }

    public String getRemoteInfo() {
        return remoteInfo;
    }

    /**
     * Gives the same value as getRemoteInfo in this stub, whereas PJSIP keeps the remote Contact
     * apart from the remote URI.
     */
    public String getRemoteContact() {
        return remoteInfo;
    }

    /** 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected. */
    public int getInvState() {
        return invState;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    /** Seconds since the call was confirmed. */
    public long getConnectDuration() {
        return connectDuration;
    }

    /** 0 none, 1 active, 2 local hold. */
    public int getCallMediaStatus() {
        return mediaStatus;
    }

    public boolean isRemoteOffer() {
        return remoteOffer;
    }

    public boolean isIncoming() {
        return remoteOffer && invState < 4;
    }

    public boolean isEarly() {
        return invState == 3;
    }

    public boolean isLocalHold() {
        return localHold;
    }

    /**
     * Always false in this stub, whereas PJSIP reports a hold made by the far end.
     */
    public boolean isRemoteHold() {
        return false;
    }

    public List<Media> getMedia() {
        return Collections.singletonList(new Media());
    }

    @Override
    public String toString() {
        return "CallInfo{id=" + id + ", remote=" + remoteInfo + ", state=" + invState + ", status=" + lastStatus
                + " " + lastStatusText + ", hold=" + localHold + "}";
    }

    public class Media {
        public Media getStream() {
            return this;
        }

        public Media getAudio() {
            return this;
        }

        public int getConfPort() {
            return confPort;
        }
    }
}
