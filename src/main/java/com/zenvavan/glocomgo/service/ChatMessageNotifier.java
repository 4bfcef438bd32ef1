/*
 * Runs on the disk executor from loadChatMessageNotification to report a chat message that failed
 * to send. It resolves the chat by session id. A chat of type "chat" goes on to ChatGroupNotifier
 * for an avatar; any other type gets the notice at once, named after the group and without an
 * image.
 */
package com.zenvavan.glocomgo.service;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ChatMessage;

class ChatMessageNotifier implements Runnable {

    final NotificationHelper helper;
    final ChatMessage message;

    ChatMessageNotifier(NotificationHelper helper, ChatMessage message){
        this.helper = helper;
        this.message = message;
    }

    @Override
    public void run() {
        // Without a session id the chat cannot be found, so nothing is shown. The same happens
        // when no chat row matches.
        if(message.sessionId == null) return;
        App.getInstance();
        Chat chat = App.roomDb.getChatDao().getChatByUid(message.sessionId);
        if(chat == null) return;
        if("chat".equals(chat.type)){
            // The avatar lookup in ChatGroupNotifier keys on chat.remote, so a chat without it
            // gets no notice.
            if(chat.remote == null) return;
            App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(
                    new ChatGroupNotifier(this, chat));
        } else {
            helper.showChatFailedNotification(message, chat.groupName, null);
        }
    }
}
