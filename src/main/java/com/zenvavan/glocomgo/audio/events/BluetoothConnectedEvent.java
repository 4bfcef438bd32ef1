package com.zenvavan.glocomgo.audio.events;

/**
 * Posted by CallAudioController when a Bluetooth headset's audio link is connected.
 */
public class BluetoothConnectedEvent {
}
