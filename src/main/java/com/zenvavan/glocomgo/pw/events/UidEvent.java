/*
 * Gson-mapped BaseEvent subclass holding only a uid string.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class UidEvent extends BaseEvent {
    @SerializedName("uid")
    private String uid;

    public String getUid() {
        return uid;
    }
}
