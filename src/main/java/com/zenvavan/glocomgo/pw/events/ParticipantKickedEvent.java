/*
 * Chat event for a participant removed from a group. As a ChatEventHandler, handle stores the
 * event in the chat and message tables and then asks over EventBus for the participant list to be
 * fetched again. describe and describeKick build the localized text, and toJson produces the
 * stored JSON that describe reads back.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Objects;

public class ParticipantKickedEvent implements ChatEventHandler {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("participant")
    private String participant;
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;

    public ParticipantKickedEvent(String sessionId, String participant, String id, long timestamp) {
        this.sessionId = sessionId;
        this.participant = participant;
        this.id = id;
        this.timestamp = timestamp;

    }

    /**
     * Yields null when the "participant" key is absent.
     */
    private static String readParticipant(JsonObject jsonObject) {
        String participant;
        if (jsonObject.has("participant")) {
            participant = jsonObject.get("participant").getAsString();
        } else {
            participant = null;
        }
        return participant;
    }

    /**
     * Returns "" when there is no participant. The signed-in user gets the removed-from-group
     * text; anyone else gets the kicked text filled with username as given.
     */
    public static String describe(JsonObject jsonObject, String username) {
        String participant = readParticipant(jsonObject);
        if (participant == null) return "";

        String text;

        if (Objects.equals(App.getInstance().profile.getUserId(), participant)) {
            text = App.getInstance().getString(R.string.you_have_been_removed_from_the_group);
        } else {
            text = App.getInstance().getString(R.string.event_participant_kicked_text, username);
        }

        return text;
    }

    /**
     * Only chats of type "group_chat" get text, which names chat.groupName; every other type
     * yields "". chat.type must not be null.
     */
    public static String describeKick(Chat chat) {
        String text = "";

        if (chat.type.equals("group_chat")) {
            text = App.getInstance().getString(R.string.you_have_been_kicked_from_the_, chat.groupName);

        }
        return text;
    }

    public ParticipantKickedEvent() {

    }

    /**
     * Does nothing when participant is missing or JSON null. Otherwise it sets the field first so
     * toJson includes it, updates the chat's last message, inserts the event row, then looks up a
     * message for the session and posts FetchParticipants with its chat and session ids. If no
     * message is found, the post is skipped.
     */
    @Override
    public void handle(String sessionId, JsonObject json) {
        String participant = json.has("participant") && !json.get("participant").isJsonNull()
                ? json.get("participant").getAsString() : null;
        if (participant != null) {
            this.participant = participant;
            App.getInstance().roomDb.getChatDao().updateLastMessage(sessionId, toJson(), participant);
            App.getInstance().roomDb.getMessageDao().insertEvent(sessionId, toJson(), participant);
            ChatMessage msg = App.getInstance().roomDb.getMessageDao().findByNumber(sessionId);
            if (msg == null) return;
            org.greenrobot.eventbus.EventBus.getDefault().post(new PwEvents.FetchParticipants(msg.chatId, msg.sessionId));
        }
    }

    public String getId() {
        return id;
    }

    public String getParticipant() {
        return participant;
    }

    public String toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "chat_event_participant_kicked");
        jsonObject.addProperty("participant", participant);

        return App.getInstance().gson.toJson(jsonObject);
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
