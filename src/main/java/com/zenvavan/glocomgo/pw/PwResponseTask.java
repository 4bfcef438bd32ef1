/*
 * Applies the outcome of a sent chat message: success marks the stored message sent with the
 * response's message timestamp, and failure is reported to ChatSyncManager.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;

class PwResponseTask implements Runnable {
    final PwResponseCallback callback;
    final PwResponse response;

    PwResponseTask(PwResponseCallback callback, PwResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        if (response.isSuccessful()) {
            App.getInstance().roomDb.getMessageDao().updateSent(callback.message.uid, response.getMsgTimestamp(), false);
        } else {
            ChatSyncManager.getInstance().onFailedMessage(callback.message);
        }
    }
}
