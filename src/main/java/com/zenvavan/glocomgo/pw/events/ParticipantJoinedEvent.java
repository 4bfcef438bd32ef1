/*
 * Chat event listing users who joined a group session. toJson writes it as
 * "chat_event_participants_joined" JSON, and describe turns such JSON into a localized sentence,
 * using the local Room extension table to find a display name for each joined user.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class ParticipantJoinedEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("participants")
    private List<String> participants;
    @SerializedName("from")
    private String from;
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Keeps the caller's participants list reference; from, id and timestamp are stored as given.
     */
    public ParticipantJoinedEvent(String sessionId, List<String> participants, String from, String id, long timestamp) {
        this.sessionId = sessionId;
        this.participants = new ArrayList<>();
        this.participants = participants;
        this.id = id;
        this.timestamp = timestamp;
        this.from = from;
        this.participants = participants;
    }

    /**
     * Returns "" unless both "from" and "participants" are present. Each participant id is
     * replaced by its extension name when findByUserId finds one and is kept raw otherwise; the
     * DAO is queried once per id on the caller's thread. For ids a and b, with only a known as
     * Ann, the list reads "Ann, b".
     */
    public static String describe(JsonObject jsonObject, String username) {
        String msg = "";
        if (jsonObject.has("from") && jsonObject.has("participants")) {

            String from = jsonObject.get("from").getAsString();
            JsonArray jsonParticipants = jsonObject.get("participants").getAsJsonArray();

            if (from != null && jsonParticipants != null) {
                String participants = "";
                for (JsonElement el : jsonParticipants) {
                    Extension e = App.getInstance().roomDb.getExtensionDao().findByUserId(el.getAsString());
                    participants += (e == null ? el.getAsString() : e.getName()) + ", ";
                }
                // Drops the trailing ", " left by the loop. An empty array skips this step, so
                // substring never gets a negative end.
                if (!participants.isEmpty()) {
                    participants = participants.substring(0, participants.length() - 2);
                }

                // The actor is the "you" string for the signed-in user; otherwise it is username,
                // or the raw from id when username is null.
                String by = from.equals(App.getInstance().profile.getUserId()) ? App.getInstance().getString(R.string.you) : (username == null ? from : username);
                msg = App.getInstance().getString(R.string.event_participants_joined_text, by, participants);

            }
        }

        return msg;
    }

    public String getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public String toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "chat_event_participants_joined");
        jsonObject.addProperty("from", from);
        // The list is added as a JSON array via toJsonTree; a null list becomes JSON null.
        jsonObject.add("participants", App.getInstance().gson.toJsonTree(participants));

        return App.getInstance().gson.toJson(jsonObject);
    }


    public List<String> getParticipants() {
        return participants;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ParticipantJoinedEvent{" +
                "sessionId='" + sessionId + '\'' +
                ", participants=" + participants +
                ", from='" + from + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
