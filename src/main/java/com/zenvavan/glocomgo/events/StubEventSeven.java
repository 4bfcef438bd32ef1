/*
 * Empty event class with no fields; only its type carries information.
 */
package com.zenvavan.glocomgo.events;

public class StubEventSeven {
    public StubEventSeven() {
    }
}
