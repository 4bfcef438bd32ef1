/*
 * Carries one SMS conversation together with details of its latest message and, for a conversation
 * with an extension, that extension's name, number, avatar and archived flag. Every field is set
 * once by the constructor and afterwards only read, so instances behave as values, and equals and
 * hashCode cover all twenty fields. getDisplayName picks the label to show, and toSmsConversation
 * copies part of the data into a new SmsConversation.
 */
package com.zenvavan.glocomgo.roomdb;

import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

public final class SmsConversationWithLastMessage {

    private String number;
    private String name;
    private String avatar;
    private int id;
    /**
     * Boxed fields such as this one may hold null, unlike the primitives id, unreadCount and
     * remoteExtensionArchived.
     */
    private Integer contactId;
    /**
     * A non-null value marks a conversation with an extension and switches getDisplayName over to
     * remoteExtensionName.
     */
    private String extensionUserId;
    private int unreadCount;
    private Integer lastMessageId;
    private String draftMessage;
    private String remoteExtensionName;
    private String remoteExtensionNumber;
    private String remoteExtensionAvatar;
    private boolean remoteExtensionArchived;
    private Integer serverId;
    private String lastMessageNumber;
    private Integer lastMessageStatus;
    private String lastMessageMessage;
    private Long lastMessageSentTimestamp;
    private Long lastMessageDeliveryTimestamp;
    private Integer type;

    public final String getAvatar() {
        return this.avatar;
    }

    public final Integer getContactId() {
        return this.contactId;
    }

    /**
     * With extensionUserId set, the result is remoteExtensionName even when that is null.
     * Otherwise a non-empty name wins, and an empty or null name falls back to number, so such a
     * conversation shows its phone number.
     */
    public final String getDisplayName() {
        return this.extensionUserId != null ? this.remoteExtensionName : (!TextUtils.isEmpty(this.name) ? this.name : this.number);
    }

    public final String getExtensionUserId() {
        return this.extensionUserId;
    }

    public final int getId() {
        return this.id;
    }

    public final Integer getLastMessageId() {
        return this.lastMessageId;
    }

    public final String getLastMessageMessage() {
        return this.lastMessageMessage;
    }

    public final Integer getLastMessageStatus() {
        return this.lastMessageStatus;
    }

    public final String getName() {
        return this.name;
    }

    public final String getNumber() {
        return this.number;
    }

    public final String getRemoteExtensionAvatar() {
        return this.remoteExtensionAvatar;
    }

    public final Integer getType() {
        return this.type;
    }

    public final int getUnreadCount() {
        return this.unreadCount;
    }

    /**
     * Builds a new SmsConversation on each call from id, number, contactId, extensionUserId, name,
     * avatar, unreadCount, lastMessageId and draftMessage, using the setters below. The remote
     * extension fields, serverId, type and the other last-message fields are not copied.
     */
    public final SmsConversation toSmsConversation() {
        SmsConversation smsConversation = new SmsConversation();
        smsConversation.setRecordId(this.id);
        smsConversation.setNumber(this.number);
        smsConversation.setUnreadCount(this.contactId);
        smsConversation.setFallbackName(this.extensionUserId);
        smsConversation.setPhotoUri(this.name);
        smsConversation.setDisplayName(this.avatar);
        smsConversation.setDirection(this.unreadCount);
        smsConversation.setContactId(this.lastMessageId);
        smsConversation.setNote(this.draftMessage);
        return smsConversation;
    }

    public SmsConversationWithLastMessage(int id, String number, Integer contactId, String extensionUserId, String name, String avatar, int unreadCount, Integer lastMessageId, String draftMessage, String remoteExtensionName, String remoteExtensionNumber, String remoteExtensionAvatar, boolean remoteExtensionArchived, Integer serverId, String lastMessageNumber, Integer lastMessageStatus, String lastMessageMessage, Long lastMessageSentTimestamp, Long lastMessageDeliveryTimestamp, Integer type) {
        // Fails before any field is assigned if number is null, so number is never null on a built
        // instance; every other reference argument may be null.
        Intrinsics.checkNotNullParameter(number, "number");
        this.id = id;
        this.number = number;
        this.contactId = contactId;
        this.extensionUserId = extensionUserId;
        this.name = name;
        this.avatar = avatar;
        this.unreadCount = unreadCount;
        this.lastMessageId = lastMessageId;
        this.draftMessage = draftMessage;
        this.remoteExtensionName = remoteExtensionName;
        this.remoteExtensionNumber = remoteExtensionNumber;
        this.remoteExtensionAvatar = remoteExtensionAvatar;
        this.remoteExtensionArchived = remoteExtensionArchived;
        this.serverId = serverId;
        this.lastMessageNumber = lastMessageNumber;
        this.lastMessageStatus = lastMessageStatus;
        this.lastMessageMessage = lastMessageMessage;
        this.lastMessageSentTimestamp = lastMessageSentTimestamp;
        this.lastMessageDeliveryTimestamp = lastMessageDeliveryTimestamp;
        this.type = type;
    }

    @Override
    public boolean equals(Object object) {
        // True for the same instance; false for null or another type; otherwise true only when all
        // twenty fields match. Boxed and string fields go through the null-safe
        // Intrinsics.areEqual, so two nulls count as equal.
        if (this != object) {
            if (object instanceof SmsConversationWithLastMessage) {
                SmsConversationWithLastMessage smsConversationWithLastMessage = (SmsConversationWithLastMessage)object;
                if (this.id != smsConversationWithLastMessage.id || !Intrinsics.areEqual(this.number, smsConversationWithLastMessage.number) || !Intrinsics.areEqual(this.contactId, smsConversationWithLastMessage.contactId) || !Intrinsics.areEqual(this.extensionUserId, smsConversationWithLastMessage.extensionUserId) || !Intrinsics.areEqual(this.name, smsConversationWithLastMessage.name) || !Intrinsics.areEqual(this.avatar, smsConversationWithLastMessage.avatar) || !(this.unreadCount == smsConversationWithLastMessage.unreadCount) || !Intrinsics.areEqual(this.lastMessageId, smsConversationWithLastMessage.lastMessageId) || !Intrinsics.areEqual(this.draftMessage, smsConversationWithLastMessage.draftMessage) || !Intrinsics.areEqual(this.remoteExtensionName, smsConversationWithLastMessage.remoteExtensionName) || !Intrinsics.areEqual(this.remoteExtensionNumber, smsConversationWithLastMessage.remoteExtensionNumber) || !Intrinsics.areEqual(this.remoteExtensionAvatar, smsConversationWithLastMessage.remoteExtensionAvatar) || !(this.remoteExtensionArchived == smsConversationWithLastMessage.remoteExtensionArchived) || !Intrinsics.areEqual(this.serverId, smsConversationWithLastMessage.serverId) || !Intrinsics.areEqual(this.lastMessageNumber, smsConversationWithLastMessage.lastMessageNumber) || !Intrinsics.areEqual(this.lastMessageStatus, smsConversationWithLastMessage.lastMessageStatus) || !Intrinsics.areEqual(this.lastMessageMessage, smsConversationWithLastMessage.lastMessageMessage) || !Intrinsics.areEqual(this.lastMessageSentTimestamp, smsConversationWithLastMessage.lastMessageSentTimestamp) || !Intrinsics.areEqual(this.lastMessageDeliveryTimestamp, smsConversationWithLastMessage.lastMessageDeliveryTimestamp) || !Intrinsics.areEqual(this.type, smsConversationWithLastMessage.type)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same twenty fields as equals, in constructor order, multiplying by 31 between
        // steps and using 0 for null, so equal objects always hash alike. Example: id 1 gives the
        // seed 31, and a null number then gives (31 + 0) * 31 = 961.
        int result = id * 31;
        result = (result + (number != null ? number.hashCode() : 0)) * 31;
        result = (result + (contactId != null ? contactId.hashCode() : 0)) * 31;
        result = (result + (extensionUserId != null ? extensionUserId.hashCode() : 0)) * 31;
        result = (result + (name != null ? name.hashCode() : 0)) * 31;
        // avatar and unreadCount are folded in one step: add avatar's hash, multiply by 31, add
        // unreadCount, then multiply by 31 again.
        result = ((result + (avatar != null ? avatar.hashCode() : 0)) * 31 + unreadCount) * 31;
        result = (result + (lastMessageId != null ? lastMessageId.hashCode() : 0)) * 31;
        result = (result + (draftMessage != null ? draftMessage.hashCode() : 0)) * 31;
        result = (result + (remoteExtensionName != null ? remoteExtensionName.hashCode() : 0)) * 31;
        result = (result + (remoteExtensionNumber != null ? remoteExtensionNumber.hashCode() : 0)) * 31;
        result = (result + (remoteExtensionAvatar != null ? remoteExtensionAvatar.hashCode() : 0)) * 31;
        // The boolean contributes 1 or 0.
        result = (result + (remoteExtensionArchived ? 1 : 0)) * 31;
        result = (result + (serverId != null ? serverId.hashCode() : 0)) * 31;
        result = (result + (lastMessageNumber != null ? lastMessageNumber.hashCode() : 0)) * 31;
        result = (result + (lastMessageStatus != null ? lastMessageStatus.hashCode() : 0)) * 31;
        result = (result + (lastMessageMessage != null ? lastMessageMessage.hashCode() : 0)) * 31;
        result = (result + (lastMessageSentTimestamp != null ? lastMessageSentTimestamp.hashCode() : 0)) * 31;
        result = (result + (lastMessageDeliveryTimestamp != null ? lastMessageDeliveryTimestamp.hashCode() : 0)) * 31;
        // The last field is added without a final multiply; int overflow along the way simply
        // wraps.
        return result + (type != null ? type.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints the fields in constructor order; null fields appear as null.
        return "SmsConversationWithLastMessage(id=" + this.id + ", number=" + this.number + ", contactId=" + this.contactId + ", extensionUserId=" + this.extensionUserId + ", name=" + this.name + ", avatar=" + this.avatar + ", unreadCount=" + this.unreadCount + ", lastMessageId=" + this.lastMessageId + ", draftMessage=" + this.draftMessage + ", remoteExtensionName=" + this.remoteExtensionName + ", remoteExtensionNumber=" + this.remoteExtensionNumber + ", remoteExtensionAvatar=" + this.remoteExtensionAvatar + ", remoteExtensionArchived=" + this.remoteExtensionArchived + ", serverId=" + this.serverId + ", lastMessageNumber=" + this.lastMessageNumber + ", lastMessageStatus=" + this.lastMessageStatus + ", lastMessageMessage=" + this.lastMessageMessage + ", lastMessageSentTimestamp=" + this.lastMessageSentTimestamp + ", lastMessageDeliveryTimestamp=" + this.lastMessageDeliveryTimestamp + ", type=" + this.type + ")";
    }
}
