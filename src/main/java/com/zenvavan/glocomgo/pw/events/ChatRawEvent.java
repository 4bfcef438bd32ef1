package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;

import f.d.c.o_2;
import f.d.c.y.c;

public class ChatRawEvent {
    @c("message_id")
    public String messageId;
    @c("raw_event")
    public o_2 rawEvent;

    public ChatRawEvent(String id, o_2 rawEvent) {
        this.messageId = id;
        this.rawEvent = rawEvent;
    }

    /**
     * Requires both raw_event and message_id, and raw_event must contain an event key. Otherwise
     * the method returns without doing anything.
     */
    public static void dispatch(o_2 obj) {
        if (obj.y("raw_event") && obj.y("message_id")) {
            o_2 event = obj.x("raw_event").h();
            String msgId = obj.x("message_id").l();

            if (!event.y("event")) {
                return;
            }

            String eventType = event.x("event").l();
            ChatEventHandler handler = null;
            // Only message_pinned, message_unpinned and participant_kicked get a handler. Any
            // other type is dropped silently.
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
                // The handler runs on the background executor, so dispatch returns before handling
                // finishes.
                final ChatEventHandler finalHandler = handler;
                App.getInstance().getAppExecutors().background().execute(() -> finalHandler.handle(msgId, event));
            }
        }
    }

    /**
     * Writes event as unhandled_chat_event, along with the stored message id and raw event.
     */
    public String toJson() {
        o_2 obj = new o_2();
        obj.v("event", "unhandled_chat_event");
        obj.v("message_id", messageId);
        obj.r("raw_event", rawEvent);
        return App.getInstance().gson.s(obj);
    }
}
