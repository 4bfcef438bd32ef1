/*
 * Event that wraps a Recent call record found under the "call" key. dispose hands that record to
 * Recent.normalize and does nothing else.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.roomdb.Recent;
import com.google.gson.annotations.SerializedName;

public final class CallRecordEvent extends BaseEvent {
    @SerializedName("call")
    private Recent Call;

    public final Recent getCall() {
        return this.Call;
    }

    public final void dispose() {
        Recent.normalize(this.Call);
    }
}
