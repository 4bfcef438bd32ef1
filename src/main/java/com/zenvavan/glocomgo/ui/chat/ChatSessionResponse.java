package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;
import com.zenvavan.glocomgo.pw.model.PwResponse;

/**
 * The reply to chat_action_get_session: the one session asked for, in the form that
 * chat_action_sessions lists sessions.
 */
public class ChatSessionResponse extends PwResponse {
    @SerializedName("session")
    private FetchedMessage chatSession;

    public FetchedMessage getChatSession() {
        return chatSession;
    }
}
