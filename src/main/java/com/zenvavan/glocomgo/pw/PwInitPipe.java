/*
 * Runs the init command, whose answer arrives as a sequence of messages instead of one response.
 * An init response with state "begin" starts the sequence. Every later message whose action is not
 * "init" is buffered, and an init message with state "end" is deserialized into a PwInitResponse
 * that carries the buffered list. Completion, unregistering and the posted callback follow
 * PwCommand. For example, begin, then messages A and B, then end gives initResponses [A, B].
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PwInitPipe extends PwCommand<PwInitResponse> {
    private static final String LOG_TAG2 = "q";
    private boolean inInitSequence;
    private List<JsonObject> bufferedResponses = new ArrayList<>();

    public PwInitPipe(RequestPipe requestPipe, PwEventDispatcher responsePipe, PwCommandBody commandBody, Handler handler) {
        super(requestPipe, responsePipe, commandBody, PwInitResponse.class, handler);
    }

    @Override
    public void onMessage(JsonObject message) {
        Logger.d(LOG_TAG2, "onPwResponse: " + message);
        if (timedOut)
            return;
        if (inInitSequence) {
            // message is either init complete (end) or element to add to layered list
            String action = message.get("action").getAsString();
            // Inside the sequence, init messages with any state other than "end" are dropped, and
            // neither "type" nor "actionid" is checked.
            if (action.equals("init")) {
                String state = message.get("state").getAsString();
                if (state.equals("end")) {
                    inInitSequence = false;
                    PwInitResponse pr = (PwInitResponse) App.getInstance().gson.fromJson(message, responseType);
                    pr.setInitResponses(bufferedResponses);
                    result = pr;
                    completed = true;
                    responsePipe.unregisterListener(this);
                }
            } else {
                if (inInitSequence)
                    bufferedResponses.add(message);
            }
        } else {
            if (message.has("type")) {
                if (message.get("type").getAsString().equals("response")) {
                    String action = message.get("action").getAsString();
                    if (action.equals("init")) {
                        String state = message.get("state").getAsString();
                        // The begin message itself is not buffered.
                        if (state.equals("begin"))
                            inInitSequence = true;
                    }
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
}
