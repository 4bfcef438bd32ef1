/*
 * Gson-mapped do-not-disturb state for an extension.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class DndEvent extends BaseEvent {
    @SerializedName("dnd")
    private String dnd;
    @SerializedName("extension")
    private String extension;

    public String getExtension() {
        return extension;
    }

    /**
     * Matches "on" in any letter case, so "ON" is true; null or any other text is false.
     */
    public boolean isDnd() {
        return dnd != null && dnd.equalsIgnoreCase("on");
    }
}
