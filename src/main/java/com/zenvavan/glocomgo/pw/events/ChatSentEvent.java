package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

/**
 * The fields are public, so callers read and change them directly without getters.
 */
public class ChatSentEvent {
    @c("msg_id")
    public String msgId;
    @c("session_id")
    public String sessionId;
    @c("timestamp")
    public long timestamp;

    @Override
    public String toString() {
        return "ChatSentEvent{" +
                "msg_id='" + msgId + '\'' +
                ", session_id='" + sessionId + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
