/*
 * Event carrying a network type: ConnectivityManager's TYPE_WIFI or TYPE_MOBILE, -1 after
 * setDisconnected, or -2 when built with the no-arg constructor and never set.
 */
package com.zenvavan.glocomgo.service;

import android.net.ConnectivityManager;

public class ConnectivityChanged {

    /**
     * Public and mutable, so any holder can change it after construction.
     */
    public int networkType = -2;

    public ConnectivityChanged() {
    }

    public ConnectivityChanged(int networkType) {
        this.networkType = networkType;
    }

    public void setWifi() {
        networkType = ConnectivityManager.TYPE_WIFI;
    }

    public void setDisconnected() {
        networkType = -1;
    }

    public void setMobile() {
        networkType = ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public String toString() {
        return "ConnectivityChanged{" +
                "networkType=" + networkType +
                '}';
    }
}
