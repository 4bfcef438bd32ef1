package com.zenvavan.glocomgo.pw.events;

import f.d.c.o_2;

/**
 * Implemented once per raw chat event type. ChatRawEvent.dispatch calls handle on a background
 * executor.
 */
public interface ChatEventHandler {
    void handle(String messageId, o_2 event);
}
