/*
 * Chat event for a message unpinned in a session. handle records it in the chat and message
 * tables, serialize writes the "chat_event_message_unpinned" JSON it is stored as, and describe
 * turns that JSON back into localized text.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Objects;

public class UnpinMessageEvent implements ChatEventHandler {
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("user_id")
    private String userId;

    /**
     * A missing "user_id" gives null, which leads to the username branch, and a null username
     * shows as "-". The signed-in user is shown as the "you" string.
     */
    public static String describe(JsonObject jsonObject, String username) {
        String userId = jsonObject.has("user_id") ? jsonObject.get("user_id").getAsString() : null;

        if (username == null)
            username = "-";

        if (Objects.equals(App.getInstance().profile.getUserId(), userId)) {
            return App.getInstance().getString(R.string.unpin_message_event, App.getInstance().getString(R.string.you));
        } else {
            return App.getInstance().getString(R.string.unpin_message_event, username);
        }
    }

    /**
     * Skipped when user_id is absent or JSON null. Otherwise it sets userId before serializing so
     * the stored JSON carries it, then updates the chat's last message and inserts the event row.
     */
    @Override
    public void handle(String sessionId, JsonObject json) {
        String userId = json.has("user_id") && !json.get("user_id").isJsonNull() ? json.get("user_id").getAsString() : null;
        if (userId != null) {
            this.userId = userId;
            App.getInstance().roomDb.getChatDao().updateLastMessage(sessionId, serialize(), userId);
            App.getInstance().roomDb.getMessageDao().insertEvent(sessionId, serialize(), userId);
        }
    }

    public String getId() {
        return id;
    }

    public String serialize() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "chat_event_message_unpinned");
        jsonObject.addProperty("user_id", userId);
        return App.getInstance().gson.toJson(jsonObject);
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
}
