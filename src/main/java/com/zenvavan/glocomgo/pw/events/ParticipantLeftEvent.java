/*
 * Chat event for a participant who left a group. toJson writes the "chat_event_participant_left"
 * JSON with the participant id, and describe turns such JSON into a localized sentence.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.telcoswitch.callswitchcommunicator6.R;

public class ParticipantLeftEvent {
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("participant")
    private String participant;
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;

    public ParticipantLeftEvent(String sessionId, String participant, String id, long timestamp) {
        this.sessionId = sessionId;
        this.participant = participant;
        this.id = id;
        this.timestamp = timestamp;

    }

    /**
     * Returns "" when "participant" is absent. If the participant is the signed-in user, the name
     * becomes the "you" string; otherwise it is username, with null turned into "". For another
     * user with username Ann, the result is the left-text string filled with Ann.
     */
    public static String describe(JsonObject jsonObject, String username) {
        String text = "";

        if (jsonObject.has("participant")) {

            JsonElement je = jsonObject.get("participant");

            if (je != null) {
                if (App.getInstance().profile.getUserId().equals(je.getAsString()))
                    username = App.getInstance().getString(R.string.you);
                else if (username == null)
                    username = "";

                text = App.getInstance().getString(R.string.event_participant_left_text, username);
            }
        }

        return text;
    }

    public String getId() {
        return id;
    }

    /**
     * Only event and participant are written; sessionId, id and timestamp stay in this object.
     */
    public String toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "chat_event_participant_left");
        jsonObject.addProperty("participant", participant);

        return App.getInstance().gson.toJson(jsonObject);
    }

    public String getParticipant() {
        return participant;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
