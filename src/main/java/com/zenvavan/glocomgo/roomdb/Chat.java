package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Objects;

public class Chat {
    public long id;

    public Chat() {
    }
    public String sessionId;

    public String remote;

    public String type;

    public String admin;

    public String groupName;

    public boolean isMuted;

    public int unread;

    public String lastMsgId;

    public String lastDeliveredMsgId;

    public long typingTimestamp;

    public String draft;

    public boolean groupActive;

    public int participantCount;

    public long lastActivity;

    public long pinnedTimestamp;

    public String pinnedMsgEventUid;

    public String avatarUrl;

    public boolean markedUnread;

    /**
     * This method is used for external group chats and in-app chats.
     * External group chat has name set in groupName string.
     * For an in-app (one on one) chat the name is the name of the remote extension.
     * @return Name of the chat.
     */
    public String getDisplayName() {
        // Kept when the remote has no extension row, and when there is no remote and the type is
        // not "group_chat".
        String name = App.getInstance().getString(R.string.unknown);
        if (remote != null) {
            // A remote takes priority, so a group chat with a remote set shows the extension name,
            // not groupName.
            Extension extension = App.getInstance().roomDb.getExtensionDao().findByUserId(remote);
            if (extension != null) {
                name = extension.getName();
            }
        } else if (type.equals("group_chat")) {
            name = groupName == null ? App.getInstance().getString(R.string.group) : groupName;
        }
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Chat.class != o.getClass()) return false;
        Chat chat = (Chat) o;
        // Equal when either id or sessionId matches. Two chats with null sessionIds are therefore
        // always equal.
        return id == chat.id || Objects.equals(sessionId, chat.sessionId);
    }

    @Override
    public int hashCode() {
        // Constant, since two chats may be equal through either id or sessionId alone.
        return 0;
    }

    @Override
    public String toString() {
        return "Chat{" +
                "id=" + id +
                ", sessionId='" + sessionId + '\'' +
                ", remote='" + remote + '\'' +
                ", type='" + type + '\'' +
                ", admin='" + admin + '\'' +
                ", groupName='" + groupName + '\'' +
                ", isMuted=" + isMuted +
                ", unread=" + unread +
                ", lastMsgId=" + lastMsgId +
                ", groupActive=" + groupActive +
                ", participantCount=" + participantCount +
                ", pinnedTimestamp=" + pinnedTimestamp +
                ", pinnedMsgEventUid=" + pinnedMsgEventUid +
                ", markedUnread=" + markedUnread +
                '}';
    }
}
