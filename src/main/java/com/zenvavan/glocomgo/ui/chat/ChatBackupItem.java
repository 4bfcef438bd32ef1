package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

/**
 * One session of a chat backup file: the session as in a sessions fetch, with its messages.
 */
public class ChatBackupItem extends FetchedMessage {
    @SerializedName("messages")
    private List<BaseFetchedChatMessage> messages;

    public List<BaseFetchedChatMessage> getMessages() {
        return messages;
    }
}
