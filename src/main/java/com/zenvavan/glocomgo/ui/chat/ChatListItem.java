package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;
import com.zenvavan.glocomgo.pw.model.PwResponse;

import java.util.List;

/**
 * The reply to chat_action_participants: the participants of a chat session.
 */
public class ChatListItem extends PwResponse {
    @SerializedName("participants")
    private List<Participant> participants;

    public List<Participant> getParticipants() {
        return participants;
    }

    /** One participant: the user id. */
    public static class Entry {
        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }

        public String getUserId() {
            return id;
        }
    }

    public static class Participant extends Entry {
    }
}
