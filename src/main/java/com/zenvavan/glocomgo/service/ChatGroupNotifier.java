/*
 * Second step of the failed-send path for chats of type "chat". ChatMessageNotifier runs it on the
 * network executor. It finds the remote user's extension, loads that user's avatar with Glide at
 * 64 dp, and lets ChatGroupAvatarTarget post the notice.
 */
package com.zenvavan.glocomgo.service;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;

class ChatGroupNotifier implements Runnable {

    final ChatMessageNotifier notifier;
    final Chat chat;

    ChatGroupNotifier(ChatMessageNotifier notifier, Chat chat){
        this.notifier = notifier;
        this.chat = chat;
    }

    @Override
    public void run() {
        App.getInstance();
        // The avatar belongs to chat.remote, the other party of the chat, not to the message's
        // sender.
        Extension extension = App.roomDb.getExtensionDao().findByUserId(chat.remote);
        // No extension or no name means no notice, since the notice text needs the display name.
        if(extension == null || extension.getName() == null) return;
        int iconSize = Math.round(notifier.helper.context.getResources().getDisplayMetrics().density * 64);
        GlideUtils
                .with(notifier.helper.context)
                .asBitmap()
                .load(AppUtils.getAvatarUrl(extension.getAvatar()))
                .override(iconSize, iconSize)
                .into(new ChatGroupAvatarTarget(this,
                        extension, iconSize));
    }
}
