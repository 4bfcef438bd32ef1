package com.zenvavan.glocomgo.events;

/**
 * Outcome of a server command that has no reply type of its own, posted on the event bus.
 */
public class PwEventState {
    private boolean success;
    private String message;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
