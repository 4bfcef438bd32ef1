/*
 * Gson-mapped wrapper extending BaseEvent whose info key is parsed into an ExtensionPresence
 * object.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.ExtensionPresence;

import com.google.gson.annotations.SerializedName;

public class ExtensionPresenceEvent extends BaseEvent {
    @SerializedName("info")
    private ExtensionPresence info;

    public ExtensionPresence getInfo() {
        return info;
    }
}
