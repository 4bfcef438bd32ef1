/*
 * Chat event for a participant added to a group session. fromRecord rebuilds it from a stored
 * ChatMessage whose messageInfo JSON carries "chat_event_added", toJson writes that same JSON
 * shape, and describe turns such JSON into a localized line. App.getInstance() supplies Gson, the
 * profile and the strings, so App must be set up before any of these run.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.telcoswitch.callswitchcommunicator6.R;

public class ParticipantAddedEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("from")
    private String from;
    @SerializedName("name")
    private String name;
    @SerializedName("participant_count")
    int participantCount;
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;

    public ParticipantAddedEvent(String sessionId, String from, String name, int participantCount, String id, long timestamp) {
        this.sessionId = sessionId;
        this.from = from;
        this.name = name;
        this.participantCount = participantCount;
        this.id = id;
        this.timestamp = timestamp;
    }

    /**
     * Returns null when the JSON is not a "chat_event_added" event or when parsing throws. Errors
     * are printed and not rethrown.
     */
    public static ParticipantAddedEvent fromRecord(ChatMessage msg) {
        ParticipantAddedEvent pae = null;
        try {
            Gson gson = new Gson();
            // Malformed or missing messageInfo ends in the catch below, so the method returns
            // null.
            JsonObject jsonObject = gson.fromJson(msg.messageInfo, JsonObject.class);
            String name = "";
            int count = 0;
            String event = "";
            // event, name and count are read only when all three keys exist. If name or
            // participant_count is missing, event stays "" and no object is built, even when the
            // event key matches.
            if (jsonObject.has("event")) {
                if (jsonObject.has("name") && jsonObject.has("participant_count")) {
                    name = jsonObject.get("name").getAsString();
                    count = jsonObject.get("participant_count").getAsInt();
                    event = jsonObject.get("event").getAsString();
                }
            }

            if (event != null && event.equals("chat_event_added")) {
                // Session, sender, id and timestamp come from the message row; only name and count
                // come from messageInfo.
                pae = new ParticipantAddedEvent(
                        msg.sessionId,
                        msg.fromUser,
                        name,
                        count,
                        msg.uid,
                        msg.sentTimestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pae;
    }

    /**
     * Needs both "from" and "name", otherwise returns "". A JSON null name falls back to the group
     * string. When from equals the signed-in user's id the actor is the "you" string; otherwise it
     * is username, with null turned into "".
     */
    public static String describe(JsonObject jsonObject, String username) {
        String msg = "";
        if (jsonObject.has("from") && jsonObject.has("name")) {
            JsonElement jsonFrom = jsonObject.get("from");
            JsonElement jsonName = jsonObject.get("name");

            String name = jsonName == null || jsonName.isJsonNull() ? App.getInstance().getString(R.string.group) : jsonName.getAsString();

            if (jsonFrom != null) {
                String from = jsonFrom.getAsString();
                if (username == null)
                    username = "";

                String by = from.equals(App.getInstance().profile.getUserId()) ? App.getInstance().getString(R.string.you) : username;
                msg = App.getInstance().getString(R.string.event_participant_added_text, by, name);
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

    /**
     * Writes event, from, name and participant_count, the keys that fromRecord and describe read.
     * sessionId, id and timestamp are left out; fromRecord takes them from the message row.
     */
    public String toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "chat_event_added");
        jsonObject.addProperty("from", from);
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("participant_count", participantCount);
        return App.getInstance().gson.toJson(jsonObject);
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ParticipantAddedEvent{" +
                "session_id='" + sessionId + '\'' +
                ", from='" + from + '\'' +
                ", name='" + name + '\'' +
                ", participant_count=" + participantCount +
                '}';
    }
}
