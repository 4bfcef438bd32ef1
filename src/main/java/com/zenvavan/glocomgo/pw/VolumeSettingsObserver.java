/*
 * Watches the ring stream volume through a ContentObserver and compares each new level with the
 * stored lastVolume. When the volume drops, it puts the level back if do-not-disturb policy access
 * was granted, then stops ringing and releases audio focus. When the volume rises, the new level
 * becomes the baseline. Drops never move the baseline.
 */
package com.zenvavan.glocomgo.pw;

import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.utils.Logger;

public class VolumeSettingsObserver extends ContentObserver {
    private Context context;
    private int lastVolume;
    private boolean suppressed = false;
    /**
     * Read once in the constructor; below API 23 it stays true because that check does not exist
     * there.
     */
    boolean dndAccessGranted = true;

    public VolumeSettingsObserver(Context c, Handler handler) {
        super(handler);
        context = c;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Baseline for onChange; it only moves up after this.
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            dndAccessGranted = notificationManager.isNotificationPolicyAccessGranted();
        }
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        // With lastVolume 5 and the ring now at 3, delta is 2, a decrease; with the ring at 6,
        // delta is -1 and 6 becomes the new baseline.
        int delta = lastVolume - currentVolume;

        if (delta > 0) {
            Logger.debug("SettingsContentObserver", "onChange: decreased");

            if(dndAccessGranted) {
                try {
                    // Restoring the old level means a volume press that silences an incoming ring
                    // does not leave the ringer lowered afterwards.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, lastVolume, 0);
                } catch(SecurityException e) {}
            }
            // Runs whether or not the restore above happened, so the ring stops on any drop.
            CallAudioController.getInstance(context).stopRingAndUnfocus();
        } else if (delta < 0) {
            Logger.debug("SettingsContentObserver", "onChange: increased");
            lastVolume = currentVolume;
        }
    }
}
