/*
 * Sends each routed PW JSON message to every registered PwListener and keeps 30-second timeouts
 * per request id on an Android Handler. A timeout is a what=1 message whose obj is the callback
 * id; it is cancelled with that same id or removed all together by cancelAllTimeouts, and when it
 * fires every listener gets onTimeout with the id.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;
import android.os.Message;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class PwEventDispatcher {
    private static final String TAG = "y";

    /**
     * Iteration walks a snapshot, so listeners can be added or removed while a notify loop is
     * running without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<PwListener> listeners;
    private TimeoutHandler timeoutHandler;

    public PwEventDispatcher() {
        listeners = new CopyOnWriteArrayList<>();
        timeoutHandler = new TimeoutHandler();
    }

    public void cancelAllTimeouts() {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(1);
        }
    }

    public void notifyListeners(JsonObject json) {
        Logger.debug(TAG, "notifyListeners " + listeners.size());
        for (PwListener listener : listeners) {
            listener.onMessage(json);
        }
    }

    public void notifyTimeout(Object callbackId) {
        for (PwListener listener : listeners) {
            listener.onTimeout(callbackId);
        }
    }

    /**
     * Handler matches obj by reference when removing, so cancelTimeout must receive the same
     * String instance passed here.
     */
    public void scheduleTimeout(String callbackId) {
        Message message = timeoutHandler.obtainMessage(1, callbackId);
        timeoutHandler.sendMessageDelayed(message, 30000L);
    }

    public void registerListener(PwListener listener) {
        Logger.debug(TAG, "registerListener");
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void cancelTimeout(String callbacId) {
        // A null id is skipped because removeMessages with a null object would drop every pending
        // timeout, not just one.
        if (timeoutHandler != null && callbacId != null && !callbacId.isEmpty()) {
            timeoutHandler.removeMessages(1, callbacId);
        }
    }

    public void unregisterListener(PwListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }


    private class TimeoutHandler
            extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Ignores any message that is not a timeout or carries no id.
            if (msg != null
                    && msg.obj != null
                    && msg.what == 1) {
                Logger.warn(TAG, "TIMEOUT for " + msg.obj);
                notifyTimeout(msg.obj);
            }
        }
    }
}
