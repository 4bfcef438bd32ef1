/*
 * Sends one JSON action through a RequestPipe and waits for the matching response on a
 * PwEventDispatcher, where it registers itself as a listener. send registers the command, sends it
 * and, once the send is confirmed, asks the dispatcher for a timeout keyed by the action id.
 * onMessage and onTimeout then race: whichever runs first marks the command completed and
 * unregisters it. Results and errors reach the callback through the Handler, so they run on that
 * handler's thread.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

public class PwCommand<T> implements PwListener {
    protected Object result;
    /**
     * Together with timedOut, this keeps a second outcome from firing: after a timeout onMessage
     * returns at once, and after completion onTimeout does nothing.
     */
    protected boolean completed;
    protected PwCommandCallback callback;
    public static final String LOG_TAG = "s";

    private RequestPipe requestPipe;
    protected PwEventDispatcher responsePipe;
    private PwCommandBody commandBody;
    protected Handler handler;
    protected Class responseType;
    protected boolean timedOut;

    public PwCommand(RequestPipe requestPipe, PwEventDispatcher responsePipe, PwCommandBody commandBody,
                     Class responseType, Handler handler) {
        this.requestPipe = requestPipe;
        this.responsePipe = responsePipe;
        this.commandBody = commandBody;
        this.handler = handler;
        this.responseType = responseType;
    }

    @Override
    public void onMessage(JsonObject message) {
        if (timedOut)
            return;
        if (message.has("type")) {
            if (message.get("type").getAsString().equals("response")) {
                String action = message.get("action").getAsString();
                // A response without "actionid" is compared as "", which matches a body whose id
                // was never set, because PwCommandBody defaults it to "". For example,
                // {"type":"response","action":"chat_action_sync"} completes a chat_action_sync
                // command only while that command's id is "".
                String actionId = "";
                if (message.has("actionid")) {
                    actionId = message.get("actionid").getAsString();
                }
                if (action.equals(commandBody.getActionName()) && actionId.equals(commandBody.getActionId())) {
                    // Cancelling first stops the scheduled timeout from firing onError for a
                    // command that has already succeeded.
                    responsePipe.cancelTimeout(commandBody.getActionId());
                    // The whole message is deserialized into the responseType given to the
                    // constructor, using the app's shared Gson instance.
                    result = App.getInstance().gson.fromJson(message, responseType);
                    completed = true;
                    responsePipe.unregisterListener(this);
                }
            }
        }
        if (completed) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(result);
                    }
                });
            }
        }
    }

    @Override
    public void onTimeout(Object token) {
        if (completed)
            return;
        if (token == null || token instanceof String == false)
            return;
        // Timeouts meant for other commands are ignored: only a String token equal to this
        // command's action id ends it.
        if (commandBody == null || commandBody.getActionId() == null || !commandBody.getActionId().equals((String) token))
            return;
        responsePipe.unregisterListener(this);
        timedOut = true;
        completed = true;
        if (callback != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new Throwable("onPwTimeoutResponse " + (String) token));
                }
            });

    }

    public void send(PwCommandCallback res) {
        // Without a request pipe the call returns quietly, and the callback is never invoked.
        if (requestPipe == null)
            return;
        // The callback is stored before the listener is registered, so a response that arrives
        // during the send finds it.
        this.callback = res;
        try {
            responsePipe.registerListener(this);
            requestPipe.send(commandBody.getAction().toString(), new RequestPipe.RequestCallback() {

                @Override
                public void onSent() {
                    Logger.d(LOG_TAG, "PwRequestPipe.PwRequestListener onDone");

                    // A timeout is scheduled only after the send is confirmed, and only when the
                    // id is non-empty, a handler exists and the action is not chat_action_sync.
                    // Otherwise the command waits for a response with no time limit.
                    if (commandBody.getActionId() != null && !commandBody.getActionId().isEmpty()) {
                        if (handler != null) {
                            if (!commandBody.getActionName().equals("chat_action_sync")) {
                                if (responsePipe != null) {
                                    responsePipe.scheduleTimeout(commandBody.getActionId());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onSendError(Throwable th) {
                    responsePipe.unregisterListener(PwCommand.this);
                    if (callback != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(th);
                            }
                        });
                }
            });

        } catch (Exception e) {
            // The send threw synchronously. The listener is removed on the handler after the error
            // callback, or at once when no callback is set.
            e.printStackTrace();
            Logger.d(LOG_TAG, "PwCommand requestPipe: " + requestPipe);
            Logger.d(LOG_TAG, "PwCommand responsePipe: " + responsePipe);

            if (callback != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                        responsePipe.unregisterListener(PwCommand.this);
                    }
                });
            else
                responsePipe.unregisterListener(this);
        }

    }

    public interface PwCommandCallback<T> {
        public void onCompleted(T response);

        public void onError(Throwable th);
    }
}
