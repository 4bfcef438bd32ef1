package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.CallRecordingResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.roomdb.MessageAttachment;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumbers;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonArray;
import com.telcoswitch.callswitchcommunicator6.R;

import f.d.c.q;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.PjsuaListener;

public class PwService extends Service implements PwConnection.MessageHandler, PjsuaListener, PwConnection.PwConnectionListener, LifecycleOwner {
    public static final String TAG = PwService.class.getSimpleName();
    /**
     * The service owns its own LifecycleRegistry so that it can act as a LifecycleOwner.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private IBinder binder = new LocalBinder();
    int callStateType = -1;
    EventBus eventBus = EventBus.getDefault();
    Handler handler;
    boolean started;
    /**
     * At most two submitted tasks run at once; any further tasks wait in the pool's queue.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private PwConnection pwConnection;
    private VolumeSettingsObserver volumeSettingsObserver;
    private TelephonyManager telephonyManager;
    private int retryCount;
    private boolean active;
    private boolean connected = false;
    private int lastCallId = -1;
    private int accountId = -1;

    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    BroadcastReceiver broadcastReceiver;
    private Timer timer;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.UnpinChatMessage messageEvent) {

        Logger.log(TAG, "onEvent" + messageEvent);
        String action = "chat_action_unpin_message";

        PwCommandBody cmdBody = new PwCommandBody(action);
        // The message uid is sent as session_id, and it is also appended to the action id. Unpins
        // of different messages therefore carry distinct ids. The same string must go into the
        // body and into setActionId.
        cmdBody.getAction().addProperty("actionid", "ACTION_UNPIN_MESSAGE_" + messageEvent.messageUid);
        cmdBody.getAction().addProperty("session_id", messageEvent.messageUid);
        cmdBody.setActionId("ACTION_UNPIN_MESSAGE_" + messageEvent.messageUid);
        Logger.log(TAG, "onEvent: " + cmdBody.toString());

        // With no connection the unpin is dropped without any feedback to the user.
        if (pwConnection != null) {

            PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

            pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {


                @Override
                public void onCompleted(PwResponse response) {

                    if (response.isSuccessful()) {

                        Logger.log(TAG, "onCompleted: response: " + response);

                    } else if (response.getErrorCode() == 1000) {
                        String message = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Logger.log(TAG, "onError: Message: " + t.getMessage());
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchSingleSession messageEvent) {

        fetchChatSession(messageEvent.getSessionUid());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChangePresence message) {

        Logger.log(TAG, "onEvent " + message.getClass().getSimpleName());

        PwCommandBody cmdBody = new PwCommandBody("cmd_change_status");

        // getNote() must be non-null. An empty note omits status_message entirely, but expiration
        // is always sent.
        cmdBody.getAction().addProperty("status_code", message.getPresence());

        if (!message.getNote().isEmpty())
            cmdBody.getAction().addProperty("status_message", message.getNote());

        cmdBody.getAction().addProperty("expiration", message.getExpiry());

        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.log(TAG, "PRESENCE_ACTION_CHANGE_PRESENCE call.enqueue onCompleted: " + pwResponse);

            }

            @Override
            public void onError(Throwable t) {

                // The toast appears only on a transport error. A reply that arrives but is
                // unsuccessful is just logged.
                Toast.makeText(getApplicationContext(), R.string.failed_to_update_presence, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchParticipants message) {

        // A null event is ignored instead of starting a fetch.
        if (message != null)
            fetchChatParticipants(message.getSessionId(), message.getSessionUid());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddParticipants messageEvent) {

        // getParticipants() must be non-null. An empty list still sends the command with an empty
        // participants array.
        List<String> participants = messageEvent.getParticipants();

        JsonArray jsonArray = new JsonArray();

        for (String number : participants) {
            jsonArray.add(number);
        }

        PwCommandBody cmdBody = new PwCommandBody("chat_action_add_participants");
        cmdBody.getAction().addProperty("actionid", "ACTION_ADD_PARTICIPANTS");
        cmdBody.getAction().addProperty("session_id", messageEvent.getSessionUid());
        cmdBody.getAction().add("participants", jsonArray);

        // This action id is fixed, not per session like the unpin id. Concurrent adds to different
        // sessions share one id.
        cmdBody.setActionId("ACTION_ADD_PARTICIPANTS");

        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.log(TAG, "onCompleted: ");
                if (response.isSuccessful()) {
                    Logger.log(TAG, "Participants added !!!");
                }
            }


            @Override
            public void onError(Throwable t) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendMessage messageEvent) {
        sendChatMessage(messageEvent.getChatMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendSms sendSms) {
        SmsMessage smsMessage = sendSms.getSmsMessage();

            PwCommandBody cmdBody = new PwCommandBody("cmd_send_sms");

            cmdBody.getAction().addProperty("actionid", "ACTION_SEND_SMS");
            cmdBody.setActionId("ACTION_SEND_SMS");

            cmdBody.getAction().addProperty("glocom_id", smsMessage.getId());
            cmdBody.getAction().addProperty("to", smsMessage.getNumber());
            cmdBody.getAction().addProperty("message", smsMessage.getMessage());
            // An empty getRecipients() list marks the message as plain SMS with no files.
            // Otherwise it goes as MMS, with each attachment's content passed through q.c into the
            // files array.
            if(sendSms.getRecipients().isEmpty()){
                cmdBody.getAction().addProperty("type", "SMS");
            }else{
                cmdBody.getAction().addProperty("type", "MMS");
                List<MessageAttachment> attachments = sendSms.getRecipients();
                JsonArray fileArray = new JsonArray();
                for (MessageAttachment content : attachments){
                    fileArray.add(q.c(content.getContent()));
                }
                cmdBody.getAction().add("files", fileArray);
            }

            // On a transport error only a log line is written. The stored message status is left
            // as it was.
            PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
            pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onError(Throwable t) {
                    Logger.log(TAG, "pwSendSmsMessage: Response was not successful");
                }

                @Override
                public void onCompleted(PwResponse response) {
                    if (response.isSuccessful()) {
                        // The status write runs on the disk I/O executor because Room rejects
                        // database access on the main thread by default. It is reached only for
                        // successful replies, and it writes status 1.
                        App.getInstance().getAppExecutors().diskIO().execute(() -> {
                            if (response.isSuccessful()) {
                                App.getInstance().roomDb.messageDao().updateStatus(smsMessage.getId(), 1);
                            } else {
                                App.getInstance().roomDb.messageDao().updateStatus(smsMessage.getId(), 4);

                                if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
                                    EventBus.getDefault().post(new PwEvents.FailedSmsMessageNotify(smsMessage));
                                } else {
                                    NotificationHelper.getInstance(App.getInstance()).loadSmsNotification(smsMessage);
                                }
                            }
                        });

                    }
                }
            });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendDelivered messageEvent) {
        PwCommandBody cmdBody = new PwCommandBody("chat_action_delivered");

        cmdBody.getAction().addProperty("actionid", "ACTION_DELIVERED");
        cmdBody.getAction().addProperty("session_id", messageEvent.getSessionUid());
        cmdBody.getAction().addProperty("msg_id", messageEvent.getMessageUid());
        cmdBody.getAction().addProperty("msg_timestamp", messageEvent.getTimestamp());
        // for_event is sent only when true. A false value omits the key instead of sending false.
        if (messageEvent.isDelivered()) cmdBody.getAction().addProperty("for_event", messageEvent.isDelivered());
        cmdBody.setActionId("ACTION_DELIVERED");

        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {


            @Override
            public void onCompleted(PwResponse response) {

            }


            @Override
            public void onError(Throwable t) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendListDelivered messageEvent) {
        PwCommandBody cmdBody = new PwCommandBody("chat_action_list_delivered");

        cmdBody.getAction().addProperty("actionid", "ACTION_LIST_DELIVERED");
        cmdBody.getAction().addProperty("session_id", messageEvent.getSessionUid());
        cmdBody.getAction().addProperty("msg_timestamp", messageEvent.getTimestamp());

        // The uid list is converted with the app's Gson instance. A list gives a JSON array. A
        // null list gives JsonNull, and getAsJsonArray then throws.
        JsonArray msgArray = App.getInstance().gson.toJsonTree(messageEvent.getMessageUids()).getAsJsonArray();
        cmdBody.getAction().add("msg_ids", msgArray);

        cmdBody.setActionId("ACTION_LIST_DELIVERED");

        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {


            @Override
            public void onCompleted(PwResponse response) {
                Logger.log(TAG, "onCompleted: List Delivery");


            }


            @Override
            public void onError(Throwable t) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendSeen messageEvent) {

        PwCommandBody cmdBody = new PwCommandBody("chat_action_seen");

        cmdBody.getAction().addProperty("actionid", "ACTION_SEEN");
        cmdBody.getAction().addProperty("session_id", messageEvent.getSessionUid());
        cmdBody.getAction().addProperty("msg_id", messageEvent.getMessageUid());
        cmdBody.getAction().addProperty("msg_timestamp", messageEvent.getTimestamp());
        // session_read is added only for a seen event. The same flag later decides whether the
        // session is marked read locally.
        if (messageEvent.isSeen()) {
            cmdBody.getAction().addProperty("session_read", true);
        }
        cmdBody.setActionId("ACTION_SEEN");

        final PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {


            @Override
            public void onCompleted(PwResponse response) {
                // Local chat state is updated on any reply, successful or not. A transport error
                // leaves it untouched.
                ChatSyncManager.getInstance().setChatSubject(messageEvent.getSessionUid(), messageEvent.getMessageUid());
                ChatSyncManager.getInstance().updateLastMessage(messageEvent.getSessionUid(), messageEvent.getMessageUid());

                if (messageEvent.isSeen()) {
                    ChatSyncManager.getInstance().markSessionRead(messageEvent.getSessionUid(), false);
                }
            }


            @Override
            public void onError(Throwable t) {

            }
        });


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchChatMessagesFromPendingJob messageEvent) {
        executePendingChatSyncJob();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartConference event) {

        Logger.log(TAG, "onEvent " + event);

        // The preference defaults to true. The wifi branch is taken only when wifi is connected
        // and the user has turned this preference off.
        boolean smsOverMobile = App.getInstance().preferences.getBoolean("sipOverMobile", true);

        boolean sendByWifi = App.getInstance().isWifiConnected() && !smsOverMobile;

        PwCommandBody cmdBody = new PwCommandBody("start_conf");

        cmdBody.getAction().addProperty("actionid", "ACTION_START_CONFERENCE");


        if (sendByWifi) {
            String fromNumber = App.getInstance().profile.getPhoneNumber();
            // Formatting defaults to off. When it is on, the number is formatted with the
            // profile's country code and ISO.
            if (App.getInstance().preferences.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                fromNumber = PhoneNumbers.formatNumber(fromNumber, App.getInstance().profile.getCountryCode(), App.getInstance().profile.getCountryIso());
            }
            cmdBody.getAction().addProperty("from_number", fromNumber);
        } else {
            // Outside the wifi branch no from_number is sent; device 3 is sent instead.
            cmdBody.getAction().addProperty("device", 3);
        }
        // The current time in milliseconds doubles as the dynamic conference number, giving a
        // 13-digit value. Two starts in the same millisecond would get the same number.
        long dynamicConferenceNumber = System.currentTimeMillis();


        // TextUtils.isEmpty also covers a null conference number. A video conference always gets a
        // new dynamic number, even when a fixed number was given.
        if (event.isVideoEnabled() || TextUtils.isEmpty(event.getConferenceNumber())) {
            cmdBody.getAction().addProperty("dynamic-meetme", 1);
            cmdBody.getAction().addProperty("number", dynamicConferenceNumber);
            // The dynamic number is registered with the router before the command is sent. It
            // stays registered even if the start later fails.
            App.getInstance().pwEventRouter.addDynamicConference(String.valueOf(dynamicConferenceNumber));
        } else {
            cmdBody.getAction().addProperty("number", event.getConferenceNumber());
        }

        JsonArray jsonArray = new JsonArray();

        for (String participant : event.getParticipantNumbers()) {
            // Each participant is normalized before sending. The caller's raw numbers go out
            // unchanged only if normalizeNumber returns them unchanged.
            jsonArray.add(PhoneNumbers.normalizeNumber(participant));
        }

        cmdBody.getAction().add("numbers", jsonArray);

        cmdBody.setActionId("ACTION_START_CONFERENCE");

        Logger.log(TAG, "pwAction=" + cmdBody);
        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {

                Logger.log(TAG, "ACTION_START_CONFERENCE call.enqueue onCompleted: " + response);
                // The reply is re-wrapped as StartConferenceResponse so that subscribers can match
                // it by type. On success only the success flag is set; on failure the error code
                // and message are copied.
                PwResponse pwResponse = new StartConferenceResponse();
                if (response.isSuccessful()) {
                    pwResponse.setSuccess(1);
                } else {
                    pwResponse.setErrorMessage(response.getErrorMessage());

                    pwResponse.setErrorCode(response.getErrorCode());
                }

                eventBus.post(pwResponse);

            }

            @Override
            public void onError(Throwable t) {
                // A transport error posts nothing, so anyone waiting for a StartConferenceResponse
                // gets no result.
                Logger.log(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendTyping messageEvent) {
        PwCommandBody cmdBody = new PwCommandBody("chat_action_typing");

        // The session uid is appended to the action id, so typing notices for different sessions
        // carry distinct ids.
        cmdBody.getAction().addProperty("actionid", "ACTION_TYPING" + messageEvent.getSessionUid());
        cmdBody.getAction().addProperty("session_id", messageEvent.getSessionUid());
        cmdBody.setActionId("ACTION_TYPING" + messageEvent.getSessionUid());

        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse response) {

            }


            @Override
            public void onError(Throwable t) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchCalls event) {

        Logger.log(TAG, "onEvent " + event);

        fetchCalls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SwitchDevice event) {

        Logger.log(TAG, "onEvent " + event);

        PwCommandBody cmdBody = new PwCommandBody("switch_device");
        cmdBody.getAction().addProperty("call_id", event.getCallUid());

        // deviceId wins over deviceName. When both are null, only call_id is sent.
        if (event.deviceId != null) {
            cmdBody.getAction().addProperty("device", event.deviceId);
        } else if (event.deviceName != null) {
            cmdBody.getAction().addProperty("gsm_number", event.deviceName);
        }
        cmdBody.setActionId("ACTION_SWITCH_DEVICE");

        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.log(TAG, "ACTION_SWITCH_DEVICE call.enqueue onCompleted: " + pwResponse);
                pwResponse.isSuccessful();
            }

            @Override
            public void onError(Throwable t) {
                Logger.log(TAG, "ACTION_SWITCH_DEVICE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteToken event) {

        Logger.log(TAG, "onEvent " + event);

        // The push token is fetched asynchronously, and the command is built only in the success
        // listener. If the token fetch fails, no delete command is sent.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {

                // The connection is checked here, not at subscribe time, because the listener runs
                // later and the connection may be gone by then.
                if (pwConnection == null) return;

                final String token = instanceIdResult.getToken();
                PwCommandBody cmdBody = new PwCommandBody("cmd_pns_delete_token");
                cmdBody.getAction().addProperty("token", token);
                cmdBody.setActionId("ACTION_DELETE_TOKEN");

                PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

                pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse pwResponse) {
                        Logger.log(TAG, "ACTION_DELETE_TOKEN call.enqueue onCompleted: " + pwResponse);
                        pwResponse.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.log(TAG, "ACTION_DELETE_TOKEN call.enqueue onError " + t);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StopNotifications event) {

        Logger.log(TAG, "onEvent " + event);

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {

                final String token = instanceIdResult.getToken();
                PwCommandBody cmdBody = new PwCommandBody("cmd_pns_stop_notifications");
                cmdBody.getAction().addProperty("token", token);
                cmdBody.setActionId("ACTION_STOP_NOTIFICATION");

                PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

                pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse pwResponse) {
                        Logger.log(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onCompleted: " + pwResponse);
                        pwResponse.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.log(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onError " + t);
                    }
                });
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.HangupCall event) {

        Logger.log(TAG, "onEvent " + event);

        PwCommandBody cmdBody = new PwCommandBody("hangup");

        cmdBody.getAction().addProperty("call_id", event.getCallUid());
        cmdBody.setActionId("ACTION_HANGUP_CALL");

        PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.log(TAG, "ACTION_HANGUP_CALL call.enqueue onCompleted: " + pwResponse);
                pwResponse.isSuccessful();
            }

            @Override
            public void onError(Throwable t) {
                Logger.log(TAG, "ACTION_HANGUP_CALL call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {

        // Every string event is logged, but only the exact text "ACTION_CHECK_FOR_UPDATES"
        // triggers work.
        Logger.log(TAG, "onEventad " + event);

        if (event.equals("ACTION_CHECK_FOR_UPDATES")) {
            checkForUpdates(false);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallRecordingState event) {

        Logger.log(TAG, "onEvent " + event);

        PwCommandBody cmdBody = null;

        // State codes: 1 start, 2 pause, 3 resume, 4 stop
        switch (event.state) {
            case 1:
                cmdBody = new PwCommandBody("cmd_record_start");
                break;
            case 4:
                cmdBody = new PwCommandBody("cmd_record_stop");
                break;
            case 2:
                cmdBody = new PwCommandBody("cmd_record_pause");
                break;
            case 3:
                cmdBody = new PwCommandBody("cmd_record_resume");
                break;
        }

        // Any state outside 1–4 leaves cmdBody null, so nothing is sent and no response event is
        // posted.
        if (cmdBody != null) {
            cmdBody.getAction().addProperty("call_id", event.callUid);
            cmdBody.setActionId("ACTION_CHANGE_CALL_RECORDING_STATE");

            PwTypedCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

            pwTypedCommand.send(new PwTypedCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {

                    Logger.log(TAG, "Call recording state change command executed " + response);

                    // All reply fields are copied into a CallRecordingResponse so that subscribers
                    // can match it by type. Because onError also posts one, every sent command
                    // yields exactly one event.
                    PwResponse pwResponse = new CallRecordingResponse();
                    pwResponse.setErrorCode(response.getErrorCode());
                    pwResponse.setErrorMessage(response.getErrorMessage());
                    pwResponse.setSuccess(response.getSuccess());
                    pwResponse.setAction(response.getAction());
                    eventBus.post(pwResponse);
                }

                @Override
                public void onError(Throwable t) {

                    Logger.log(TAG, "Call recording state change command execution failed");

                    PwResponse pwResponse = new CallRecordingResponse();
                    // Error code -1 marks a transport failure rather than a server reply. The
                    // success field is left at its default.
                    pwResponse.setErrorCode(-1);
                    pwResponse.setErrorMessage(t.getMessage());

                    eventBus.post(pwResponse);
                }
            });
        }
    }
}
