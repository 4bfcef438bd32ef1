/*
 * Event holding a single enabled flag, set at construction and read-only afterwards.
 */
package com.zenvavan.glocomgo.events;

public class ToggleEvent {

    private boolean enabled;

    public ToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
