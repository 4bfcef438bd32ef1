/*
 * Decoded body of a fetched file message: sender, status and content strings plus deleted and
 * encrypted flags, which are false when their keys are absent. toString lists every field except
 * encrypted.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class FileFetchedChatMessageBody {

    @SerializedName("from")
    private String from;

    @SerializedName("status")
    private String status;

    @SerializedName("content")
    private String content;

    @SerializedName("deleted")
    private boolean deleted;
    @SerializedName("encrypted")
    private boolean encrypted;

    public String getContent() {
        return content;
    }

    public String getFrom() {
        return from;
    }

    public String getStatus() {
        return status;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return "FileFetchedChatMessageBody{" +
                "from='" + from + '\'' +
                ", status='" + status + '\'' +
                ", content='" + content + '\'' +
                ", deleted=" + deleted +
                '}';
    }
}
