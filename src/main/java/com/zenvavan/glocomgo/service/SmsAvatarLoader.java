/*
 * Loads the avatar for an SMS conversation, then shows the incoming SMS notification.
 * loadSmsThreadAvatar runs it on the network executor. run reads the conversation's latest row
 * from Room to pick an image URL, then asks Glide for a 64 dp square bitmap. SmsAvatarTarget calls
 * showSmsNotification with that bitmap or with null.
 */
package com.zenvavan.glocomgo.service;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.SmsConversation;
import com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;

class SmsAvatarLoader implements Runnable {

    final NotificationHelper helper;
    final SmsConversation conversation;
    final SmsMessage message;

    SmsAvatarLoader(NotificationHelper helper, SmsConversation conversation, SmsMessage message){
        this.helper = helper;
        this.conversation = conversation;
        this.message = message;
    }

    @Override
    public void run() {
        // The row is looked up by number and may be null; the URL then stays empty.
        SmsConversationWithLastMessage conversationWithLastMessage =
                App.roomDb.getSmsDao().getLastMessage(conversation.number);
        // 64 dp in pixels, so density 2.0 gives 128 px; the same value is the override and the
        // target's size.
        int iconSize = Math.round(helper.context.getResources().getDisplayMetrics().density * 64);

        String url = "";
        if(conversationWithLastMessage != null) {
            // A conversation linked to an extension uses that extension's avatar through
            // getAvatarUrl. Otherwise a non-empty stored avatar is used as is.
            if(conversationWithLastMessage.getExtensionUserId() != null) {
                url = AppUtils.getAvatarUrl(conversationWithLastMessage.getRemoteExtensionAvatar());
            } else if(!TextUtils.isEmpty(conversationWithLastMessage.getAvatar())) {
                url = conversationWithLastMessage.getAvatar();
            }
        }

        // Success and failure both end in showSmsNotification, so a URL that cannot be loaded only
        // costs the large icon.
        GlideUtils
                .with(helper.context)
                .asBitmap()
                .load(url)
                .override(iconSize, iconSize)
                .into(new SmsAvatarTarget(this, iconSize));
    }
}
