/*
 * Manages call audio on Android through one shared controller. It sets communication mode and
 * audio focus for a call, switches between the speakerphone and Bluetooth SCO, plays ringtones and
 * in-call tones, and reports SCO and speakerphone changes to registered listeners. Broadcast
 * receivers feed state in: ACL connect and disconnect broadcasts become delayed EventBus events,
 * and SCO audio state broadcasts update scoConnected and notify listeners. The SCO state and ACL
 * receivers that stop() removes are registered again on the next getInstance call. The Bluetooth
 * headset proxy arrives asynchronously and must be connected before connected devices can be
 * listed.
 */
package com.zenvavan.glocomgo.sip.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.audio.events.BluetoothConnectedEvent;
import com.zenvavan.glocomgo.audio.events.BluetoothDisconnectedEvent;
import com.zenvavan.glocomgo.audio.ringtone.RingtonePlayer;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class CallAudioController {
    public static final String TAG = "a";
    /**
     * Created lazily by getInstance and not cleared by stop(), so the same controller is reused
     * after a stop.
     */
    private static CallAudioController instance = null;

    private Context context;
    private AudioManager audioManager;
    private SharedPreferences preferences;
    private RingtonePlayer ringtonePlayer;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Holds the last choice passed to setBluetoothOn and starts true; the SCO broadcasts do not
     * update it, so it can differ from scoConnected.
     */
    private boolean bluetoothOn = true;
    /**
     * Keyed by the hash code of the Context that registered the listener, so each context holds at
     * most one listener and adding again replaces it.
     */
    private ConcurrentHashMap<Integer, CallAudioListener> listeners;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set and cleared by profileListener; while it is null, getConnectedBluetoothDevices returns
     * an empty list.
     */
    private BluetoothHeadset headset;
    private BluetoothProfile.ServiceListener profileListener;

    /**
     * True from SCO_AUDIO_STATE_CONNECTED until the next DISCONNECTED or error broadcast, and sent
     * to listeners together with the speakerphone state.
     */
    private boolean scoConnected;
    /**
     * Set by stop() once the ACL receiver is unregistered, so getInstance registers it again; it
     * starts false because the constructor registers that receiver directly.
     */
    private boolean connectivityReceiverPending;

    /**
     * Starts true so the first registerBluetoothStateReceiver call registers; getAndSet makes
     * repeated calls register once, and the flag goes back to true after a failed registration or
     * in stop() so a later call can try again.
     */
    private AtomicBoolean stateReceiverPending = new AtomicBoolean(true);
    private BroadcastReceiver bluetoothStateReceiver;
    private BroadcastReceiver voiceCommandReceiver;


    /**
     * Turns ACL link changes into EventBus events after a delay: 5000 ms for a connect and 1000 ms
     * for a disconnect. Each Handler is bound to the receiving thread, which is the main thread
     * for a receiver registered without a handler.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Logger.info(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new BluetoothConnectedEvent());
                    }
                }, 5000);

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Logger.info(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new BluetoothDisconnectedEvent());
                    }
                }, 1000);
            }
        }
    };

    /**
     * Order matters: the focus objects used by setAudioInCall and unsetAudioInCall are built
     * first, then the SCO state receiver and headset proxy are set up, and then the voice command
     * and ACL receivers are registered. The constructor is protected, so callers obtain the
     * controller through getInstance.
     */
    protected CallAudioController(Context context) {
        Logger.info(TAG, "created");
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        this.ringtonePlayer = new RingtonePlayer(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.listeners = new ConcurrentHashMap<>();
        // Only one of focusRequest and focusListener is set, and setAudioInCall and
        // unsetAudioInCall repeat this SDK test so they always use the one that is not null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                    new AudioManager.OnAudioFocusChangeListener() {
                                        // Both focus listeners ignore focus changes, so losing
                                        // focus does not change routing.
                                        @Override
                                        public void onAudioFocusChange(int i) {}
                                    })
                            .build();

        } else {
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int i) {

                }
            };
        }

        // A failure here leaves bluetoothAdapter null, which skips the SCO check and the headset
        // proxy below; the receivers are still registered.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch (Exception e){
            Logger.warn(TAG, "Cant get default bluetooth adapter: " + e);
        }
        registerBluetoothStateReceiver();
        if (bluetoothAdapter != null) {
            // If a headset is already connected when the controller is created, SCO routing is
            // turned on at once instead of waiting for a broadcast.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                audioManager.setBluetoothScoOn(true);
            }
            profileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                    if (i == BluetoothProfile.HEADSET) {
                        headset = (BluetoothHeadset) bluetoothProfile;
                        Logger.info(TAG, "onServiceConnected");
                    }
                }

                @Override
                public void onServiceDisconnected(int i) {
                    if (i == BluetoothProfile.HEADSET) {
                        headset = null;
                        Logger.info(TAG, "onServiceDisconnected");
                    }

                }
            };
            // The proxy is delivered asynchronously, so headset stays null until
            // onServiceConnected runs.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        }

        // Only logs the extras of voice command broadcasts. stop() unregisters it, and getInstance
        // does not register it again.
        voiceCommandReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "onReceive " + intent.getExtras());
            }
        };
        IntentFilter voicecommand = new IntentFilter(Intent.ACTION_VOICE_COMMAND);
        voicecommand.setPriority(1001);
        context.registerReceiver(voiceCommandReceiver, voicecommand);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered on the constructor's context; stop() unregisters it from that context, and
        // getInstance registers it again there.
        context.registerReceiver(connectivityReceiver, filter1);
    }

    /**
     * Creates the controller with the first caller's context; the context passed on later calls is
     * not used. Each call also retries the SCO state receiver and re-registers the ACL receiver
     * after a stop(). Right after construction both checks do nothing unless the constructor's
     * registration failed.
     */
    public static CallAudioController getInstance(Context context) {
        if (instance == null) {
            instance = new CallAudioController(context);
        }
        instance.registerBluetoothStateReceiver();
        if (instance.connectivityReceiverPending) {
            instance.connectivityReceiverPending = false;
            IntentFilter aclFilter = new IntentFilter();
            aclFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            aclFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            instance.context.registerReceiver(instance.connectivityReceiver, aclFilter);
        }
        return instance;
    }

    public interface CallAudioListener {
        void onAudioStateChanged(boolean scoConnected, boolean speakerPhoneOn);
    }

    /**
     * Sends the current SCO and speakerphone state to every listener. The map can change during
     * the loop, so a key removed between keySet and get yields null and is skipped.
     */
    private void notifyListeners() {
        for (Integer callId : listeners.keySet()) {
            CallAudioListener listener = listeners.get(callId);
            if (listener != null) {
                listener.onAudioStateChanged(scoConnected, isSpeakerphoneOn());
            }
        }
    }

    /**
     * Returns an empty list until the headset proxy connects; after that it returns the proxy's
     * connected devices, logging each device's class on the way.
     */
    public List<BluetoothDevice> getConnectedBluetoothDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        if (headset == null) {
            return devices;
        }
        devices = headset.getConnectedDevices();
        for (BluetoothDevice device : devices) {
            Logger.debug(TAG, "BT device getDeviceClass class: " + device.getBluetoothClass().getDeviceClass());
            Logger.debug(TAG, "BT device getMajorDeviceClass class: " + device.getBluetoothClass().getMajorDeviceClass());
        }
        return devices;
    }

    public boolean isMicrophoneMuted() {
        return audioManager.isMicrophoneMute();
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Each call starts a new thread, so the caller returns at once; InCallTonePlayer maps the id
     * to a tone.
     */
    public void playInCallTone(int toneId) {
        Logger.info(TAG, "playInCallTone tone=" + toneId);
        new InCallTonePlayer(toneId).start();
    }


    /**
     * Calls the new listener at once with the current state, so it does not wait for the next SCO
     * change; that first call runs on the caller's thread.
     */
    public void addListener(Context context, CallAudioListener listener) {
        listeners.put(context.hashCode(), listener);
        listener.onAudioStateChanged(scoConnected, isSpeakerphoneOn());
    }


    public void stopBluetoothSco() {
        audioManager.stopBluetoothSco();
    }

    /**
     * Unmutes the microphone, switches to communication mode and requests transient focus. SCO and
     * the speakerphone are left as they are and are set through setBluetoothOn and
     * setSpeakerphoneOn; unsetAudioInCall reverses these steps.
     */
    public void setAudioInCall() {
        Logger.info(TAG, "setAudioInCall");
        Logger.info(TAG, "isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall());
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Turning on only starts the SCO connection, and scoConnected and SCO routing follow when the
     * state receiver sees SCO_AUDIO_STATE_CONNECTED. Turning off disables SCO routing and stops
     * SCO at once. In both cases the speakerphone is turned off first.
     */
    public void setBluetoothOn(boolean on) {
        Logger.info(TAG, "setBluetoothOn on: " + on);
        Logger.debug(TAG, "isBluetoothScoOn: " + audioManager.isBluetoothScoOn());
        Logger.debug(TAG, "deviceConnected: " + scoConnected);
        if (on) {
            bluetoothOn = true;
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
        } else {
            bluetoothOn = false;
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
            stopBluetoothSco();
        }
    }

    public void setMicrophoneMute(boolean on) {
        Logger.info(TAG, "setMicrophoneMute on=" + on);
        audioManager.setMicrophoneMute(on);
    }

    public void setSpeakerphoneOn(boolean on) {
        Logger.info(TAG, "setSpeakerphoneOn on=" + on);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Registers the SCO state receiver on the application object. If the call throws
     * ReceiverCallNotAllowedException, the pending flag is restored so the next getInstance call
     * retries.
     */
    public void registerBluetoothStateReceiver() {
        if (stateReceiverPending.getAndSet(false)) {
            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.info(TAG, "bluetoothStateReceiver onReceive");
                    Logger.debug(TAG, "action=" + intent.getAction());

                    // On CONNECTED the receiver sets communication mode and SCO routing before
                    // notifying, so listeners see scoConnected true with audio already routed.
                    // DISCONNECTED and error are handled the same way: scoConnected goes false and
                    // SCO is stopped.
                    if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                        Logger.info(TAG, "bluetoothStateReceiver ACTION_SCO_AUDIO_STATE_UPDATED");
                        // A missing extra gives -1, which equals AudioManager.ERROR, so such a
                        // broadcast is handled like an error.
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                            Logger.info(TAG, "bluetoothStateReceiver SCO_AUDIO_STATE_CONNECTED");
                            Logger.info(TAG, "setting Bluetooth SCO on...");
                            scoConnected = true;
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audioManager.setBluetoothScoOn(true);
                            notifyListeners();
                        }
                        if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                            scoConnected = false;
                            stopBluetoothSco();
                            notifyListeners();
                        }

                        if (state == AudioManager.ERROR) {
                            scoConnected = false;
                            stopBluetoothSco();
                            notifyListeners();
                        }

                    }
                }
            };
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(AudioManager.EXTRA_SCO_AUDIO_STATE);
            filter.addAction(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE);
            try {
                App.getInstance().registerReceiver(bluetoothStateReceiver, filter);
                Logger.info(TAG, "Registered bluetooth state receiver");
            } catch (ReceiverCallNotAllowedException e) {
                stateReceiverPending.set(true);
                Logger.error(TAG, "Failed to register bluetooth state receiver " + e);
            }
        }
    }

    /**
     * Repeat calls while ringing only log. Before playing, it pauses pwService playback, which
     * stopRing resumes. The ringtone comes from the ringtoneUri preference and falls back to the
     * system default ringtone URI, and the player is told whether SCO and A2DP are currently on.
     */
    public void startRing(String contact) {
        Logger.info(TAG, "startRing contact=" + contact);
        if (!ringtonePlayer.isPlaying()) {
            if(App.getInstance().pwService != null)App.getInstance().pwService.pausePlayback();
            // Start ringtone
            String defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
            String ringtoneUri = preferences.getString("ringtoneUri", defaultRingtone);
            Uri uri = Uri.parse(ringtoneUri);
            Logger.debug(TAG, "ringtone uri: " + uri);
            ringtonePlayer.play(RingtoneManager.getRingtone(context, uri), audioManager.isBluetoothScoOn(), audioManager.isBluetoothA2dpOn());
        } else {
            Logger.info(TAG, "Already ringing ....");
        }
    }

    /**
     * Maps a tone id to a ToneGenerator tone, length and volume, then plays it on the voice call
     * stream. Ids 4 and 6 keep the defaults of TONE_PROP_ACK, 1000 ms and volume 80; id 5, for
     * example, gives TONE_PROP_PROMPT for 2000 ms at volume 50. An id outside 1 to 6 throws
     * IllegalArgumentException on this thread, and nothing plays.
     */
    private class InCallTonePlayer extends Thread {

        private int toneId;

        InCallTonePlayer(int tone) {
            toneId = tone;
        }

        public void run() {
            Logger.info(TAG, "InCallTonePlayer.run(toneId = " + toneId + ")...");
            int toneType = ToneGenerator.TONE_PROP_ACK;
            int volume = 80;
            int toneLengthMillis = 1000;

            switch (toneId) {
                case 1:
                    toneType = ToneGenerator.TONE_SUP_CALL_WAITING;
                    toneLengthMillis = 5000;
                    break;

                case 2:
                    toneType = ToneGenerator.TONE_SUP_BUSY;
                    toneLengthMillis = 4000;
                    break;

                case 3:
                    toneType = ToneGenerator.TONE_SUP_CONGESTION;
                    toneLengthMillis = 4000;
                    break;

                case 4:
                case 6:
                    break;

                case 5:
                    toneType = ToneGenerator.TONE_PROP_PROMPT;
                    toneLengthMillis = 2000;
                    volume = 50;
                    break;

                default:
                    throw new IllegalArgumentException("Bad toneId: " + toneId);
            }

            // Each run uses its own ToneHelper, so that helper's busy check does not block tones
            // started by other calls.
            ToneHelper helper = new ToneHelper(AudioManager.STREAM_VOICE_CALL, volume);
            helper.playTone(toneType, toneLengthMillis);
        }
    }

    /**
     * Removes the receivers in separate try blocks so a failure in one does not stop the others.
     * It also stops SCO and sets the flags that make getInstance register the SCO state and ACL
     * receivers again.
     */
    public void stop() {
        Logger.info(TAG, "stop");
        try {
            App.getInstance().unregisterReceiver(bluetoothStateReceiver);
            Logger.info(TAG, "Unregister bluetoothStateReceiver");
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to unregister bluetoothStateReceiver: " + e);
        }
        try {
            Logger.info(TAG, "Unregister bluetoothConnectivityReceiverr");
            // Set regardless of whether unregistering the state receiver above succeeded, so
            // getInstance can still register it again.
            stateReceiverPending.set(true);
            stopBluetoothSco();
            context.unregisterReceiver(connectivityReceiver);
            // Reached only when unregisterReceiver succeeded, so getInstance re-registers only a
            // receiver that was actually removed.
            connectivityReceiverPending = true;

        } catch (Exception e) {
            Logger.warn(TAG, "Failed to unregister bluetoothConnectivityReceiver: " + e);
        }
        try {
            Logger.info(TAG, "Unregister voiceCommandReceiver");
            context.unregisterReceiver(voiceCommandReceiver);

        } catch (Exception e) {
            Logger.warn(TAG, "Failed to unregister voiceCommandReceiver: " + e);
        }
    }

    /**
     * Resumes pwService playback only when a ringtone was actually playing, which matches the
     * pause in startRing.
     */
    public void stopRing() {
        Logger.info(TAG, "stopRing");
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            if(App.getInstance().pwService != null)App.getInstance().pwService.resumePlayback();
        }
    }

    /**
     * Delegates to stopRing; the focus taken by setAudioInCall is abandoned in unsetAudioInCall.
     */
    public void stopRingAndUnfocus() {
        Logger.info(TAG, "stopRingAndUnfocus");
        stopRing();
    }

    /**
     * Removes by the same hash code key that addListener uses, so it must be called with the
     * Context that added the listener.
     */
    public void removeListener(Context context) {
        listeners.remove(context.hashCode());
    }

    /**
     * Unmutes the microphone, turns the speakerphone off, returns to MODE_NORMAL, stops SCO and
     * abandons focus through the same SDK branch that created it.
     */
    public void unsetAudioInCall() {
        Logger.info(TAG, "unsetAudioInCall");
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        stopBluetoothSco();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }


    /**
     * Returns the last choice passed to setBluetoothOn, not whether SCO is connected.
     */
    public boolean isBluetoothOn() {
        return bluetoothOn;
    }

}
