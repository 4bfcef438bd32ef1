/*
 * Fieldless marker type whose only behaviour is a fixed toString text.
 */
package com.zenvavan.glocomgo.pw.events;

public class PBXReloadEvent {
    @Override
    public String toString() {
        return "PBXReloadEvent{}";
    }
}
