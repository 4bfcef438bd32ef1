/*
 * Flat row combining a chat's own fields with a copy of its last message, used to build the
 * one-line chat preview. For file messages, loadAttachments must run before getPreviewText. It
 * parses the last message's JSON into chatFileMessage and fileAttachment, and getPreviewText reads
 * those to pick a photo, video, audio or file label. Equality treats two rows as the same chat
 * when any one key matches, which is why hashCode is constant.
 */
package com.zenvavan.glocomgo.roomdb;

import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.ui.chat.Attachment;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Objects;

@SuppressWarnings("unused")
public class ChatWithRelations {
    public long id;
    public String remote;
    public String sessionId;
    public String remoteExtensionName;
    public String remoteExtensionNumber;
    public String remoteExtensionAvatar;
    public String type;
    public String admin;
    public int isMuted;
    public boolean isPinned;
    public boolean isHidden;
    public String groupName;
    public int unread;
    public boolean markedAsUnread;
    public String lastMsgId;
    public String draft;
    public String lastMsgUid;
    public String lastMsgType;
    public String lastMsgBody;
    public String lastMsgFileName;
    public String lastMsgInfo;
    public long lastMsgSentTimestamp;
    public String lastMsgStatus;
    public boolean lastMsgIsOutgoing;
    public String lastMsgExtensionName;
    public long createdTimestamp;
    public long updatedTimestamp;
    public boolean deleted;

    /**
     * Set only by loadAttachments, from lastMsgInfo; null until then.
     */
    public Attachment chatFileMessage;
    /**
     * Set only by loadAttachments, from lastMsgBody; null until then.
     */
    public FileUploadResponse fileAttachment;

    /**
     * Maps a message type to a localized label: image and gif share the photo label, video and
     * audio have their own, and anything else, null included, gets the file label. Strings come
     * from the application context, so the method needs no Context argument.
     */
    public static String getAttachmentLabel(String messageType) {

        if ("image".equals(messageType) || "gif".equals(messageType)) {
            return App.getInstance().getApplicationContext().getString(R.string.photo_message);
        } else if ("video".equals(messageType)) {
            return App.getInstance().getApplicationContext().getString(R.string.video_message);
        } else if ("audio".equals(messageType)) {
            return App.getInstance().getApplicationContext().getString(R.string.audio_message);
        }

        return App.getInstance().getApplicationContext().getString(R.string.file_message);
    }

    public String getPreviewText(Context context) {
        String preview = "";
        // A chat without a last message id or status has no preview and yields an empty string.
        if (lastMsgId == null || lastMsgStatus == null) {
            return preview;
        }
        // The deleted flag overrides the content: file messages show the file-deleted string, and
        // every other type shows the message-deleted string.
        if (deleted) {
          if (Objects.equals(lastMsgType, "file")) {
              return context.getString(R.string.chat_file_deleted);
          }
            return context.getString(R.string.chat_message_deleted);
        }
            // For type "chat", only outgoing messages get a "You: " prefix; any other type also
            // prefixes incoming text and file previews with the sender's extension name when it is
            // known.
            if (type.equals("chat")) {
                if (Objects.equals(lastMsgType, "text") && lastMsgBody != null) {
                    preview = lastMsgBody;

                    if (lastMsgIsOutgoing) {
                        preview = context.getString(R.string.you) + ": " + preview;
                    }

                    return preview;
                } else if (Objects.equals(lastMsgType, "event") && lastMsgInfo != null) {
                    // Event messages are formatted by ChatMessage from lastMsgInfo and the sender
                    // name, with no prefix.
                    return ChatMessage.formatEvent(lastMsgInfo, lastMsgExtensionName);
                } else if (Objects.equals(lastMsgType, "file")) {
                    preview = "";

                    // The parsed upload response wins over the attachment from lastMsgInfo; if
                    // neither carries a name the label is empty, so an outgoing file shows just
                    // "You: ".
                    if (fileAttachment != null && fileAttachment.getName() != null) {
                        preview = getAttachmentLabel(fileAttachment.getType());
                    } else if (chatFileMessage != null && chatFileMessage.getName() != null) {
                        preview = getAttachmentLabel(chatFileMessage.getType());
                    }

                    if (lastMsgIsOutgoing) {
                        preview = context.getString(R.string.you) + ": " + preview;
                    }

                    return preview;
                }
            } else {
                if (Objects.equals(lastMsgType, "text") && lastMsgBody != null) {
                    preview = lastMsgBody;

                    if (lastMsgIsOutgoing) {
                        preview = context.getString(R.string.you) + ": " + preview;
                    } else if (lastMsgExtensionName != null) {
                        // Example: incoming text "hi" from an extension named Sales gives "Sales:
                        // hi".
                        preview = lastMsgExtensionName + ": " + preview;
                    }

                    return preview;
                } else if (Objects.equals(lastMsgType, "event") && lastMsgInfo != null) {
                    return ChatMessage.formatEvent(lastMsgInfo, lastMsgExtensionName);
                } else if (Objects.equals(lastMsgType, "file")) {
                    preview = "";

                    if (fileAttachment != null && fileAttachment.getName() != null) {
                        preview = getAttachmentLabel(fileAttachment.getType());
                    } else if (chatFileMessage != null && chatFileMessage.getName() != null) {
                        preview = getAttachmentLabel(chatFileMessage.getType());
                    }

                    if (lastMsgIsOutgoing) {
                        preview = context.getString(R.string.you) + ": " + preview;
                    } else if (lastMsgExtensionName != null) {
                        preview = lastMsgExtensionName + ": " + preview;
                    }

                    return preview;
                }
            }

        // Reached for unknown message types, text with a null body or events with null info; all
        // of these give an empty preview.
        return preview;
    }

    public void loadAttachments() {
        // Only file messages carry attachment JSON; for any other type both attachment fields keep
        // their current values.
        if (!"file".equals(lastMsgType)) {
            return;
        }

        if (lastMsgInfo != null) {
            // A parse failure here is not caught and reaches the caller.
            chatFileMessage = App.getInstance().gson.fromJson(this.lastMsgInfo, Attachment.class);
        }

        if (lastMsgBody != null) {
            try {
                // A body that is not a JSON object makes Gson throw; the raw text then goes to
                // FileUploadResponse's string constructor instead, so fileAttachment is still set.
                fileAttachment = App.getInstance().gson.fromJson(this.lastMsgBody, FileUploadResponse.class);
            } catch (Exception e) {
                fileAttachment = new FileUploadResponse(lastMsgBody);
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || ChatWithRelations.class != o.getClass()) {
            return false;
        }
        ChatWithRelations that = (ChatWithRelations) o;
        // Matches on a shared positive id, a shared non-null session id or a shared non-null
        // remote; e.g. id 0 with session "s1" equals id 7 with session "s1". Only this object's
        // keys are checked for null or zero.
        return (this.id > 0 && this.id == that.id)
                || (this.sessionId != null && Objects.equals(this.sessionId, that.sessionId))
                || (this.remote != null && Objects.equals(this.remote, that.remote));
    }

    @Override
    public int hashCode() {
        // Equality can rest on any single key, so no key can feed the hash; all chats share one.
        return ChatWithRelations.class.hashCode();
    }

    @Override
    public String toString() {
        return "ChatWithRelations{" +
                "id=" + id +
                ", sessionId='" + sessionId + '\'' +
                ", remote='" + remote + '\'' +
                ", remoteExtensionNumber='" + remoteExtensionNumber + '\'' +
                ", type='" + type + '\'' +
                ", admin='" + admin + '\'' +
                ", groupName='" + groupName + '\'' +
                ", isMuted=" + isMuted +
                ", unread=" + unread +
                ", markedAsUnread=" + markedAsUnread +
                ", lastMsgId='" + lastMsgId + '\'' +
                ", lastMsgUid='" + lastMsgUid + '\'' +
                ", lastMsgBody='" + lastMsgBody + '\'' +
                ", lastMsgIsOutgoing=" + lastMsgIsOutgoing +
                ", lastMsgStatus='" + lastMsgStatus + '\'' +
                ", lastMsgSentTimestamp=" + lastMsgSentTimestamp +
                ", lastMsgExtensionName='" + lastMsgExtensionName + '\'' +
                ", lastMsgType='" + lastMsgType + '\'' +
                ", lastMsgInfo='" + lastMsgInfo + '\'' +
                ", remoteExtensionName='" + remoteExtensionName + '\'' +
                ", remoteExtensionAvatar='" + remoteExtensionAvatar + '\'' +
                '}';
    }
}
