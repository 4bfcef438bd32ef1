/*
 * A read-only Gson model of one session entry. ChatSessionResponse wraps one under "session", and
 * ChatBackupItem extends it with the session's messages. Every field is filled only by parsing and
 * read back through its getter.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.annotations.SerializedName;
import com.zenvavan.glocomgo.pw.events.PinnedMessageEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;

import java.util.List;

/**
 * One chat session as the server sums it up (chat_action_sessions): its state, its last message
 * and the ids of messages deleted in it. "type" is "chat" or "group_chat".
 */
public class FetchedMessage {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("type")
    private String type;
    @SerializedName("remote")
    private String remote;
    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName("unread")
    private int unread;
    @SerializedName("draft")
    private String draft;
    /**
     * A long that stays 0 when the key is absent.
     */
    @SerializedName("pinned_timestamp")
    private long pinnedTimestamp;
    @SerializedName("marked_unread")
    private boolean markedUnread;
    /**
     * A nested object parsed as ChatSettings; null when the key is absent.
     */
    @SerializedName("settings")
    private ChatSettings settings;
    @SerializedName("pinned")
    private PinnedMessageEvent pinned;
    /**
     * Null, not an empty list, when the key is absent.
     */
    @SerializedName("deleted_ids")
    private List<String> deletedIds;
    @SerializedName("message")
    private BaseFetchedChatMessage message;

    public String getSessionId() {
        return sessionId;
    }

    public String getType() {
        return type;
    }

    public String getRemote() {
        return remote;
    }

    public int getUnread() {
        return unread;
    }

    public String getDraft() {
        return draft;
    }

    public long getPinnedTimestamp() {
        return pinnedTimestamp;
    }

    public boolean isMarkedUnread() {
        return markedUnread;
    }

    public ChatSettings getSettings() {
        return settings;
    }

    public PinnedMessageEvent getPinned() {
        return pinned;
    }

    public List<String> getDeletedIds() {
        return deletedIds;
    }

    public BaseFetchedChatMessage getMessage() {
        return message;
    }
}
