/*
 * Builds, updates and cancels the app's notifications: chat and SMS messages, failed sends, calls,
 * missed calls, voicemail, feedback uploads, app updates and the running service. One shared
 * instance holds per-conversation buffers of recent chat and SMS messages, plus counts of failed
 * sends. These feed the inbox-style notifications and are emptied by the clear methods. Avatar
 * loads go through Runnables on the app's network executor and through Glide targets that call
 * back into the show methods. Notifications are addressed by fixed ids, some paired with a
 * session-id or phone-number tag, and the cancel methods reuse the same pairs.
 */
package com.zenvavan.glocomgo.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.Limits;
import com.zenvavan.glocomgo.events.call.MissedCallEvent;
import com.zenvavan.glocomgo.models.CallerDisplay;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.receiver.CallNotificationActionBroadcastReceiver;
import com.zenvavan.glocomgo.receiver.NotificationBroadcastReceiver;
import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.SmsConversation;
import com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.ui.UpdateActivity;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.sms.SmsActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.bumptech.glide.request.target.BaseTarget;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pjsip.call.CallInfo;

public class NotificationHelper {

    private static final String TAG = "h";

    private final NotificationManager notificationManager;
    /**
     * This is the context from the first getInstance call. The avatar loaders and targets in this
     * package read it to size icons and to start Glide.
     */
    final Context context;

    private static NotificationHelper instance;
    /**
     * Static, so the cleanup in the constructor runs at most once per process. Channels themselves
     * are created by initNotificationChannels.
     */
    private static boolean channelsCreated;

    /**
     * Reused across showVoicemailNotification calls; it stays null until the first non-empty
     * voicemail list arrives.
     */
    NotificationCompat.Builder voicemailBuilder;
    /**
     * Ids of posted call notifications, so cancelCallNotifications can reach them all. The
     * copy-on-write list can be iterated while another thread adds or removes an id.
     */
    private List<Integer> activeCallIds = new CopyOnWriteArrayList<>();
    /**
     * Ids of posted missed-call notifications, each taken from the clock when it was posted.
     */
    private List<Integer> missedCallIds = new ArrayList<>();
    /**
     * Recent messages per chat id, used for the inbox lines of showChatNotification. That method
     * caps each list, and clearChatMessages empties it.
     */
    private HashMap<Long, CopyOnWriteArrayList<ChatMessage>> chatMessages = new HashMap<>();
    /**
     * Failed-send count per chat id. It chooses between singular and plural text, and
     * clearChatFailedCount removes it.
     */
    private HashMap<Long, Integer> failedChatCounts = new HashMap<>();
    /**
     * Recent SMS per conversation record id, used for the inbox lines of showSmsNotification.
     */
    private HashMap<Integer, CopyOnWriteArrayList<SmsMessage>> smsMessages = new HashMap<>();
    /**
     * Failed SMS count per conversation id, read and raised by showSmsFailedNotification.
     */
    private HashMap<Integer, Integer> failedSmsCounts = new HashMap<>();

    private NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first construction in a process cancels the voicemail notification (id 5) and
        // notification id 2.
        if (!channelsCreated) {
            clearLegacyNotifications();
            cancelPreviousCallNotification();
            channelsCreated = true;
        }
    }

    /**
     * Creates the shared instance lazily. The context from the first call is kept, and contexts
     * passed on later calls are ignored.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    private int getNotificationIcon() {
        // The small icon depends on Limits.maxRetries: 4 and 6 each select their own drawable, and
        // any other value selects the default app icon.
        int notificationIcon = Limits.maxRetries == 4 ? R.drawable.ic_callswitch_notif :
                Limits.maxRetries == 6 ? R.drawable.ic_ringfree_notification : R.drawable.ic_app;

        return notificationIcon;
    }

    private String getCallerLabel(CallInfo callInfo) {
        String depName = "";
        CallerDisplay callerDisplayLabel = new CallerDisplay(callInfo);

        // The label shows the name with the number in brackets only when the name is non-empty and
        // differs from the number. For example, name "Front Desk" with number "200" gives "Front
        // Desk (200)"; an empty name, or a name equal to the number, gives just "200".
        if (!TextUtils.isEmpty(callerDisplayLabel.getDisplayName())
                && !Objects.equals(callerDisplayLabel.getDisplayName(),
                callerDisplayLabel.getNumber()))
            depName = callerDisplayLabel.getDisplayName() + " (" +
                    callerDisplayLabel.getNumber() + ")";
        else {
            depName = callerDisplayLabel.getNumber();
        }

        return depName;
    }

    private PendingIntent chatContentIntent(long chatId) {
        // The request code is the clock truncated to int, so calls made in different milliseconds
        // get separate PendingIntents. FLAG_CANCEL_CURRENT then only replaces one with the same
        // code.
        int id = (int) System.currentTimeMillis();
        Intent intent = ChatActivity.newIntent(context, chatId);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent chatClearIntent(long chatId) {
        int id = (int) System.currentTimeMillis();
        // This is the delete intent. When the chat notification is swiped away,
        // NotificationBroadcastReceiver gets the chat id with the clear action.
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_clear");
        intent.putExtra("chat_id", chatId);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent chatClearFailedIntent(long chatId) {
        int id = (int) System.currentTimeMillis();
        // Same as chatClearIntent, but with the action for the failed-send notice (id 7), so
        // dismissing the notice can reset the failure count separately.
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_clear_failed");
        intent.putExtra("chat_id", chatId);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent smsClearFailedIntent(int smsNumber) {
        int id = (int) System.currentTimeMillis();
        // Delete intent for the failed-SMS notice, carrying the conversation id that keys
        // failedSmsCounts.
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("sms_notification_clear_failed");
        intent.putExtra("sms_number", smsNumber);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns the body as stored. For group chats, showChatNotification has already put the
     * sender's name in front of it.
     */
    private String messageText(ChatMessage message, boolean addFromName){
        if(addFromName && message.fromUser!=null) {
            App.getInstance();
            App.roomDb.getExtensionDao().findByUserId(message.fromUser);
            return message.body;
        }
        return message.body;
    }

    private PendingIntent chatReplyIntent(Chat chat) {
        int id = (int) System.currentTimeMillis();
        // Carries the chat id, session id and last message id to the receiver. The text typed into
        // the RemoteInput arrives with this broadcast. FLAG_UPDATE_CURRENT overwrites the extras
        // of a matching PendingIntent.
        Intent intent = new Intent(App.getInstance().getApplicationContext(),
                NotificationBroadcastReceiver.class);
        intent.setAction("notification_reply_chat_message");
        intent.putExtra("chat_id", chat.id);
        intent.putExtra("chat_session_id", chat.sessionId);
        intent.putExtra("chat_last_message_id", chat.lastMsgId);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent smsContentIntent(String number) {
        int id = (int) System.currentTimeMillis();
        // Opens the SMS screen for this number; the same clock-based request code keeps each
        // PendingIntent separate.
        Intent intent = SmsActivity.SmsLauncher.createIntent(context, number);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent smsClearIntent(int smsNumber) {
        int id = (int) System.currentTimeMillis();
        // Delete intent for the SMS message notification, carrying the record id that keys
        // smsMessages.
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("sms_notification_clear");
        intent.putExtra("sms_number", smsNumber);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void loadSmsAvatarAndNotify(SmsMessage message) {
        // A message without a number gets no notice, because both the conversation lookup and the
        // notification tag need it.
        if (message.getNumber() == null) {
            return;
        }
        // This runs on the disk executor, reached from loadSmsNotification, for the database read.
        // The Glide load then moves to the network executor.
        SmsConversationWithLastMessage conversation =
                App.roomDb.getSmsDao().getLastMessage(message.getNumber());
        App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(
                () -> loadSmsFailedAvatar(conversation, message));
    }

    private void loadSmsFailedAvatar(final SmsConversationWithLastMessage conversation, final SmsMessage message) {
        // 64 dp in pixels, for example 128 px at density 2.0. It serves as both the override and
        // the size the target reports.
        final int iconSize = Math.round(context.getResources().getDisplayMetrics().density * 64);

        String url;
        // URL choice: a conversation linked to an extension uses that extension's avatar through
        // getAvatarUrl; otherwise a non-empty stored avatar is used as is; otherwise, or with no
        // conversation, the string stays empty.
        if (conversation != null) {
            if (conversation.getExtensionUserId() != null) {
                url = AppUtils.getAvatarUrl(conversation.getRemoteExtensionAvatar());
            } else if (!TextUtils.isEmpty(conversation.getAvatar())) {
                url = conversation.getAvatar();
            } else {
                url = "";
            }
        } else {
            url = "";
        }

        // The chosen string goes through AppUtils.getAvatarUrl again before loading. Success and
        // failure both end in showSmsFailedNotification, so the notice does not depend on the
        // image.
        GlideUtils
                .with(context)
                .asBitmap()
                .load(AppUtils.getAvatarUrl(url))
                .override(iconSize, iconSize)
                .into(new BaseTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // showSmsFailedNotification returns early for a null conversation, so no
                        // notice appears in that case even after this callback.
                        showSmsFailedNotification(message, conversation, null);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                    }

                    @Override
                    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback target) {
                        // There is no view to measure, so the icon size is reported at once and
                        // the request can start.
                        target.onSizeReady(iconSize, iconSize);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource,
                                  com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                        showSmsFailedNotification(message, conversation, resource);
                    }

                    // This is a no-op because getSize never keeps the callback.
                    @Override
                    public void removeCallback(com.bumptech.glide.request.target.SizeReadyCallback target) {
                    }
                });
    }

    /**
     * Builds the inbox-style notification for one chat from its buffered messages. With refresh
     * false, the message is added unless its uid is already buffered. With refresh true, the
     * notification is only redrawn from the buffer, as removeChatMessage does. It is posted with
     * the session id as tag and id 6, so each chat has one notification that later calls replace.
     */
    final void showChatNotification(Chat chat, ChatMessage message, Extension extension, Bitmap avatar, Boolean refresh){

        if(App.getInstance().profile.isDisableChat()) {
            return;
        }

        if(chat.isMuted){
            return;
        }

        boolean isGroup = false;
        // The first message for a chat creates and registers that chat's buffer.
        CopyOnWriteArrayList<ChatMessage> messages = chatMessages.get(chat.id);
        if(messages == null) {
            messages = new CopyOnWriteArrayList<>();
            chatMessages.put(chat.id, messages);
        } else {
            for(ChatMessage message1 : messages) {
                // On a normal call, a uid already in the buffer ends the call, so a repeat never
                // posts twice. On refresh the message came from the buffer itself, so the check is
                // skipped. Buffered uids must be non-null.
                if(!refresh && message1.uid.equals(message.uid)) {
                    return;
                }
            }
            // Keeps at most six messages. A buffer that holds six drops its oldest before the new
            // one is appended, which brings it back to six.
            if(messages.size() > 5) {
                messages.remove(0);
            }
        }
        if(!refresh) {
            messages.add(message);
        }

        // A file message carries a JSON upload response in its body. The body is replaced by an
        // attachment label, or by the generic file string when the response has no type; malformed
        // JSON leaves it unchanged. The buffered message is the same object, so its inbox line
        // shows the label too.
        if("file".equals(message.type) && message.body!=null) {
            try {
                FileUploadResponse response = App.getInstance().gson.fromJson(message.body, FileUploadResponse.class);
                if(response!=null) {
                    String fileTypeString =
                            context.getString(R.string.file_message);
                    message.body = response.getType() != null ?
                            ChatWithRelations.getAttachmentLabel(response.getType()) : fileTypeString;
                }
            } catch(JsonSyntaxException e) { }
        }

        String typeMessage = context.getString(R.string.type_message);
        // The reply action uses a RemoteInput so the user can answer from the notification; the
        // typed text travels with the broadcast from chatReplyIntent.
        RemoteInput.Builder replyCH = new RemoteInput.Builder("KEY_REPLY_CHAT_NOTIFICATION");
        replyCH.setLabel(typeMessage);
        RemoteInput remoteInput = replyCH.build();

        String replyString = context.getString(R.string.reply);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(0, replyString, chatReplyIntent(chat));
        actionBuilder.addRemoteInput(remoteInput);
        actionBuilder.setAllowGeneratedReplies(true);
        NotificationCompat.Action action = actionBuilder.build();
        // A group message gets the sender's name in front of its body once, when it is first
        // added. Refresh skips this because the buffered object already has the prefix. chat.type
        // must be non-null here.
        if(chat.type.equals("group_chat") && !refresh){
            message.body = extension.getName() + ": " + message.body;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context,"com.telcoswitch.callswitchcommunicator6CH_CHAT_NOTIFS");
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentTitle(extension.getName());
        builder.setContentText(message.body);
        // Priority 1 is PRIORITY_HIGH, and defaults -1 is DEFAULT_ALL (sound, vibration and
        // lights) on Android versions without channels.
        builder.setPriority(1);
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        // The subtext count is the larger of the chat's unread count and the buffer size. For
        // example, unread 9 with 4 buffered shows 9, and unread 0 with 3 buffered shows 3.
        builder.setSubText(String.valueOf(chat.unread > messages.size() ? chat.unread : messages.size()));
        // setWhen takes milliseconds, so sentTimestamp is divided by 1,000,000; for example,
        // 4,000,000,000 becomes 4,000.
        builder.setWhen(message.sentTimestamp/1000000);
        builder.setContentIntent(chatContentIntent(chat.id));
        builder.setDeleteIntent(chatClearIntent(chat.id));
        builder.addAction(action);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        inbox.setBigContentTitle(extension.getName());
        inbox.setSummaryText(App.getInstance().getString(R.string.new_chat_messages));
        // A group chat is titled with its group name and uses the stored group icon file, or the
        // bundled group icon when the file cannot be decoded. A one-to-one chat uses the loaded
        // avatar, which may be null.
        if(chat.type.equals("group_chat")) {
            builder.setContentTitle(chat.groupName);
            Bitmap bitmap = BitmapFactory.decodeFile(
                    GroupChatIconUtils.INSTANCE.getIconUri(context, chat.sessionId).getPath());
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            } else {
                Bitmap groupNotifBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_groupchat_notification_icon);
                builder.setLargeIcon(groupNotifBitmap);
            }
            inbox.setBigContentTitle(chat.groupName);
            isGroup = true;
        } else {
            builder.setLargeIcon(avatar);
        }
        // Lines follow buffer order, oldest first, up to the six kept.
        for(ChatMessage msg : messages) {
            inbox.addLine(messageText(msg, isGroup));
        }

        inbox.setBuilder(builder);
        notificationManager.notify(chat.sessionId, 6, builder.build());
    }

    /**
     * Inbox-style notification for an SMS conversation. It is buffered under the conversation's
     * record id and posted with the phone number as tag and id 8.
     */
    public void showSmsNotification(SmsConversation conversation, SmsMessage message, Bitmap avatar){

        // Nothing is shown while SMS permissions are off in the profile; the other SMS methods
        // check the same flag.
        if(!App.getInstance().profile.isSmsPermissionsEnabled()) {
            return;
        }

        CopyOnWriteArrayList<SmsMessage> messages = smsMessages.get(conversation.getRecordId());
        if(messages == null) {
            messages = new CopyOnWriteArrayList<>();
            smsMessages.put(conversation.getRecordId(), messages);
        } else {
            for(SmsMessage message1 : messages) {
                // Duplicates are matched by server id. Objects.equals also treats two null server
                // ids as the same message.
                if(Objects.equals(message1.getServerId(), message.getServerId())) {
                    return;
                }
            }
            // Same cap as the chat buffer: at most six messages, with the oldest dropped first.
            if(messages.size() > 5) {
                messages.remove(0);
            }
        }
        messages.add(message);
        // The DAO must return a row for this number, because its display name goes into the title.
        SmsConversationWithLastMessage conversationWithLastMessage =
                App.roomDb.getSmsDao().getLastMessage(conversation.number);

        String contentTitle = context.getString(R.string.sms_notification_title, conversationWithLastMessage.getDisplayName());
        // The subtext count is the larger of conversation.getDirection() and the buffer size; for
        // example, 2 and 5 give 5.
        int number = conversation.getDirection() > messages.size() ? conversation.getDirection() : messages.size();
        String contentText = message.getDisplayMessage();

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context,"com.telcoswitch.callswitchcommunicator6CH_SMS_NOTIFS");
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setPriority(1);
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        builder.setSubText(String.valueOf(number));
        // SMS timestamps are passed unchanged, unlike chat timestamps, which are divided first.
        builder.setWhen(message.getSentTimestamp());
        builder.setContentIntent(smsContentIntent(conversation.number));
        builder.setDeleteIntent(smsClearIntent(conversation.getRecordId()));

        if(avatar != null) {
            builder.setLargeIcon(avatar);
        }
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        inbox.setBigContentTitle(contentTitle);
        inbox.setSummaryText(App.getInstance().getString(R.string.new_chat_messages));

        for(SmsMessage msg : messages) {
            inbox.addLine(msg.getDisplayMessage());
        }

        inbox.setBuilder(builder);
        notificationManager.notify(conversation.number, 8, builder.build());
    }

    /**
     * Creates or updates a channel; it needs API 26. Channels of high importance or above get the
     * default notification sound, and the others get none. Once a channel exists, Android keeps
     * its sound and importance, so changes made here reach only new channel ids.
     */
    @TargetApi(26)
    private void createChannel(String channelId, String channelName, String description, int importance) {

        new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);

        Uri ring = importance >= NotificationManager.IMPORTANCE_HIGH ?
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setSound(ring, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Like createChannel but always silent; it is used for the incoming-call channel.
     */
    private void createChannelQuiet(String channelId, String channelName, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Registers the app's channels. The two channels with IMPORTANCE_NONE, for the call summary
     * and the running service, are blocked, so Android does not show their notifications in the
     * shade.
     */
    @TargetApi(26)
    private void createNotificationChannels() {
        createChannel("com.telcoswitch.callswitchcommunicator6_CH_VOICEMAIL_NOTIFS", context.getString(R.string.voice_messages), context.getString(R.string.new_voice_messages_notifications), NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.telcoswitch.callswitchcommunicator6CH_MISSED_CALLS_NOTIFS", context.getString(R.string.missed_call), context.getString(R.string.missed_calls_notifications), NotificationManager.IMPORTANCE_HIGH);
        createChannelQuiet("com.telcoswitch.callswitchcommunicator6_CH_INCOMING_CALLS_NOTIFS_NEW", context.getString(R.string.incoming_calls), context.getString(R.string.incoming_calls), NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.telcoswitch.callswitchcommunicator6CH_CHAT_NOTIFS", context.getString(R.string.chat), context.getString(R.string.chat_notifications), NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.telcoswitch.callswitchcommunicator6CH_SMS_NOTIFS", context.getString(R.string.sms), context.getString(R.string.sms_notifications), NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.telcoswitch.callswitchcommunicator6_CH_CALLS_NOTIFS_NEW", context.getString(R.string.calls_string), context.getString(R.string.active_calls_notifications), NotificationManager.IMPORTANCE_LOW);
        createChannel("com.telcoswitch.callswitchcommunicator6_CH_CALLS_SUM_NOTIFS", context.getString(R.string.globalcalls), context.getString(R.string.global_calls_notifications), NotificationManager.IMPORTANCE_NONE);
        createChannel("com.telcoswitch.callswitchcommunicator6CH_SERVICE_RUNNING", context.getString(R.string.bgservice), context.getString(R.string.bgservice_notifications), NotificationManager.IMPORTANCE_NONE);
        createChannel("com.telcoswitch.callswitchcommunicator6_CH_OTHER_NOTIFS", context.getString(R.string.other), context.getString(R.string.other_notifications), NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.telcoswitch.callswitchcommunicator6CH_UPLOAD_FEEDBACK", context.getString(R.string.upload_feedback), context.getString(R.string.upload_feedback_notification), NotificationManager.IMPORTANCE_DEFAULT);

        // Remove channels superseded by the *_NEW ones.
        notificationManager.deleteNotificationChannel("com.telcoswitch.callswitchcommunicator6_CH_CALLS_NOTIFS");
        notificationManager.deleteNotificationChannel("com.telcoswitch.callswitchcommunicator6_CH_INCOMING_CALLS_NOTIFS");
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT means each call replaces the earlier update
     * PendingIntent, and the fixed id 9999 replaces the earlier notice.
     */
    public void showUpdateAvailableNotification(String newVersion)
    {
        Intent updateIntent = new Intent(context, UpdateActivity.class);

        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder updateNotification = new NotificationCompat.Builder(
                context, "com.telcoswitch.callswitchcommunicator6_CH_OTHER_NOTIFS");

        updateNotification.setTicker(context.getString(R.string.update_available_ticker));
        updateNotification.setContentTitle(context.getString(R.string.update_available_title));
        updateNotification.setContentText(context.getString(R.string.update_available_text_, newVersion));
        updateNotification.setDefaults(-1);
        updateNotification.setContentIntent(pendingIntent);
        updateNotification.setSmallIcon(R.drawable.ic_notif);
        updateNotification.setAutoCancel(true);

        notificationManager.notify(9999, updateNotification.build());
    }

    /**
     * Removes one message from a chat's buffer by uid; if several share the uid, the last one
     * found goes. An emptied buffer clears the chat's notifications. Otherwise the notification is
     * rebuilt through loadChatAvatar with refresh true, from the newest remaining message.
     */
    public void removeChatMessage(Chat chat, String messageUid) {
        CopyOnWriteArrayList<ChatMessage> messages = chatMessages.get(chat.id);
        if(messages != null) {
            int idx = -1;
            int i = 0;
            for(ChatMessage message: messages) {
                if(message.uid.equals(messageUid)) {
                    idx = i;
                }
                i++;
            }
            if(idx >= 0) {
                messages.remove(idx);
            }
            if(messages.isEmpty()) {
                clearChatNotifications(chat.sessionId, chat.id);
            } else {
                chatMessages.put(chat.id, messages);
                loadChatAvatar(chat, messages.get(messages.size() - 1), true);
            }
        }
    }

    /**
     * Posts or updates the notification for one call. Its id is the hash of the call's remote
     * info, so repeated calls for the same call replace it, and the id is tracked in
     * activeCallIds.
     */
    public void showCallNotification(CallInfo callInfo)
    {
        Logger.i(TAG, "showCallNotif");
        CharSequence title = context.getText(R.string.ongoing_call);
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context, "com.telcoswitch.callswitchcommunicator6_CH_CALLS_NOTIFS_NEW");
        builder.setPriority(1);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setSmallIcon(R.drawable.ic_phone_in_talk_black_24dp);
        builder.setTicker(title);
        builder.setWhen(when);
        builder.setContentInfo(context.getString(R.string.app_name));
        builder.setOngoing(true);

        Intent intent;
        final int id = callInfo.getRemoteInfo().hashCode();
        // True when the call id appears in the call list's conference lookup. Combined with the
        // early state, it makes the call be shown like an incoming one.
        boolean isEarly = App.getInstance().callList.getConferenceLookup().get(callInfo.getCallId()) != null;

        // Incoming calls, and early calls found in that lookup, get answer and decline actions,
        // the silent incoming channel and, below, a full-screen intent. Every other call opens the
        // ongoing-call screen.
        if (callInfo.isIncoming() || (callInfo.isEarly() && isEarly))
        {
            intent = IncomingCallActivity.createIntent(context, callInfo.getId());

            final Intent answerIntent = new Intent(App.getInstance().getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
            answerIntent.setAction("com.zenvavan.glocomgo.ACTION_ANSWER");
            answerIntent.putExtra("CALL_ID", callInfo.getId());
            answerIntent.putExtra("NID", id);
            // Answer and decline use the notification id as request code, and they differ in
            // action, so they remain separate PendingIntents, one pair for each call.
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                    context, id, answerIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            final Intent declineIntent = new Intent(App.getInstance().getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
            declineIntent.setAction("com.zenvavan.glocomgo.ACTION_DECLINE");
            declineIntent.putExtra("CALL_ID", callInfo.getId());
            declineIntent.putExtra("NID", id);
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                    context, id, declineIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.ic_transparent, context.getString(R.string.answer), answerPendingIntent);
            builder.addAction(R.drawable.ic_transparent, context.getString(R.string.decline), declinePendingIntent);
            builder.setChannelId("com.telcoswitch.callswitchcommunicator6_CH_INCOMING_CALLS_NOTIFS_NEW");
        }
        else
        {
            Logger.w(TAG, "PJSIP CALL STATE: " + callInfo.getInvState());
            intent = OngoingCallActivity.createIntent(context, callInfo.getId());
        }

        intent.putExtra("notificationID", id);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(title);
        builder.setContentText(getCallerLabel(callInfo));
        builder.setContentIntent(contentIntent);

        if (callInfo.isIncoming() || (callInfo.isEarly() && isEarly)) {
            // The full-screen intent may launch the incoming-call screen directly instead of only
            // showing a heads-up notification.
            builder.setFullScreenIntent(contentIntent, true);
        }

        Notification notification = builder.build();

        // FLAG_NO_CLEAR, together with setOngoing, keeps "clear all" from removing the call
        // notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(id, notification);

        // Each id is kept once, so cancelCallNotifications cancels it once.
        if (!activeCallIds.contains(id)) {
            activeCallIds.add(id);
        }
    }

    /**
     * Posts a failed-send notice for a chat, with the session id as tag and id 7, next to that
     * chat's message notification (id 6). The per-chat count picks the text: the first failure
     * uses the one-message string, and any later failure before clearing uses the
     * multiple-messages string.
     */
    public void showChatFailedNotification(ChatMessage chatMessage, String displayName, Bitmap groupAvatar) {
        if(App.getInstance().profile.isDisableChat()) {
            return;
        }

        Integer failedChatCount = failedChatCounts.get(chatMessage.chatId);
        if(failedChatCount == null) failedChatCount = 0;

        // Both branches store the count plus one: an absent count becomes 1, 1 becomes 2, 2
        // becomes 3.
        if(failedChatCount == 0) {
            failedChatCount = 1;
            failedChatCounts.put(chatMessage.chatId, failedChatCount);
        } else {
            failedChatCounts.put(chatMessage.chatId, ++failedChatCount);
        }

        String contentText = failedChatCount==1 ? App.getInstance().getString(R.string.chat_failed_to_send_one_notif, displayName) :
                App.getInstance().getString(R.string.chat_failed_to_send_multiple_notif, displayName);

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context,"com.telcoswitch.callswitchcommunicator6CH_CHAT_NOTIFS");
        builder.setSmallIcon(R.drawable.ic_message_black_24dp);
        builder.setContentTitle(App.getInstance().getString(R.string.app_name));
        builder.setContentText(contentText);
        builder.setPriority(1);
        builder.setDefaults(-1);
        builder.setAutoCancel(true);
        builder.setNumber(2);
        // Same conversion as in showChatNotification: sentTimestamp divided by 1,000,000 gives
        // milliseconds.
        builder.setWhen(chatMessage.sentTimestamp / 1000000);
        builder.setContentIntent(chatContentIntent(chatMessage.chatId));
        builder.setDeleteIntent(chatClearFailedIntent(chatMessage.chatId));
        if(groupAvatar!=null) {
            builder.setLargeIcon(groupAvatar);
        }

        notificationManager.notify(chatMessage.sessionId, 7, builder.build());
    }

    /**
     * SMS counterpart of showChatFailedNotification. It is keyed by the conversation id and posted
     * with the number as tag and id 9. A null conversation shows nothing.
     */
    public void showSmsFailedNotification(SmsMessage message, SmsConversationWithLastMessage conversation, Bitmap avatar) {
        if(!App.getInstance().profile.isSmsPermissionsEnabled()) {
            return;
        }
        if(conversation == null) {
            return;
        }

        Integer failedSmsCount = failedSmsCounts.get(conversation.getId());
        if(failedSmsCount == null) failedSmsCount = 0;

        // The count starts from 0, so the first failure stores 1 and selects the singular text.
        failedSmsCounts.put(conversation.getId(), ++failedSmsCount);

        String contentText = failedSmsCount==1 ? App.getInstance().getString(R.string.sms_failed_to_send_one_notif, conversation.getDisplayName()) :
                App.getInstance().getString(R.string.sms_failed_to_send_multiple_notif, conversation.getDisplayName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context,"com.telcoswitch.callswitchcommunicator6CH_SMS_NOTIFS");
        builder.setSmallIcon(R.drawable.ic_message_black_24dp);
        builder.setContentTitle(App.getInstance().getString(R.string.app_name));
        builder.setContentText(contentText);
        builder.setPriority(1);
        builder.setDefaults(-1);
        builder.setAutoCancel(true);
        builder.setNumber(2);
        builder.setWhen(message.getSentTimestamp());
        builder.setContentIntent(smsContentIntent(conversation.getNumber()));
        builder.setDeleteIntent(smsClearFailedIntent(conversation.getId()));
        if(avatar!=null) {
            builder.setLargeIcon(avatar);
        }

        notificationManager.notify(conversation.getNumber(), 9, builder.build());
    }

    /**
     * Tag "FEEDBACK_TAG" with id 10, so each new status text replaces the previous one.
     */
    public void showFeedbackNotification(String text) {
        int id = (int) System.currentTimeMillis();
        Intent intent = SettingsActivity.createFeedbackIntent(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context, "com.telcoswitch.callswitchcommunicator6CH_UPLOAD_FEEDBACK");
        builder.setContentTitle(context.getString(R.string.feedback_upload));
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_app);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        Logger.i(TAG, "Show feedback notification");

        notificationManager.notify("FEEDBACK_TAG", 10, builder.build());
    }

    /**
     * Simple single-text chat notification. It uses the same session tag and id 6 as
     * showChatNotification, so it replaces that chat's inbox notification. isImportant gets it
     * past a muted chat, but disabled chat still blocks it.
     */
    public void showChatMessageNotification(Chat chat, String text, long sentTimestamp, boolean isImportant) {

        if(App.getInstance().profile.isDisableChat()) {
            return;
        }

        if(chat.isMuted && !isImportant) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context,"com.telcoswitch.callswitchcommunicator6CH_CHAT_NOTIFS");
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentTitle(chat.getDisplayName());
        builder.setContentText(text);
        builder.setPriority(1);
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        builder.setWhen(sentTimestamp / 1000000);
        builder.setContentIntent(chatContentIntent(chat.id));
        builder.setDeleteIntent(chatClearIntent(chat.id));

        notificationManager.notify(chat.sessionId, 6, builder.build());
    }

    /**
     * Summary notification for a group chat, with the unread count as subtext, under the same tag
     * and id 6.
     */
    public void showGroupChatNotification(Chat chat) {

        if(App.getInstance().profile.isDisableChat()) {
            return;
        }

        if(chat.isMuted) {
            return;
        }

        // decodeFile returns null when the stored icon is missing or unreadable, and the bundled
        // icon is used then.
        Bitmap bitmap = BitmapFactory.decodeFile(
                GroupChatIconUtils.INSTANCE.getIconUri(context, chat.sessionId).getPath());

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context,"com.telcoswitch.callswitchcommunicator6CH_CHAT_NOTIFS");
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentTitle(chat.groupName);
        builder.setContentText(context.getString(R.string.new_group_chat_messages, chat.groupName));
        builder.setPriority(1);
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        builder.setSubText(String.valueOf(chat.unread));
        builder.setContentIntent(chatContentIntent(chat.id));
        builder.setDeleteIntent(chatClearIntent(chat.id));
        if(bitmap!=null) {
            builder.setLargeIcon(bitmap);
        } else {
            Bitmap groupNotifBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_groupchat_notification_icon);
            builder.setLargeIcon(groupNotifBitmap);
        }

        notificationManager.notify(chat.sessionId, 6, builder.build());
    }

    /**
     * Missed-call notice for a number given as text, with an extra action that opens the general
     * settings; the text names the caller's number.
     */
    public void showMissedCallWhenSipDisabled(String number) {
        Logger.i(TAG, "showNotificationForCallWhenSipIsDisabled caller=" + number);
        CharSequence title = context.getText(R.string.missed_call_app);
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context, "com.telcoswitch.callswitchcommunicator6CH_MISSED_CALLS_NOTIFS");

        builder.setSmallIcon(android.R.drawable.stat_notify_missed_call);
        builder.setTicker(title);
        builder.setWhen(when);

        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        builder.setContentInfo(context.getString(R.string.app_name));
        builder.setDefaults(-1);
        builder.setColor(context.getResources().getColor(R.color.red));
        Intent clickIntent = MainActivity.createMissedCallsIntent(context);
        Intent settingsIntent = SettingsActivity.createGeneralSettingsIntent(context);

        PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), settingsIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Action openSettingsForMissedCallsWhenSipOfMobileIsTurnedOffBuilder = new NotificationCompat.Action(0, context.getString(R.string.open_settings), settingsPendingIntent);

        builder.addAction(openSettingsForMissedCallsWhenSipOfMobileIsTurnedOffBuilder);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), clickIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String notificationText = context.getString(R.string.call_received_from_when_sip_was_disabled_on_mobile_, number);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(context.getString(R.string.missed_call));
        style.bigText(notificationText);

        builder.setContentTitle(context.getString(R.string.missed_call));
        builder.setContentText(notificationText);
        builder.setStyle(style);
        builder.setContentIntent(pendingIntent);

        // When call history is not synced, the app keeps its own missed-call count: it is raised,
        // saved, and its new value posted on EventBus for the UI. MissedCallEvent is posted either
        // way.
        if (!App.getInstance().profile.isCallHistorySyncEnabled()) {
            Profile userProfile = App.getInstance().profile;
            userProfile.incrementMissedCallCount();
            userProfile.saveToPreferences();

            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new PwEvents.RenderMissedCallCount(
                            App.getInstance().profile.getMissedCallCount()
                    )
            );
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new MissedCallEvent());
        // The id is the clock truncated to int, so each missed call gets its own notification; two
        // posted in the same millisecond would share one.
        int id = (int) System.currentTimeMillis();
        notificationManager.notify(id, builder.build());
        missedCallIds.add(id);
    }

    /**
     * Same as showMissedCallWhenSipDisabled, except the text is the caller label for the given
     * call and there is no settings action.
     */
    public void showMissedCallNotification(final CallInfo callInfo){

        Logger.i(TAG, "showNotificationForMissedCall");
        CharSequence title = context.getText(R.string.missed_call_app);
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context, "com.telcoswitch.callswitchcommunicator6CH_MISSED_CALLS_NOTIFS");
        builder.setSmallIcon(android.R.drawable.stat_notify_missed_call);
        builder.setTicker(title);
        builder.setWhen(when);

        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        builder.setContentInfo(context.getString(R.string.app_name));
        builder.setDefaults(-1);
        builder.setColor(context.getResources().getColor(R.color.red));

        Intent notificationIntent = MainActivity.createMissedCallsIntent(context);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(context.getString(R.string.missed_call));
        builder.setContentText(getCallerLabel(callInfo));
        builder.setContentIntent(contentIntent);

        if (!App.getInstance().profile.isCallHistorySyncEnabled()) {
            Profile userProfile = App.getInstance().profile;
            userProfile.incrementMissedCallCount();
            userProfile.saveToPreferences();

            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new PwEvents.RenderMissedCallCount(
                            App.getInstance().profile.getMissedCallCount()
                    )
            );
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new MissedCallEvent());
        int id = (int) System.currentTimeMillis();
        notificationManager.notify(id, builder.build());
        missedCallIds.add(id);
    }

    public final void clearLegacyNotifications() {
        cancelVoicemailNotification();
    }

    /**
     * Keeps one notification (id 5) that summarizes the current list of new voicemails; an empty
     * list cancels it.
     */
    public void showVoicemailNotification(List<Voicemail> newVoicemailList)
    {
        Logger.i(TAG, "showNotificationForVoicemail newVoicemailList size: " + newVoicemailList.size());
        Logger.d(TAG, "messageVoicemail is null: " + (voicemailBuilder == null));

        if (newVoicemailList.isEmpty())
        {
            if (notificationManager != null)
                notificationManager.cancel(5);

            return;
        }
        // The builder is created once and reused. The text built from the list size is set on
        // every call, so it follows the current size.
        if (voicemailBuilder == null)
        {
            voicemailBuilder = new NotificationCompat.Builder(context,
                    "com.telcoswitch.callswitchcommunicator6_CH_VOICEMAIL_NOTIFS");
            voicemailBuilder.setSmallIcon(android.R.drawable.stat_notify_voicemail);

            // The time is set only when the builder is first created, so it stays the time of the
            // first voicemail notification.
            voicemailBuilder.setWhen(System.currentTimeMillis());
            voicemailBuilder.setDefaults(-1);
            voicemailBuilder.setAutoCancel(true);
            voicemailBuilder.setOnlyAlertOnce(true);
            voicemailBuilder.setContentInfo(context.getString(R.string.app_name));
        }
        // The ticker is the count followed by two strings, so three voicemails start it with "3".
        voicemailBuilder.setTicker(String.valueOf(newVoicemailList.size())+
                context.getResources().getString(R.string.new_voicemail_in)+
                context.getResources().getString(R.string.app_name_menu));

        Intent notificationIntent = MainActivity.createVoicemailIntent(context);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Sender names are joined with comma and space; three names A, B and C give "A, B, C".
        String fromList = "";
        for (int i = 0; i < newVoicemailList.size(); ++i)
        {
            fromList += newVoicemailList.get(i).getFromName();
            if (i < newVoicemailList.size() - 1)
                fromList += ", ";
        }

        voicemailBuilder.setContentTitle(
                context.getString(R.string.notif_new_voicemail_message));
        voicemailBuilder.setContentText(
                context.getString(R.string.from) + " " + fromList);
        voicemailBuilder.setContentIntent(contentIntent);

        notificationManager.notify(5, voicemailBuilder.build());
    }

    public void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * Shows a push data payload in full through BigTextStyle, under the fixed id 1111.
     */
    public void showPushNotificationDebug(final String dataPayload) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context, "com.telcoswitch.callswitchcommunicator6_CH_OTHER_NOTIFS");

        String notificationTitle = context.getString(R.string.debug_push_notification_received);
        String notificationMessage = context.getString(R.string.data_) + dataPayload;

        builder.setTicker(context.getString(R.string.push_notification_received));
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationMessage);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(dataPayload);

        builder.setStyle(style);

        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        notificationManager.notify(1111, builder.build());
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Makes the service a foreground service with id 889. From Android Q the microphone
     * foreground-service type is also declared.
     */
    public void showServiceRunningNotification(Service service) {
        Logger.i(TAG, "showServiceRunningNotif");
        // Same icon choice as getNotificationIcon.
        int icon = Limits.maxRetries == 4 ? R.drawable.ic_callswitch_notif :
                Limits.maxRetries == 6 ? R.drawable.ic_ringfree_notification :
                        R.drawable.ic_app;
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (context, "com.telcoswitch.callswitchcommunicator6CH_SERVICE_RUNNING");

        // Priority -1 is PRIORITY_LOW, keeping this persistent notification low in the shade.
        builder.setPriority(-1);
        builder.setSmallIcon(icon);
        String text = context.getString(R.string.app_is_running, context.getString(R.string.app_name));
        builder.setTicker(text);
        builder.setWhen(when);
        builder.setContentInfo(context.getString(R.string.app_name));
        builder.setContentTitle(context.getString(R.string.app_is_running, context.getString(R.string.app_name)));
        builder.setContentText(context.getString(R.string.app_is_running, context.getString(R.string.app_name)));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(889,
                    builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            service.startForeground(889, builder.build());
        }
    }

    /**
     * Cancels the notification whose id is the string's hashCode and drops that id from
     * activeCallIds. The Integer cast makes remove match by value instead of treating the id as an
     * index.
     */
    public void cancelCallNotification(String callId) {
        notificationManager.cancel(callId.hashCode());
        activeCallIds.remove((Integer) callId.hashCode());
    }

    public void showLoggedOutNotification() {
        // Same id that cancelLoggedOutNotification cancels.
        int NOTIFICATION = 2233;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "com.telcoswitch.callswitchcommunicator6_CH_OTHER_NOTIFS");
        builder.setTicker(context.getString(R.string.app_logged_out));
        builder.setContentTitle(context.getString(R.string.app_has_logged_out));
        builder.setContentText(context.getString(R.string.logged_in_elsewhere));
        builder.setDefaults(-1);
        builder.setSmallIcon(R.drawable.ic_logo_notif_dc);
        builder.setContentInfo(context.getString(R.string.app_name));
        builder.setColor(context.getResources().getColor(R.color.red));
        // Visibility 1 is VISIBILITY_PUBLIC, so the full content shows on the lock screen.
        builder.setVisibility(1);
        notificationManager.notify(NOTIFICATION, builder.build());
    }

    public void cancelCallNotifications()
    {
        // Cancels every tracked call notification; the ids stay in activeCallIds.
        for (int id : activeCallIds)
            notificationManager.cancel(id);
    }

    /**
     * The constructor calls this once per process.
     */
    public final void cancelPreviousCallNotification()
    {
        notificationManager.cancel(2);
    }

    /**
     * Runs on the disk executor. It empties the chat's buffer and failed count, then cancels both
     * its message (6) and failed (7) notifications under the session tag.
     */
    public void clearChatNotifications(final String sessionId, final long chatId) {
        if(App.getInstance().profile.isDisableChat()) {
            return;
        }
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                clearChatMessages(chatId);
                clearChatFailedCount(chatId);
                notificationManager.cancel(sessionId, 6);
                notificationManager.cancel(sessionId, 7);
            }
        });
    }

    public void cancelLoggedOutNotification() {
        notificationManager.cancel(2233);
    }

    /**
     * SMS counterpart: the record id clears the buffer and failed count, and the number tag
     * cancels ids 8 and 9.
     */
    public void clearSmsNotificationsAsync(final String number, final int recordId) {
        if(!App.getInstance().profile.isSmsPermissionsEnabled()) {
            return;
        }

        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
            clearSmsMessages(recordId);
            clearSmsFailedCount(recordId);
            notificationManager.cancel(number, 8);
            notificationManager.cancel(number, 9);
        });
    }

    public final void cancelVoicemailNotification() {
        notificationManager.cancel(5);
    }

    public void cancelMissedCallNotifications() {
        for (int id : missedCallIds)
            notificationManager.cancel(id);
    }

    /**
     * Entry point of the chat failed-send path; ChatMessageNotifier runs on the disk executor
     * because it reads the database.
     */
    public void loadChatMessageNotification(ChatMessage message) {
        if(App.getInstance().profile.isDisableChat()) {
            return;
        }
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(
                new ChatMessageNotifier(this, message));
    }

    /**
     * Entry point of the SMS failed-send path, through loadSmsAvatarAndNotify on the disk
     * executor.
     */
    public void loadSmsNotification(SmsMessage message){
        if(!App.getInstance().profile.isSmsPermissionsEnabled()) {
            return;
        }
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(
                () -> loadSmsAvatarAndNotify(message));
    }

    /**
     * Entry point of the incoming-chat path. It checks disabled chat, muting and a missing sender
     * before ChatAvatarLoader runs on the network executor, since the loader needs fromUser for
     * its lookup. showChatNotification checks disabled and muted again when the avatar arrives.
     */
    public void loadChatAvatar(Chat chat, ChatMessage message, boolean refresh) {
        if(App.getInstance().profile.isDisableChat()) {
            return;
        }
        if(chat.isMuted) {
            return;
        }
        if(message.fromUser == null) {
            return;
        }
        App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(
                new ChatAvatarLoader(this, message, chat, refresh));
    }

    /**
     * Entry point of the incoming-SMS path, through SmsAvatarLoader on the network executor.
     */
    public void loadSmsThreadAvatar(SmsConversation conversation, SmsMessage message){
        if(!App.getInstance().profile.isSmsPermissionsEnabled()) {
            return;
        }
        App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(
                new SmsAvatarLoader(this, conversation, message));
    }


    public void initNotificationChannels() {
        // Channels exist only from Android O; earlier versions just log.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
        else {
            Logger.i(TAG, "Creating notification channels is for Oreo and up");
        }
    }

    public void clearChatMessages(long chatId) {
        if(App.getInstance().profile.isDisableChat()) {
            return;
        }
        CopyOnWriteArrayList<ChatMessage> messages = chatMessages.get(chatId);
        if(messages == null) return;
        // The list is emptied but stays in the map, so the next showChatNotification for this chat
        // reuses it.
        messages.clear();
    }

    public void clearChatFailedCount(long chatId) {
        if(App.getInstance().profile.isDisableChat()) {
            return;
        }
        // The next failure for this chat starts again at 1 and uses the singular text.
        failedChatCounts.remove(chatId);
    }

    public void clearSmsFailedCount(int smsNumber) {
        if(!App.getInstance().profile.isSmsPermissionsEnabled()) {
            return;
        }
        // The next SMS failure for this conversation starts again at 1.
        failedSmsCounts.remove(smsNumber);
    }

    public void clearSmsMessages(int recordId) {
        if(!App.getInstance().profile.isSmsPermissionsEnabled()) {
            return;
        }
        CopyOnWriteArrayList<SmsMessage> messages = smsMessages.get(recordId);
        if(messages == null) return;
        // As with chats, the emptied list stays registered for later messages.
        messages.clear();
    }

}
