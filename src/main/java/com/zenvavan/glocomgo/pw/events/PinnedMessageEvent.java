/*
 * Models a "message pinned" chat event, with its fields read by Gson from the id, session_id,
 * timestamp, user_id and message keys. describeEvent turns a raw event object into localized
 * display text. handle stores a small JSON summary, built by toJson, both as the chat's last
 * message and as an event row. toEntity converts the parsed event into a ChatPinnedMessage record.
 * The casts in toEntity depend on the message's type string matching its concrete class, which is
 * the pairing ChatFetchedMessageTypeModelDeserializer produces.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.FileFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.TextFetchedChatMessage;
import com.zenvavan.glocomgo.roomdb.ChatPinnedMessage;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Objects;

public class PinnedMessageEvent implements ChatEventHandler {
    @SerializedName("id")
    private String messageId;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("message")
    private BaseFetchedChatMessage message;

    /**
     * Builds the localized pin text from a raw event object and the sender's display name. A null
     * name is replaced by "-", so an unnamed sender who is not the current user is shown as "-".
     */
    public static String describeEvent(JsonObject po, String name) {
        String userId = (po.has("user_id") ? po.get("user_id").getAsString() : null);
        if (name == null) {
            name = "-";
        }
        String confirmUserId = App.getInstance().profile.getUserId();
        // The current user is shown as "you" instead of a name
        String of = Objects.equals(confirmUserId, userId) ? App.getInstance().getString(R.string.you) : name;

        return App.getInstance().getString(R.string.pin_message_event, of);
    }

    @Override
    public void handle(String sessionId, JsonObject po) {
        // A missing user_id key, or one holding JSON null, gives null here, and then nothing is
        // stored. The field is assigned before toJson runs because toJson reads it.
        String userId = (po.has("user_id") && !po.get("user_id").isJsonNull()) ? po.get("user_id").getAsString() : null;
        if (userId != null) {
            this.userId = userId;
            App.getInstance().roomDb.getChatDao().updateLastMessage(sessionId, this.toJson(), userId);
            App.getInstance().roomDb.getMessageDao().insertEvent(sessionId, this.toJson(), userId);
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public BaseFetchedChatMessage getMessage() {
        return message;
    }

    /**
     * The summary carries only the event tag and user_id; the message id, session and timestamp
     * are left out of it.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("event", "chat_event_message_pinned");
        json.addProperty("user_id", userId);
        return App.getInstance().gson.toJson(json);
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ChatPinnedMessage toEntity() {
        // Returns null instead of a partial entity when any id, the nested message or the user is
        // missing.
        if(messageId == null || sessionId == null || message == null || message.getId() == null || userId == null)
            return null;

        boolean encrypted = false;
        String content = "";
        // Only "text" and "file" messages have a body to copy. For any other type, content stays
        // "" and encrypted stays false.
        switch(message.getType()) {
            case "text":
                TextFetchedChatMessage chatMessage = (TextFetchedChatMessage)message;
                if(chatMessage.getBody() != null) {
                    encrypted = chatMessage.getBody().isEncrypted();
                    content = chatMessage.getBody().getContent();
                }
                break;

            case "file":
                FileFetchedChatMessage fileMessage = (FileFetchedChatMessage)message;
                if(fileMessage.getBody() != null) {
                    encrypted = fileMessage.getBody().isEncrypted();
                    content = fileMessage.getBody().getContent();
                }
                break;
        }

        return new ChatPinnedMessage(
                messageId,
                sessionId,
                message.getId(),
                message.getType(),
                content,
                encrypted,
                timestamp,
                userId
        );
    }
}
