/*
 * Gson-decoded batch of fetched chat messages; the list starts empty, so an absent key gives an
 * empty list rather than null.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FetchChatMessagesResponse extends PwResponse {
    @SerializedName("messages")
    private List<BaseFetchedChatMessage> messages = new ArrayList<>();

    public List<BaseFetchedChatMessage> getMessages() {
        return messages;
    }

}
