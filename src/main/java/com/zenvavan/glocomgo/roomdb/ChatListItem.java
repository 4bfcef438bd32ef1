/*
 * Pairs a chat message with an extension for list rows. equals compares only message and hashCode
 * uses only message.uid, so contact never affects either, and hashing needs a non-null message.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.Objects;

public class ChatListItem {
    public ChatMessage message;

    public Extension contact;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || ChatListItem.class != other.getClass()) {
            return false;
        }
        ChatListItem that = (ChatListItem) other;
        return Objects.equals(this.message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.message.uid);
    }
}
