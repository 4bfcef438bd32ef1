/*
 * Value object that pairs a user id with an avatar string, compared and hashed on both fields.
 */
package com.zenvavan.glocomgo.utils;

import java.util.Objects;

public final class GroupChatIconParticipantWithAvatar {
    private final String userId;
    /**
     * Unlike userId, this field is mutable, and equals and hashCode read it. An instance used as a
     * hash key or set entry must therefore be taken out before setAvatar and put back after.
     */
    private String avatar;

    public GroupChatIconParticipantWithAvatar(String userId, String avatar) {
        this.userId = userId;
        this.avatar = avatar;
    }

    public final String getAvatar() {
        return this.avatar;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof GroupChatIconParticipantWithAvatar) {
                GroupChatIconParticipantWithAvatar participant = (GroupChatIconParticipantWithAvatar) obj;
                if (Objects.equals(this.userId, participant.userId) && Objects.equals(this.avatar, participant.avatar)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is the userId hash times 31 plus the avatar hash, with nulls counting as 0. For
        // example, userId "a" (hash 97) with a null avatar gives 97 * 31 + 0 = 3007.
        int result;
        String userIdValue = this.userId;
        int avatarHash = 0;
        if (userIdValue != null) {
            result = userIdValue.hashCode();
        } else {
            result = 0;
        }
        int userIdPart = result * 31;
        String avatarValue = this.avatar;
        if (avatarValue != null) {
            avatarHash = avatarValue.hashCode();
        }
        return userIdPart + avatarHash;
    }

    @Override
    public String toString() {
        return "GroupChatIconParticipantWithAvatar(userId=" + this.userId + ", avatar=" + this.avatar + ")";
    }
}
