/*
 * Holds one chat message as mutable public fields and turns it into the forms other code consumes:
 * a ChatLastMessage summary for the last_message table, a PwEvents.SendMessage to transmit, file
 * names for downloaded media, and display text for event messages. Identity rests on uid alone, so
 * equals and hashCode treat two instances with the same uid as one message whatever their other
 * fields hold. The media checks read the attachment first and fall back to fileInfo only when
 * there is no attachment.
 */
package com.zenvavan.glocomgo.roomdb;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.pw.events.ChatRawEvent;
import com.zenvavan.glocomgo.pw.events.GroupCreatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantJoinedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantKickedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantLeftEvent;
import com.zenvavan.glocomgo.pw.events.PinnedMessageEvent;
import com.zenvavan.glocomgo.pw.events.UnpinMessageEvent;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.Attachment;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.utils.UriUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

public class ChatMessage {

    /**
     * Row id of the stored message; equals ignores it and toLastMessage does not copy it.
     */
    public long databaseId;

    /**
     * Sole key for equals and hashCode; event() derives it from the session and the event text, so
     * a repeated event yields an equal message.
     */
    public String uid;

    public long chatId;

    public String sessionId;

    public String body;

    public boolean outgoing;

    /**
     * The full constructor sets this to the opposite of ChatSyncManager's syncing flag.
     */
    public boolean dirty;

    /**
     * isSentStatus counts "sent", "delivered" and "seen" as sent; null or any other value is not.
     */
    public String status;

    public long sentTimestamp;

    public String fromUser;

    /**
     * event() sets this to "event" and puts the event JSON in body.
     */
    public String type;

    public String messageInfo;
    public int fileTransferStatus;

    /**
     * When non-null, isImage, isVideo and both file-name builders read only this and ignore
     * fileInfo.
     */
    public Attachment attachment;

    /**
     * Fallback for isImage and isVideo when attachment is null; hasFileInfo also requires its
     * thumbnail to be non-empty.
     */
    public FileUploadResponse fileInfo;

    public String thumbnailPath, localPath, fileUrl;

    /** Set by the message list, not stored: the day the message is listed under, and its time. */
    public String dateKey, timeText;

    public boolean deleted;

    public ChatMessage() {
    }

    public ChatMessage(String uid, long chatId, String sessionId, String body, boolean outgoing, String status, long sentTimestamp, String from, String type, String messageInfo) {
        this.uid = uid;
        this.chatId = chatId;
        this.sessionId = sessionId;
        this.body = body;
        this.outgoing = outgoing;
        this.status = status;
        this.sentTimestamp = sentTimestamp;
        this.fromUser = from;
        this.type = type;
        this.messageInfo = messageInfo;
        // A message built while ChatSyncManager reports a sync in progress starts with dirty
        // false; any other starts with dirty true.
        this.dirty = !ChatSyncManager.getInstance().isSyncing();
    }

    /**
     * A chat event (such as a participant removed or a message pinned) kept as a message of the
     * session: its JSON is the body, and the same event always gets the same uid.
     */
    public static ChatMessage event(long chatId, String sessionId, String event, String fromUser) {
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same sessionId and event text
        // always map to one uid; getBytes uses the platform default charset, and a null sessionId
        // is concatenated as the text "null".
        String uid = java.util.UUID.nameUUIDFromBytes((sessionId + event).getBytes()).toString();
        // Only uid is stable across calls: the timestamp is taken now, so re-creating an event
        // gives an equal message with a newer sentTimestamp.
        return new ChatMessage(uid, chatId, sessionId, event, false, "seen", System.currentTimeMillis(), fromUser, "event", null);
    }

    public ChatLastMessage toLastMessage() {
        // Copies the summary fields only; databaseId, dirty, fileTransferStatus and the file and
        // attachment fields are left out.
        ChatLastMessage message = new ChatLastMessage();

        message.uid = uid;
        message.chatId = chatId;
        message.body = body;
        message.sender = fromUser;
        message.outgoing = outgoing;
        message.sentTimestamp = sentTimestamp;
        message.sessionId = sessionId;
        message.status = status;
        message.type = type;
        message.messageInfo = messageInfo;
        message.deleted = deleted;

        return message;
    }

    public boolean isSentStatus() {
        return (status != null && (status.equals("sent") || status.equals("delivered") || status.equals("seen")));
    }

    /**
     * Returns null when sessionId is null or empty, so callers must check the result before
     * sending.
     */
    public PwEvents.SendMessage toSendMessage() {
        if (sessionId != null && !sessionId.equals("")) {
            return new PwEvents.SendMessage(this);
        }
        return null;
    }

    public boolean hasFileInfo() {
        // A fileInfo alone is not enough; a null or empty thumbnail makes this false.
        return fileInfo != null && !TextUtils.isEmpty(fileInfo.getThumbnail());
    }

    public boolean isImage() {
        // attachment wins even when fileInfo says otherwise, and "gif" counts as an image in
        // either source.
        if (attachment != null) {
            String type = attachment.getType();
            return "image".equals(type) || "gif".equals(type);
        } else {
            return fileInfo != null && ("image".equals(fileInfo.getType()) || "gif".equals(fileInfo.getType()));
        }
    }

    public boolean isVideo() {
        if (attachment != null) {
            String type = attachment.getType();
            return "video".equals(type);
        } else {
            return fileInfo != null && "video".equals(fileInfo.getType());
        }
    }

    public String buildImageFileName() {
        if (attachment != null && attachment.getFileName() != null) {
            // If no extension can be read the method returns null instead of building a name.
            String ext = UriUtils.getFileExtension(attachment.getFileName());
            if (ext == null) return null;
            // A "bmp" extension is rewritten to "jpg": uid "abc" with base name "photo" and
            // extension "bmp" gives "abc_photo.jpg".
            if (ext.equals("bmp")) ext = "jpg";
            return uid + "_" + UriUtils.getFileNameWithoutExtension(attachment.getFileName()) + "." + ext;
        }
        return null;
    }

    public String buildVideoFileName() {
        if (attachment != null && attachment.getFileName() != null) {
            // The extension is always "mp4" whatever the source file had: uid "abc" with base name
            // "clip" gives "abc_clip.mp4".
            return uid + "_" + UriUtils.getFileNameWithoutExtension(attachment.getFileName()) + "." + "mp4";
        }
        return null;
    }

    public static String formatEvent(String event, String myUid) {
        if (event == null) return "";
        // Gson parses the text as a generic element; malformed JSON throws from fromJson and a
        // non-object throws from getAsJsonObject, so only a null event is turned into an empty
        // result up front.
        JsonObject msg = App.getInstance().gson.fromJson(event, JsonElement.class).getAsJsonObject();
        // An object without an "event" field yields "", while an event name that no case matches
        // keeps the initial "-".
        if (!msg.has("event")) return "";
        String evt = msg.get("event").getAsString();
        String text = "-";
        switch (evt) {
            case "chat_event_participants_joined":
                text = ParticipantJoinedEvent.describe(msg, myUid);
                break;
            case "chat_event_participant_left":
                text = ParticipantLeftEvent.describe(msg, myUid);
                break;
            case "chat_event_participant_kicked":
                text = ParticipantKickedEvent.describe(msg, myUid);
                break;
            case "chat_event_message_pinned":
                text = PinnedMessageEvent.describeEvent(msg, myUid);
                break;
            case "chat_event_message_unpinned":
                text = UnpinMessageEvent.describe(msg, myUid);
                break;
            case "chat_event_added":
                text = ParticipantAddedEvent.describe(msg, myUid);
                break;
            case "chat_event_group_created":
                text = GroupCreatedEvent.formatGroupCreated(msg, myUid);
                break;
            case "chat_event_group_renamed":
                text = GroupRenamedEvent.formatGroupRenamed(msg, myUid);
                break;
            case "unhandled_chat_event":
                // Handled separately; the text stays "-"
                ChatRawEvent.dispatch(msg);
                break;
        }
        return text;
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + databaseId +
                ", uid='" + uid + '\'' +
                ", chatId=" + chatId +
                ", sessionId='" + sessionId + '\'' +
                ", body='" + body + '\'' +
                ", isOutgoing=" + outgoing +
                ", isDirty=" + dirty +
                ", status='" + status + '\'' +
                ", deleted='" + deleted + '\'' +
                ", sentTimestamp=" + sentTimestamp +
                ", from='" + fromUser + '\'' +
                ", type='" + type + '\'' +
                ", messageInfo='" + messageInfo + '\'' +
                ", fileTransferStatus='" + fileTransferStatus + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact-class check means a subclass instance never equals a ChatMessage; two messages
        // with null uids compare equal through Objects.equals.
        if (obj == null || ChatMessage.class != obj.getClass()) return false;
        ChatMessage that = (ChatMessage) obj;
        return Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        // Hashes uid only, matching equals, so messages with the same uid land in the same hash
        // bucket.
        return Objects.hash(uid);
    }

}
