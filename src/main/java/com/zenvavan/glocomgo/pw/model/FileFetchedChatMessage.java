/*
 * Chat message variant whose body is decoded into FileFetchedChatMessageBody; toString shows only
 * that body.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class FileFetchedChatMessage extends BaseFetchedChatMessage {

    @SerializedName("body")
    private FileFetchedChatMessageBody body;

    public FileFetchedChatMessageBody getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "FileFetchedChatMessage{" +
                "body=" + body +
                "}";
    }
}
