/*
 * Gson value for a recording status update, with value equality over state, type and uid so that
 * equal updates compare and hash alike.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class CallRecordingStatusEvent {
    @SerializedName("state")
    private int state;
    @SerializedName("type")
    private String type;
    @SerializedName("uid")
    private String uid;

    public final int getState() {
        return this.state;
    }

    public final String getUid() {
        return this.uid;
    }

    /**
     * Equal when other is the same instance, or another CallRecordingStatusEvent with the same
     * state and with type and uid equal under null-safe comparison.
     */
    @Override
    public boolean equals(Object other) {
        if(this != other) {
            if(other instanceof CallRecordingStatusEvent) {
                CallRecordingStatusEvent event = (CallRecordingStatusEvent)other;
                if(this.state == event.state && Objects.equals(this.type, event.type) && Objects.equals(this.uid, event.uid)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Folds state, type and uid with multiplier 31, counting nulls as 0. For state 2 with both
     * strings null: 2*31=62, (62+0)*31=1922, plus 0 gives 1922.
     */
    @Override
    public int hashCode() {
        byte multiplier = 31;
        int result = this.state * multiplier;
        String value = this.type;
        int hash = value != null?value.hashCode():0;
        result = (result + hash) * multiplier;
        value = this.uid;
        result += value != null?value.hashCode():0;
        return result;
    }

    @Override
    public String toString() {
        return "CallRecordingStatusEvent(state=" + this.state + ", type=" + this.type + ", uid=" + this.uid + ")";
    }
}
