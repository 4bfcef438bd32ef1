/*
 * Fetched chat message whose "body" key holds a nested text body; toString prints only that body,
 * not the fields inherited from BaseFetchedChatMessage.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TextFetchedChatMessage extends BaseFetchedChatMessage {

    @SerializedName("body")
    private TextFetchedChatMessageBody body;

    public TextFetchedChatMessageBody getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "TextFetchedChatMessage{" +
                "body=" + body +
                '}';
    }
}
