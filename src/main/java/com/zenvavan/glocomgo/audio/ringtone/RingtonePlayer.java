package com.zenvavan.glocomgo.audio.ringtone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.os.Build;

/**
 * Plays the incoming-call ringtone in a loop until stopped. With a Bluetooth headset connected the
 * ring goes to the call stream, so that it sounds in the headset.
 */
public class RingtonePlayer {
    private Ringtone ringtone;

    public RingtonePlayer(Context context) {
    }

    public boolean isPlaying() {
        return ringtone != null && ringtone.isPlaying();
    }

    public void play(Ringtone ringtone, boolean bluetoothScoOn, boolean bluetoothA2dpOn) {
        stop();
        this.ringtone = ringtone;
        if (ringtone == null) {
            return;
        }
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(bluetoothScoOn || bluetoothA2dpOn
                        ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
    }

    public void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
