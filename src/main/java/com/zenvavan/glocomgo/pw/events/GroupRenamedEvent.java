/*
 * Models a chat group rename and converts such events to and from stored JSON text. toJson and
 * toJsonFor write the new name plus the chat's admin as from. formatGroupRenamed reads those keys
 * back to build a localized sentence.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.telcoswitch.callswitchcommunicator6.R;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class GroupRenamedEvent {
    @SerializedName("name")
    private String name;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("id")
    private String id;
    @SerializedName("timestamp")
    private long timestamp;

    public GroupRenamedEvent(String name, String sessionId, String id, long timestamp) {
        this.name = name;
        this.sessionId = sessionId;
        this.id = id;
        this.timestamp = timestamp;
    }

    /**
     * Returns an empty string when there is no name key. With a from key, the sender is shown as
     * the word for "you" when it equals the signed-in user's id, and otherwise as the passed
     * display name (null becomes empty). Without a from key, the text that names no sender is
     * used.
     */
    public static String formatGroupRenamed(JsonObject obj, String from) {
        String text = "";
        if (obj.has("name")) {
            String name = obj.get("name").getAsString();
            String fromUser = null;
            if (obj.has("from")) {
                fromUser = obj.get("from").getAsString();
                from = from != null ? from : "";
                from = App.getInstance().profile.getUserId().equals(fromUser) ? App.getInstance().getString(R.string.you) : from;
                text = App.getInstance().getString(R.string.event_group_renamed_text, from, name);
            } else {
                text = App.getInstance().getString(R.string.event_group_renamed_text_no_admin, name);
            }
        }
        return text;
    }

    public String getId() {
        return id;
    }

    public String toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("event", "chat_event_group_renamed");
        obj.addProperty("name", name);
        // Looks up the chat by session id in the database; when no chat matches, the from key is
        // omitted, so formatting later takes the no-sender branch.
        Chat chat = App.getInstance().database.getChatDao().getChatByUid(sessionId);
        if (chat != null)
            obj.addProperty("from", chat.admin);

        return App.getInstance().gson.toJson(obj);
    }

    /**
     * Produces the same output as toJson but uses the given chat instead of a database lookup.
     */
    public String toJsonFor(Chat chat) {
        JsonObject obj = new JsonObject();
        obj.addProperty("event", "chat_event_group_renamed");
        obj.addProperty("name", name);
        if (chat != null)
            obj.addProperty("from", chat.admin);

        return App.getInstance().gson.toJson(obj);
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
