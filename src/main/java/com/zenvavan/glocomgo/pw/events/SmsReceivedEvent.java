/*
 * Incoming SMS or MMS payload that saves itself when isValid is called. It builds an SmsMessage,
 * inserts it, stores MMS parts, creates or updates the sender's conversation and posts a
 * NewSmsMessageNotify on the default EventBus. The conversation's contact id field holds the id of
 * its latest message. saveContent needs the row id returned by the message insert, so it runs only
 * after that insert succeeds.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.MessageAttachment;
import com.zenvavan.glocomgo.roomdb.SmsConversation;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.roomdb.SmsStore;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public final class SmsReceivedEvent extends BaseSMSEvent {

    @SerializedName("id")
    private int serverId;

    /**
     * Seconds since the epoch as an int; 0 means the current time is used instead.
     */
    @SerializedName("timestamp")
    private int timestamp;

    @SerializedName("from")
    private String sender;

    @SerializedName("message")
    private String messageText;

    @SerializedName(value = "message_type")
    private String messageType;

    /**
     * Attachment descriptors, each serialized back to JSON when it is saved as an MMS part.
     */
    @SerializedName("files")
    private List<? extends FileUploadResponse> files;

    /**
     * Stores each file as an attachment of type 2 and then, if present and non-empty, the text as
     * type 1, all keyed by the message row id cast to int.
     */
    private final void saveContent(long rowId) {
        for (FileUploadResponse content : this.files) {
            String json = App.getInstance().gson.toJson(content);
            MessageAttachment attachment = new MessageAttachment((int) rowId, 2, json, 0, 0, "", "", "", 0L);
            App.database.getMmsSlideDao().insert(attachment);
        }

        CharSequence text = this.messageText;
        if (text != null && text.length() > 0) {
            MessageAttachment attachment = new MessageAttachment((int) rowId, 1, this.messageText, 0, 0, "", "", "", 0L);
            App.database.getMmsSlideDao().insert(attachment);
        }
    }

    /**
     * Returns false when there is no sender or message text, or when the message insert yields no
     * positive row id; otherwise it writes the records, posts the notification and returns true.
     */
    @Override
    public boolean isValid() {
        if (this.sender != null && this.messageText != null) {
            // Example: timestamp 1000 becomes 1000000 ms.
            long timeInMs = (long)this.timestamp == 0L ? System.currentTimeMillis() : (long)this.timestamp * 1000L;
            // Any type other than exactly "SMS" marks the message as MMS, including null, though
            // parts are saved only for "MMS".
            int isMms = !Objects.equals(this.messageType, "SMS") ? 1 : 0;
            SmsMessage message = new SmsMessage(this.serverId, this.sender, -1, this.messageText, timeInMs, timeInMs, false, isMms);
            SmsConversation conversation = App.database.getSmsDao().getConversation(this.sender);
            boolean existingConversation = true;
            if (conversation == null) {
                conversation = new SmsConversation(this.sender);
                existingConversation = false;
            }

            // The counter is raised by one for both new and existing conversations before either
            // is written.
            conversation.setDirection(conversation.getDirection() + 1);
            long rowId = App.database.getSmsStore().insertRecord(message);
            if (rowId > 0L) {
                int messageId = (int) rowId;
                message.setId(messageId);
                if (Objects.equals(this.messageType, "MMS")) {
                    this.saveContent(rowId);
                }

                Integer lastMessageId;
                SmsMessage lastMessage;
                // For an existing conversation that already points at a positive message id, the
                // pointer moves only if that stored message can be loaded; a new conversation, or
                // one with no such id, points straight at the new message.
                if (existingConversation && conversation.getContactId() != null && (lastMessageId = conversation.getContactId()) != null && lastMessageId > 0) {
                    SmsStore smsStore = App.database.getSmsStore();
                    lastMessageId = conversation.getContactId();

                    lastMessage = smsStore.getRecordById(lastMessageId);
                    // Only move the conversation's last message forward in time
                    if (lastMessage != null && lastMessage.getSentTimestamp() <= message.getSentTimestamp()) {
                        conversation.setContactId(messageId);
                    }
                } else {
                    conversation.setContactId(messageId);
                }

                if (existingConversation) {
                    App.database.getSmsDao().updateConversation(conversation);
                } else {
                    // rowId is reused here to hold the new conversation's row id, which is used
                    // only for the log line.
                    rowId = App.database.getSmsDao().insertConversation(conversation);
                    Logger.d(BaseSMSEvent.class.getSimpleName(), "Created new conversation: " + rowId);
                }

                // Posted for both new and updated conversations, after all writes are done.
                EventBus.getDefault().post(new PwEvents.NewSmsMessageNotify(conversation, message));
                return true;
            }
        }

        return false;
    }

    public final int getServerId() {
        return this.serverId;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SmsReceivedEvent) {
                SmsReceivedEvent event = (SmsReceivedEvent)other;
                if (this.serverId == event.serverId && this.timestamp == event.timestamp && Objects.equals(this.sender, event.sender) && Objects.equals(this.messageText, event.messageText) && Objects.equals(this.messageType, event.messageType) && Objects.equals(this.files, event.files)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // 31-multiplier fold over all six fields, using 0 for null references; serverId 1 and
        // timestamp 2 start it at (1*31+2)*31 = 1023.
        int result = (this.serverId * 31 + this.timestamp) * 31;
        result = (result + (this.sender != null ? this.sender.hashCode() : 0)) * 31;
        result = (result + (this.messageText != null ? this.messageText.hashCode() : 0)) * 31;
        result = (result + (this.messageType != null ? this.messageType.hashCode() : 0)) * 31;
        return result + (this.files != null ? this.files.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SmsReceivedEvent(serverId=" + this.serverId + ", timestamp=" + this.timestamp + ", from=" + this.sender + ", message=" + this.messageText + ", messageType=" + this.messageType + ", files=" + this.files + ")";
    }
}
