/*
 * Models a chat group being created and turns such events into display text. The constructor and
 * getters carry the group fields. toJson writes the admin and name under the event name
 * chat_event_group_created. formatGroupCreated reads those same admin and name keys back to build
 * a localized sentence, resolving the admin to the word for "you" or to a stored extension name.
 */
package com.zenvavan.glocomgo.pw.events;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.telcoswitch.callswitchcommunicator6.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class GroupCreatedEvent {
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("name")
    private String name;
    @SerializedName("participant_count")
    private int participantCount;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("admin")
    private String admin;

    public GroupCreatedEvent(String id,
                             long timestamp,
                             String name,
                             int participantCount,
                             String sessionId,
                             String admin) {


        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
        this.participantCount = participantCount;
        this.sessionId = sessionId;
        this.admin = admin;
    }

    /**
     * Returns an empty string unless both keys exist and admin is not JSON null. A JSON null name
     * falls back to the group string resource. The admin value is compared with the signed-in
     * user's id; when it differs and the passed admin name is null or empty, the extension table
     * is searched by that id, and the admin stays empty if no named row is found.
     */
    public static String formatGroupCreated(JsonObject event, String admin) {
        String text = "";
        if (event.has("admin") && event.has("name")) {
            JsonElement gca = event.get("admin");
            JsonElement gcn = event.get("name");

            String gName = gcn != null && !gcn.isJsonNull() ? gcn.getAsString() : App.getInstance().getString(R.string.group);
            if (gca != null && !gca.isJsonNull()) {
                String ca = gca.getAsString();
                // Null becomes empty so that the emptiness check and the format call below always
                // get a string.
                admin = admin != null ? admin : "";

                if (ca.equals(App.getInstance().profile.getUserId())) {
                    admin = App.getInstance().getString(R.string.you);
                } else {
                    if (TextUtils.isEmpty(admin)) {
                        Extension e = App.getInstance().database.getExtensionDao().findByUserId(ca);
                        if (e != null) {
                            if (e.getName() != null)
                                admin = e.getName();
                        }
                    }
                }
                text = App.getInstance().getString(R.string.event_group_created, admin, gName);
            }
        }
        return text;
    }

    public String getAdmin() {
        return admin;
    }

    public String getId() {
        return id;
    }

    /**
     * Only admin and name are stored, which is all formatGroupCreated reads back; id, timestamp,
     * participant count and session are left out.
     */
    public String toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("event", "chat_event_group_created");
        obj.addProperty("admin", admin);
        obj.addProperty("name", name);

        return App.getInstance().gson.toJson(obj);
    }

    public String getName() {
        return name;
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
        return "GroupCreatedEvent{" +
                "name='" + name + '\'' +
                ", participantCount=" + participantCount +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
