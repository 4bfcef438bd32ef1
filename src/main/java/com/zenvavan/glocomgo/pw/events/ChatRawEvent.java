/*
 * Wraps an unprocessed chat event with its message id and routes raw events to handlers. dispatch
 * reads message_id and raw_event from an incoming object, picks a ChatEventHandler by the event's
 * "event" string and runs it on the app's disk IO executor. toJson stores the id and raw event
 * under the event name unhandled_chat_event.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class ChatRawEvent {
    @SerializedName("message_id")
    public String messageId;
    @SerializedName("raw_event")
    public JsonObject rawEvent;

    public ChatRawEvent(String id, JsonObject rawEvent) {
        this.messageId = id;
        this.rawEvent = rawEvent;
    }

    /**
     * Does nothing unless both keys are present and the raw event has an "event" field; event
     * types other than the three listed leave handler null and are dropped.
     */
    public static void dispatch(JsonObject obj) {
        if (obj.has("raw_event") && obj.has("message_id")) {
            JsonObject event = obj.get("raw_event").getAsJsonObject();
            String msgId = obj.get("message_id").getAsString();

            if (!event.has("event")) {
                return;
            }

            String eventType = event.get("event").getAsString();
            ChatEventHandler handler = null;
            switch (eventType) {
                case "message_pinned": // event when message pinned in chat
                    handler = new PinnedMessageEvent();
                    break;
                case "message_unpinned":
                    handler = new UnpinMessageEvent();
                    break;
                case "participant_kicked":
                    handler = new ParticipantKickedEvent();
                    break;
            }

            if (handler != null) {
                // The copy is needed because handler is reassigned above, so the lambda cannot
                // capture it directly.
                final ChatEventHandler finalHandler = handler;
                App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> finalHandler.handle(msgId, event));
            }
        }
    }

    public String toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("event", "unhandled_chat_event");
        obj.addProperty("message_id", messageId);
        obj.add("raw_event", rawEvent);
        return App.getInstance().gson.toJson(obj);
    }
}
