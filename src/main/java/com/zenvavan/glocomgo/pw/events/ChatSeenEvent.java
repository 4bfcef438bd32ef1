package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

/**
 * Names one seen chat message by msg_id inside the session named by session_id.
 */
public class ChatSeenEvent {
    @c("msg_id")
    private String msgId;
    @c("session_id")
    private String sessionId;

    public String getMsgId() {
        return msgId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "ChatSeenEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
