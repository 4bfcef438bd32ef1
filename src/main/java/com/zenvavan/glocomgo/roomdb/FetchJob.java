package com.zenvavan.glocomgo.roomdb;

/**
 * A pending fetch of a chat's message history (table fetch_job): the messages of a session from
 * one message uid towards another, in a direction.
 */
public class FetchJob {
    private long id;

    private String sessionId;

    private int direction;

    private String fromMsgUid;

    private String toMsgUid;

    public FetchJob(long id, String sessionId, int direction, String fromMsgUid) {
        this.id = id;
        this.sessionId = sessionId;
        this.direction = direction;
        this.fromMsgUid = fromMsgUid;
    }

    /** A fetch that starts at the message uid (sent as the request's last_msg_id). */
    public FetchJob(String sessionId, int direction, String toMsgUid) {
        this(sessionId, direction, null, toMsgUid);
    }

    public FetchJob(String sessionId, int direction, String fromMsgUid, String toMsgUid) {
        this(0, sessionId, direction, fromMsgUid);
        this.toMsgUid = toMsgUid;
    }

    public long getId() {
        return id;
    }

    public long getRowId() {
        return getId();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getChatId() {
        return getSessionId();
    }

    public int getDirection() {
        return direction;
    }

    public int getType() {
        return getDirection();
    }

    public String getFromMsgUid() {
        return fromMsgUid;
    }

    public String getAnchorMsgId() {
        return getFromMsgUid();
    }

    public String getToMsgUid() {
        return toMsgUid;
    }

    public String getLastMessageId() {
        return getToMsgUid();
    }

    public void setToMsgUid(String toMsgUid) {
        this.toMsgUid = toMsgUid;
    }

    public void setLastMessageId(String lastMessageId) {
        setToMsgUid(lastMessageId);
    }
}
