/*
 * Gson-decoded presence snapshot: one ExtensionPresence per extension, the available custom
 * statuses, and an expiry value that has no getter and appears only in toString. Both lists are
 * null if their keys are absent.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FetchPresenceResponse extends PwResponse {

    @SerializedName("extensions")
    private List<ExtensionPresence> extensions;

    @SerializedName("statuses")
    private ArrayList<ExtensionPresenceCustomStatus> statuses;

    @SerializedName("my_expiry")
    private long myExpiry;

    public List<ExtensionPresence> getExtensions() {
        return extensions;
    }

    public ArrayList<ExtensionPresenceCustomStatus> getStatuses() {
        return statuses;
    }

    @Override
    public String toString() {
        return "FetchPresenceResponse{" +
                "extensionsPresence=" + extensions +
                ", presenceCustomStatuses=" + statuses +
                ", myExpiry=" + myExpiry +
                '}';
    }
}
