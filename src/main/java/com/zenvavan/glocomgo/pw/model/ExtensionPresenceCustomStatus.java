/*
 * Pairs a status code with a message under the same short keys sc and sm that ExtensionPresence
 * uses, so that custom statuses can be decoded by Gson or built in code. Only the message can
 * change after construction.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ExtensionPresenceCustomStatus {

    @SerializedName("sc")
    private int statusCode;

    @SerializedName("sm")
    private String statusMessage;

    public ExtensionPresenceCustomStatus(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * equals and hashCode both use the message, so changing it on an instance held in a hashed
     * collection changes its hash.
     */
    public void setStatusMessage(String val) {
        this.statusMessage = val;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionPresenceCustomStatus that = (ExtensionPresenceCustomStatus) o;
        return statusCode == that.statusCode &&
                Objects.equals(statusMessage, that.statusMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(statusCode, statusMessage);
    }

    @Override
    public String toString() {
        return "ExtensionPresenceCustomStatus{" +
                "statusCode=" + statusCode +
                ", statusMessage='" + statusMessage + '\'' +
                '}';
    }
}
