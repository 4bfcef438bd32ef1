/*
 * Gson-mapped event that carries the sender under "from" and a new avatar file name, along with
 * the type and event fields it inherits from BaseEvent.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class AvatarChangeEvent extends BaseEvent {
    @SerializedName("from")
    private String from;
    @SerializedName("file_name")
    private String fileName;

    public String getFrom() {
        return from;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        // The labels differ from the JSON keys: from is printed as fromExtension and fileName as
        // newAvatar.
        return "AvatarChangeEvent [" +
                "fromExtension=" + from +
                ", newAvatar=" + fileName +
                ']';
    }
}
