/*
 * Loads the sender's avatar for an incoming chat message, then builds the chat notification.
 * loadChatAvatar in NotificationHelper runs it on the network executor. run looks up the sender's
 * extension in the Room database and asks Glide for a square bitmap. ChatAvatarTarget then passes
 * the bitmap, or null, to showChatNotification.
 */
package com.zenvavan.glocomgo.service;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;

class ChatAvatarLoader implements Runnable {

    final NotificationHelper helper;
    final ChatMessage message;
    final Chat chat;
    final boolean isRefresh;

    ChatAvatarLoader(NotificationHelper helper, ChatMessage message, Chat chat, boolean refresh){
        this.helper = helper;
        this.message = message;
        this.chat = chat;
        this.isRefresh = refresh;
    }

    @Override
    public void run() {
        App.getInstance();
        // The lookup is by message.fromUser. loadChatAvatar returns early when that is null, so it
        // is set here.
        Extension extension = App.roomDb.getExtensionDao().findByUserId(message.fromUser);
        // Without an extension or its name there is no title for the notification, so this message
        // gets no notification at all.
        if(extension == null || extension.getName() == null) return;
        // This is 64 dp in pixels: density 3.0 gives 192 px. The same value sizes both the request
        // and the target.
        int iconSize = Math.round(helper.context.getResources().getDisplayMetrics().density * 64);
        GlideUtils
                .with(helper.context)
                .asBitmap()
                .load(AppUtils.getAvatarUrl(extension.getAvatar()))
                .override(iconSize, iconSize)
                .into(new ChatAvatarTarget(this,
                        extension, iconSize));
    }
}
