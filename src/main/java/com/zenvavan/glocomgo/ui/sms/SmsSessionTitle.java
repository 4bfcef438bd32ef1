/*
 * Holds a contact and a conversation that callers set, and derives a title from them. When the
 * conversation has a fallback name, the contact's name is shown; otherwise a non-empty photo URI
 * is shown; otherwise the conversation's number is shown.
 */
package com.zenvavan.glocomgo.ui.sms;

import android.text.TextUtils;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.SmsConversation;

public final class SmsSessionTitle {

    private Extension contact;
    private SmsConversation conversation;

    public final String getDisplayName() {
        String displayName;
        // If a fallback name is present but no contact is set, the result is null; every branch
        // also yields null when no conversation is set.
        if ((conversation != null ? conversation.getFallbackName() : null) != null) {
            Extension extension = contact;
            displayName = extension != null ? extension.getName() : null;
        } else if (!TextUtils.isEmpty(conversation != null ? conversation.getPhotoUri() : null)) {
            SmsConversation smsConversation = conversation;
            displayName = smsConversation != null ? smsConversation.getPhotoUri() : null;
        } else {
            SmsConversation smsConversation = conversation;
            displayName = smsConversation != null ? smsConversation.getNumber() : null;
        }
        return displayName;

    }

    public final Extension getContact() {
        return contact;
    }

    public final SmsConversation getConversation() {
        return conversation;
    }

    public final void setContact(Extension extension) {
        contact = extension;
    }

    public final void setConversation(SmsConversation smsConversation) {
        conversation = smsConversation;
    }
}
