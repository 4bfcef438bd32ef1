/*
 * Keeps the state of two connections, pw and sip, each with connected and connecting flags and an
 * error code and message; pw also has a ready flag. Every mutator calls setChanged before
 * notifyObservers, because java.util.Observable sends nothing unless the changed mark is set.
 * Observers run synchronously on the calling thread.
 */
package com.zenvavan.glocomgo.service;

import java.util.Observable;

/**
 * Simple class that collects connection status and shared it by the observed.
 */
public class ConnectionStatus extends Observable {

    private boolean pwConnected;
    private boolean pwConnecting;
    private boolean pwReady;
    private int pwErrorCode;
    private String pwErrorMessage;

    private boolean sipConnected;
    private boolean sipConnecting;
    private int sipErrorCode;
    private String sipErrorMessage;

    public boolean isPwConnected() {
        return pwConnected;
    }

    public boolean isPwConnecting() {
        return pwConnecting;
    }

    public boolean isPwReady() {
        return pwReady;
    }

    public int getPwErrorCode() {
        return pwErrorCode;
    }

    public String getPwErrorMessage() {
        return pwErrorMessage;
    }

    public boolean isSipConnected() {
        return sipConnected;
    }

    public boolean isSipConnecting() {
        return sipConnecting;
    }

    public String getSipErrorMessage() {
        return sipErrorMessage;
    }

    /**
     * Lets callers announce a change after updating state elsewhere; without setChanged,
     * notifyObservers would do nothing.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public void setPwConnected() {
        setPwStatus(true, -1, "");
    }

    /**
     * Puts pw back into the connecting state with no error; -1 and "" are the same no-error values
     * that setPwConnected passes.
     */
    public void reset() {
        pwConnecting = true;
        pwConnected = false;
        pwReady = false;
        pwErrorCode = -1;
        pwErrorMessage = "";

        setChanged();
        notifyObservers();
    }

    /**
     * Only this method sets pwReady, and both reset and setPwStatus clear it, so ready has to be
     * marked again after any status update.
     */
    public void markPwReady() {
        pwReady = true;
        notifyChanged();
    }

    /**
     * The first argument becomes pwConnected directly, so true marks pw connected whatever
     * errorCode is; either way connecting ends and ready is cleared.
     */
    public void setPwStatus(boolean disabledOrError, int errorCode, String message) {
        pwConnecting = false;
        pwConnected = disabledOrError;
        pwReady = false;
        this.pwErrorCode = errorCode;
        this.pwErrorMessage = message;

        setChanged();
        notifyObservers();
    }

    public void setSipConnected() {
        setSipStatus(true, -1, "");
    }

    /**
     * Mirrors setPwStatus for sip, with no ready flag to clear.
     */
    public void setSipStatus(boolean disabledOrError, int errorCode, String message) {
        sipConnecting = false;
        sipConnected = disabledOrError;
        sipErrorCode = errorCode;
        sipErrorMessage = message;

        setChanged();
        notifyObservers();
    }

    @Override
    public String toString() {
        return "ConnectionStatus{" +
                "pwConnected=" + pwConnected +
                ", pwConnecting=" + pwConnecting +
                ", pwErrorCode=" + pwErrorCode +
                ", pwErrorMessage='" + pwErrorMessage + '\'' +
                ", sipConnected=" + sipConnected +
                ", sipConnecting=" + sipConnecting +
                ", sipErrorCode=" + sipErrorCode +
                ", sipErrorMessage='" + sipErrorMessage + '\'' +
                "} " + super.toString();
    }
}
