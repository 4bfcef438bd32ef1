/*
 * BaseEvent carrying a single int "count"; if the key is missing the field stays 0.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public final class CountEvent extends BaseEvent {

    @SerializedName("count")
    private int count;

    public final int getCount() {
        return this.count;
    }
}
