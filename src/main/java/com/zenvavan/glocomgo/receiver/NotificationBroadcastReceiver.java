/*
 * Reacts to actions fired from chat and SMS notifications: four clear actions pass a chat id or
 * SMS number to NotificationHelper, and the reply action sends the text typed into the
 * notification. A reply is handled off the main thread. replyToChat calls sendScheduledMessage,
 * which stores the message in Room, passes it to the chat DAO as the last message, shows a toast,
 * posts a SendMessage command on EventBus and asks the app to schedule a service stop. Only after
 * that does replyToChat clear that chat's notifications.
 */
package com.zenvavan.glocomgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private void sendScheduledMessage(
            String replyText,
            long chatId,
            String remote,
            String lastMessage
    ) {
        // create db chat message
        ChatMessage chatMessage = new ChatMessage(
                UUID.randomUUID().toString().toLowerCase(),
                chatId,
                remote,
                replyText,
                true,
                "scheduled",
                AppUtils.currentTimeNanos(),
                App.getInstance().profile.getUserId(),
                "text",
                null);
        // The reply must sort after the message the notification showed: if that stored message's
        // timestamp is later than now, the reply takes that timestamp plus one, e.g. stored 1000
        // and now 900 gives 1001.
        if (lastMessage != null) {
            ChatMessage dbChatMessage = App.roomDb.getMessageDao().findById(lastMessage);
            if (dbChatMessage != null) {
                if (dbChatMessage.sentTimestamp > chatMessage.sentTimestamp) {
                    chatMessage.sentTimestamp = dbChatMessage.sentTimestamp + 1;
                }
            }
        }
        App.roomDb.getMessageDao().insert(chatMessage);
        App.roomDb.getChatDao().saveMessageIfNewer(chatMessage.toLastMessage(), chatId, remote);
        // This method runs on the network executor, but a toast needs a looper thread, so the
        // toast is posted to the main thread.
        App.getInstance().getAppExecutors().getMainThreadExecutor().execute(() -> {
            Toast.makeText(App.getInstance(), R.string.sending, Toast.LENGTH_SHORT).show();
        });

        // send message cmd
        PwEvents.SendMessage sendMessageCmd = chatMessage.toSendMessage();
        // The send command is built from the message just stored and posted on the default
        // EventBus for its subscribers to act on.
        EventBus.getDefault().post(sendMessageCmd);
        App.getInstance().scheduleServiceStop();
    }

    private void replyToChat(
            String body,
            long chatId,
            String remote,
            String lastMessage
    ) {
        this.sendScheduledMessage(body, chatId, remote, lastMessage);
        NotificationHelper instance = NotificationHelper.getInstance(App.getInstance());
        // The chat's notifications are cleared only after the message has been stored and its send
        // command posted, keyed by the remote id and chat id.
        instance.clearChatNotifications(remote, chatId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NotificationHelper instance;
        if( action.equals("notification_clear")) {
            // Missing ids arrive as -1 and are passed to NotificationHelper unchanged.
            long chatId =  intent.getLongExtra("chat_id", -1);
            instance = NotificationHelper.getInstance(App.getInstance());
            instance.clearChatMessages(chatId);
        } else if(action.equals("sms_notification_clear")) {
            int smsNumber =  intent.getIntExtra("sms_number", -1);
            instance = NotificationHelper.getInstance(App.getInstance());
            instance.clearSmsMessages(smsNumber);
        } else if(action.equals("notification_clear_failed")) {
            long chatId =  intent.getLongExtra("chat_id", -1);
            instance = NotificationHelper.getInstance(App.getInstance());
            instance.clearChatFailedCount(chatId);
        } else if(action.equals("sms_notification_clear_failed")) {
            int smsNumber =  intent.getIntExtra("sms_number", -1);
            instance = NotificationHelper.getInstance(App.getInstance());
            instance.clearSmsFailedCount(smsNumber);
        } else if( action.equals("notification_reply_chat_message")) {
            // There are no RemoteInput results when the intent did not come from an inline reply,
            // and then nothing is done.
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null) {
                String replyText = remoteInput.getString("KEY_REPLY_CHAT_NOTIFICATION");

                final long chatId =  intent.getLongExtra("chat_id", -1);
                final String remote =  intent.getStringExtra("chat_session_id");
                final String lastMessage =  intent.getStringExtra("chat_last_message_id");
                // With the network up but no service running, PwService is moved to its started
                // state before the reply is queued.
                if (App.getInstance().isNetworkAvailable() && App.getInstance().pwService == null) {
                    PwService.moveToStartedState(context);
                }
                // Database writes and the send run on the network I/O executor, because a
                // receiver's onReceive runs on the main thread.
                App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(() -> replyToChat(replyText, chatId, remote, lastMessage));
            }
        }
    }
}
