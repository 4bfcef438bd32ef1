package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.utils.Logger;

/**
 * Ties one chat message to its send command. Its response, successful or not, is handed to
 * PwResponseTask on the disk I/O executor.
 */
class PwResponseCallback implements PwCommand.PwCommandCallback<PwResponse> {
    final ChatMessage message;

    PwResponseCallback(PwService pwService, ChatMessage chatMessage) {
        this.message = chatMessage;
    }

    @Override
    public void onCompleted(PwResponse response) {
        if (response != null) {
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new PwResponseTask(this, response));
        }
    }

    @Override
    public void onError(Throwable error) {
        // Errors are only logged. The message is neither marked sent nor reported failed here.
        Logger.d(PwService.TAG,"pwSendChatMessage: Response was not successful");

    }
}
