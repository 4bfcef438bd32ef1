/*
 * BaseEvent reporting an extension and its status text.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ExtensionStatusEvent extends BaseEvent {
    @SerializedName("extension")
    private String extension;
    @SerializedName("status")
    private String status;

    public String getExtension() {
        return extension;
    }

    /**
     * True only for "on" in any letter case, so "ON" is true. Null, "off" or any other text gives
     * false.
     */
    public boolean isOn() {
        return status != null && status.equalsIgnoreCase("on");
    }
}
