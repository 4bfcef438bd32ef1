/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived checks three
 * preferences in order (app quit, debug display, handling enabled), decrypts the payload's data
 * with its key and the profile's private key, and dispatches on the decoded what field. A call
 * either shows a missed-call notice when SIP over mobile data is off, or wakes the device and
 * starts PwService. An im goes to ChatSyncManager while the PW connection is down, and onNewToken
 * saves the token and posts a TokenUpdated event.
 */
package com.zenvavan.glocomgo.fcm;

import android.content.Context;
import android.os.PowerManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.utils.KeyGenerator2;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private void storeToken(String token) {
        // The old token is read before being overwritten so the event carries both values; with
        // nothing stored, the default is passed as the previous one.
        String previousToken = App.getInstance().preferences.getString("token", "");
        App.getInstance().preferences.edit().putString("token", token).apply();

        // Notify all components about the new token
        EventBus.getDefault().post(new PwEvents.TokenUpdated(previousToken, token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Checked first, so a quit app neither shows the debug notification nor decrypts anything.
        if (App.getInstance().preferences.getBoolean("appQuit", false)) {
            Logger.info(TAG, "Received notification while app is quit, no-op...");
            return;
        }

        if (App.getInstance().preferences.getBoolean("PUSH_NOTIFICATIONS_DEBUG", false)) {
            // Shows the raw data map before decryption, and does so even when handling is disabled
            // by the next check.
            NotificationHelper.getInstance(this).showPushNotificationDebug(remoteMessage.getData().toString());
        }

        if (!App.getInstance().preferences.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)) {
            Logger.info(TAG, "Got push notification but handling is disabled in settings");
            return;
        }

        // Any exception from decryption, JSON parsing or a missing what or from field lands in the
        // catch below, which prints it and skips dispatch.
        try {
            // Decrypt push notification and prepare for processing
            String decryptedJson = KeyGenerator2.decrypt(
                    remoteMessage.getData().get("key"),
                    remoteMessage.getData().get("data"),
                    App.getInstance().profile.getPrivateKey());

            JsonObject decodedJson = App.getInstance().gson.fromJson(decryptedJson, JsonObject.class);
            Logger.debug(TAG, "decodedJson=" + decodedJson);

            // What is event that happened
            String what = decodedJson.get("what").getAsString();
            String from = decodedJson.get("from").getAsString();

            // Handle call notification
            if (what.equals("call")) {

                if (!App.getInstance().preferences.getBoolean("sipOverMobile", true)
                        && App.getInstance().isOnMobileData()) {
                    Logger.info(TAG, "got call notification but mobile is connected and SIP is disabled on mobile");
                    // Angle brackets are swapped for parentheses before display, so Name <100>
                    // shows as Name (100).
                    from = from.replace("<", "(").replace(">", ")");
                    NotificationHelper.getInstance(this).showMissedCallWhenSipDisabled(from);
                    // This return also skips the notification-body logging at the end.
                    return;
                }

                // Hold a wake lock for 60 seconds while the service starts
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The wake lock times out by itself after 60 seconds, so no release call is needed
                // here.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "com.example.app:fcmwakelock");
                wakeLock.acquire(60L * 1000);

                // Start PwService to process the push
                PwService.moveToStartedState(this);
                App.getInstance().scheduleServiceStop();

            }

            // Process chat notification
            if (what.equals("im") && from != null && !App.getInstance().serviceOne.isPwConnected()) {
                // Reached only for im pushes with a from value while serviceOne reports no PW
                // connection.
                ChatSyncManager.getInstance().handleChatNotification(decodedJson);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.debug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when a new token is generated or an existing token changes.
     * The token is saved to shared prefs and a TokenUpdated event is posted.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger.debug(TAG, "Refreshed token");
        storeToken(token);
    }
}
