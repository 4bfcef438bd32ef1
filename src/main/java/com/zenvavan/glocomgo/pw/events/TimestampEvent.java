/*
 * BaseEvent holding one long timestamp that toMillis scales in place.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public final class TimestampEvent extends BaseEvent {
    @SerializedName("timestamp")
    private long timestamp;

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Multiplies the stored value by 1000 on each call: 5 becomes 5000, and a second call gives
     * 5000000.
     */
    public final void toMillis() {
        this.timestamp *= 1000;
    }
}
