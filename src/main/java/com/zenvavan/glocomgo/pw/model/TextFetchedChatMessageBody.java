/*
 * Text message body read from JSON: sender, status and content strings plus deleted and encrypted
 * flags, exposed through read-only getters.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TextFetchedChatMessageBody {

    @SerializedName("from")
    private String from;
    @SerializedName("status")
    private String status;
    @SerializedName("content")
    private String content;
    /**
     * Both flags default to false when their keys are absent from the JSON.
     */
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
        // The encrypted flag is left out of this string, so logs show deleted but not encrypted.
        return "TextFetchedChatMessageBody{" +
                "from='" + from + '\'' +
                ", status='" + status + '\'' +
                ", content='" + content + '\'' +
                ", deleted=" + deleted +
                '}';
    }
}
