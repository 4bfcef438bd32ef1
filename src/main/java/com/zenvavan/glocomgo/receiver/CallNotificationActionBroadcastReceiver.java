/*
 * Handles the answer and decline buttons of an incoming-call notification. onReceive reads the
 * call id and notification id extras. It drops malformed intents and those that arrive with no
 * running PwService, and routes the two known actions to answerCall or declineCall; any other
 * action is ignored. Answering hands off to OngoingCallActivity, while declining hangs up through
 * PwService and removes the notification itself.
 */
package com.zenvavan.glocomgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.telcoswitch.callswitchcommunicator6.R;

import org.pjsip.utils.PjSipException;

public class CallNotificationActionBroadcastReceiver extends BroadcastReceiver {

    private void answerCall(Context context, int callId, int notificationId) {
        // Answering is refused with a short toast while the service reports a phone call in
        // progress; the notification stays up.
        if (App.getInstance().pwService.isPhoneCallActive()) {
            Toast.makeText(context, R.string.action_unavailable_while_phone_call, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = OngoingCallActivity.createAnswerIntent(context, callId);
        // A receiver has no activity task, so starting an activity from its context needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void declineCall(Context context, int callId, int notificationId) {
        PwService pwService = App.getInstance().pwService;
        try {
            // A call is hung up only if the service still has info for its id; otherwise both the
            // call and the notification are left alone.
            if (pwService.getCallInfo(callId) != null) {
                pwService.hangupCall(callId);
                NotificationHelper.getInstance(context).cancelNotification(notificationId);
            }
        } catch (PjSipException e) {
            // A failed hangup still removes the notification so it does not linger.
            e.printStackTrace();
            NotificationHelper.getInstance(context).cancelNotification(notificationId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int callId = intent.getIntExtra("CALL_ID", -1);
        int notificationId = intent.getIntExtra("NID", 0);
        // CALL_ID defaults to -1, so a missing extra fails the callId < 0 test and only the
        // notification is cancelled.
        if (action == null || callId < 0 || App.getInstance().pwService == null) {
            NotificationHelper.getInstance(context).cancelNotification(notificationId);
            if (App.getInstance().pwService == null) {
                // No running service to handle the call, stop ringing
                CallAudioController.getInstance(context).stopRingAndUnfocus();
            }
            return;
        }
        switch (action) {
            case "com.zenvavan.glocomgo.ACTION_ANSWER":
                answerCall(context, callId, notificationId);
                break;
            case "com.zenvavan.glocomgo.ACTION_DECLINE":
                declineCall(context, callId, notificationId);
                break;
        }
    }
}
