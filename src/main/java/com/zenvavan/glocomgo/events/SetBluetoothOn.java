/*
 * Event carrying a requested Bluetooth on or off state in a public, mutable field.
 */
package com.zenvavan.glocomgo.events;

public class SetBluetoothOn {
    public boolean bluetoothOn;

    public SetBluetoothOn(boolean bluetoothOn) {
        this.bluetoothOn = bluetoothOn;
    }

    @Override
    public String toString() {
        return "SetBtOn{" +
                "bluetoothOn=" + bluetoothOn +
                '}';
    }
}
