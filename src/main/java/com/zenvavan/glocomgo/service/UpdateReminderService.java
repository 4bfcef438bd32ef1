/*
 * Short-lived started service that shows the update-available notification for the saved version
 * when the stored reminder preference allows it, then stops itself.
 */
package com.zenvavan.glocomgo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.utils.Logger;

public class UpdateReminderService extends Service {

    public static final String TAG = UpdateReminderService.class.getSimpleName();

    public static Intent createIntent(Context context) {
        return new Intent(context, UpdateReminderService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a reminder is shown unless the preference was explicitly stored as
        // false.
        boolean reminderSet = preferences.getBoolean("UPDATE_REMINDER_SET", true);

        Logger.log(TAG, "reminderSet=" + reminderSet);
        if (reminderSet) {
            NotificationHelper.getInstance(this).showUpdateAvailableNotification(preferences.getString("UPDATE_VERSION", ""));
        }

        // stopSelf with startId stops the service only if no newer start request has arrived, and
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
