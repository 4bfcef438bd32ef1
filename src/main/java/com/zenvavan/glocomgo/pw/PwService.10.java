package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.lifecycle.f0;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.PinReorderChatSessionResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumbers;
import com.telcoswitch.callswitchcommunicator6.R;

import f.d.c.i_2;
import f.d.c.o_2;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.PjsuaListener;

/**
 * Service that turns PwEvents posted on the EventBus into commands on the PW connection. All
 * handlers are subscribed with ThreadMode.MAIN, so the requests are built on the main thread.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, androidx.lifecycle.q {

    public static final String TAG = PwService.class.getSimpleName();
    private final f0 lifecycleRegistry = new f0(this);

    boolean started;

    private boolean connected = false;
    private IBinder binder = new LocalBinder();
    EventBus eventBus = EventBus.getDefault();
    private PwConnection pwConnection;
    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private TelephonyManager telephonyManager;
    private PwController pwController;

    Handler handler;
    BroadcastReceiver receiver;

    private int count;
    /**
     * These start at -1 until a real state, call id or account id is recorded.
     */
    int lastState = -1;
    private int lastCallId = -1;
    private int accountId = -1;




    /**
     * Starts or joins a conference on the call identified by the call uid. The reply is only
     * logged, and no event is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference joinConference) {
        Logger.debug(TAG, "onEvent " + joinConference);

        PwCommandBody pwAction = new PwCommandBody("start_conf");
        o_2 action = pwAction.getAction();
        action.v("actionid", "ACTION_JOIN_CONFERENCE");
        action.u("device", 3);
        action.v("number", joinConference.getCallUid());

        String dynamicConferenceId = joinConference.getDynamicConferenceId();
        // The dynamic conference fields are sent only when an id is present. Without one, the
        // request carries just the number and the participant list.
        if (dynamicConferenceId != null) {
            action.u("dynamic-meetme", 1);
            action.v("join-dynamic-meetme-id", dynamicConferenceId);
            String log = "JOINING DYNAMIC CONFERENCE: " + dynamicConferenceId;
            Logger.debug(TAG, log);
        }

        // An empty participant list still sends an empty "numbers" array.
        i_2 numbersJsonArray = new i_2();
        for (String number : joinConference.getParticipantNumbers()) {
            numbersJsonArray.t(number);
        }
        action.r("numbers", numbersJsonArray);

        pwAction.setActionId("ACTION_JOIN_CONFERENCE");

        PwCommand<o_2> call = pwConnection.createTypedRequest(pwAction, o_2.class);
        call.send(new PwCommand.PwCommandCallback<o_2>() {
            @Override
            public void onCompleted(o_2 response) {
                Logger.debug(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onError " + t);
            }
        });
    }

    /**
     * Removes a participant from a conference bridge identified by the call uid. The reply is only
     * logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickParticipant event) {
        Logger.debug(TAG, "onEvent " + event);

        PwCommandBody pwAction = new PwCommandBody("kick");
        pwAction.getAction().v("actionid", "ACTION_KICK_PARTICIPANT");
        pwAction.getAction().v("bridge_uid", event.getCallUid());
        pwAction.getAction().v("participant_uid", event.getParticipantNumber());
        pwAction.setActionId("ACTION_KICK_PARTICIPANT");
        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + response);

            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + t);

            }
        });
    }

    /**
     * Mutes or unmutes a conference participant. The reply is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant event) {
        Logger.debug(TAG, "onEvent " + event);

        PwCommandBody pwAction = new PwCommandBody("mute");
        pwAction.getAction().v("actionid", "ACTION_MUTE_PARTICIPANT");
        pwAction.getAction().v("bridge_uid", event.getCallUid());
        pwAction.getAction().v("participant_uid", event.getParticipantNumber());
        // The mute flag goes out as the string "1" or "0".
        pwAction.getAction().v("mute", event.isMuted() ? "1" : "0");
        pwAction.setActionId("ACTION_MUTE_PARTICIPANT");
        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + response);

            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + t);

            }
        });
    }

    /**
     * Adds numbers to an existing call. A completed reply is always turned into a
     * PwEvents.AddToCallResponse and posted. A failed call is only logged, so subscribers get no
     * event in that case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall event) {
        Logger.debug(TAG, "onEvent " + event);

        PwCommandBody pwAction = new PwCommandBody("add_into_call");
        pwAction.getAction().v("actionid", "ACTION_ADD_TO_CALL");
        pwAction.getAction().v("call_id", event.getCallUid());

        // Each number is normalized with PhoneNumbers.normalize before sending, unlike the
        // join-conference list, which is sent as given.
        i_2 numbersJsonArray = new i_2();
        for (String number : event.getParticipantNumbers()) {
            numbersJsonArray.t(PhoneNumbers.normalize(number));
        }
        pwAction.getAction().r("numbers", numbersJsonArray);


        pwAction.setActionId("ACTION_ADD_TO_CALL");
        Logger.debug(TAG, "ACTION_ADD_TO_CALL pwAction: " + pwAction);

        PwCommand<AddToCallResponse> call = pwConnection.createTypedRequest(pwAction, AddToCallResponse.class);
        call.send(new PwCommand.PwCommandCallback<AddToCallResponse>() {
            @Override
            public void onCompleted(AddToCallResponse response) {
                Logger.debug(TAG, "ACTION_ADD_TO_CALL call.enqueue onCompleted: " + response);

                // On success, the event carries only the conference number. On failure, it carries
                // only the error message and code, and successful keeps its default.
                PwEvents.AddToCallResponse event = new PwEvents.AddToCallResponse();
                if (response.isSuccessful()) {
                    event.setSuccessful(true);
                    event.setConferenceNumber(response.getConferenceNumber());
                }
                else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }

                eventBus.n(event);
            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + t);
            }
        });


    }

    /**
     * Asks the server to create a one-to-one chat session. As the log text says, a successful
     * reply does nothing here, and the session arrives later through server events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartSession sessionEvent) {
        Logger.debug(TAG, "onEvent"+ sessionEvent);
        Logger.debug(TAG, "The request to create session has been sent");

        PwCommandBody pwAction = new PwCommandBody("chat_action_create_session");
        pwAction.getAction().v("actionid", "ACTION_START_SESSION");
        pwAction.getAction().v("remote", sessionEvent.getParticipantUid());

        Logger.debug(TAG, "pwAction=" + pwAction);

        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);


        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "onCompleted: ");
                 if (response.isSuccessful()) {
                     Logger.debug(TAG, "Do nothing wait for events");
                 }


            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "onError: ");
            }
        });
    }

    /**
     * Creates a group chat with the given participant uids. The group name is always "Group". Only
     * a successful reply has an effect: it marks chats as loaded in ChatSyncManager. Failures are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartGroupSession startGroupSessionEvent) {
        List<String> userUidsList = startGroupSessionEvent.getParticipantUids();

        i_2 participantsArray = new i_2();
        for(String uid : userUidsList) {
            participantsArray.t(uid);
        }

        PwCommandBody pwAction = new PwCommandBody("chat_action_create_group");
        pwAction.getAction().v("actionid", "ACTION_CREATE_GROUP");
        pwAction.getAction().v("name", "Group");
        pwAction.getAction().r("participants", participantsArray);
        pwAction.setActionId("ACTION_CREATE_GROUP");

        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction,PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                if (response.isSuccessful()) {
                    ChatSyncManager.getInstance().setChatsLoaded(true);
                }
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Renames a group session. Replies produce no action beyond the error log.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RenameGroupSession renameGroupSessionEvent) {
        Logger.debug(TAG, "onEvent" + renameGroupSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_rename_group");
        pwAction.getAction().v("actionid","ACTION_RENAME_GROUP");
        pwAction.getAction().v("session_id", renameGroupSessionEvent.getSessionUid());
        pwAction.getAction().v("name", renameGroupSessionEvent.getNewName());
        pwAction.setActionId("ACTION_RENAME_GROUP");

        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction,PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                if (response.isSuccessful()) {
                }

            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "onError: ");
            }
        });
    }

    /**
     * Leaves a group chat session. Replies produce no action beyond the error log.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LeaveChatSession chatSessionEvent) {
        Logger.debug(TAG, "onEvent" + chatSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_leave_group");
        pwAction.getAction().v("actionid", "CHAT_ACTION_LEAVE_GROUP");
        pwAction.getAction().v("session_id", chatSessionEvent.getSessionUid());
        pwAction.setActionId("CHAT_ACTION_LEAVE_GROUP");

        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction,PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                if (response.isSuccessful()) {

                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "onError: ");

            }
        });

    }

    /**
     * Removes a participant from a chat session. Error code 1000 shows the "action not yet
     * supported" toast. Any other failure is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickChatParticipant participantEvent) {
        Logger.debug(TAG,"onEvent: " + participantEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_kick_participant");
        pwAction.getAction().v("actionid", "CHAT_ACTION_KICK_PARTICIPANT");
        pwAction.getAction().v("session_id", participantEvent.getSessionUid());
        pwAction.getAction().v("participant", participantEvent.getParticipantUid());
        pwAction.setActionId("CHAT_ACTION_KICK_PARTICIPANT");

        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction,PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "onCompleted: ChatParticipantKick");
                 if (!response.isSuccessful() && response.getErrorCode() == 1000) {
                     String notSuported = App.getInstance().getString(R.string.action_not_yet_supported);
                     Toast.makeText(getApplicationContext(), notSuported, Toast.LENGTH_LONG).show();
                 }
            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "onError: ChatParticipantKick");
            }
        });
    }

    /**
     * Deletes one chat session, sent as a one-element "sessions" array.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.DeleteChatSession chatSessionEvent) {
        Logger.debug(TAG, "onEvent" + chatSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_sessions_delete");
        // The action id includes the session uid, so each session gets its own id. For example,
        // uid "abc" gives "DELETE_SESS_abc".
        pwAction.getAction().v("actionid", "DELETE_SESS_" + chatSessionEvent.getSessionUid());
        i_2 sessionArray = new i_2(1);
        sessionArray.t(chatSessionEvent.getSessionUid());
        pwAction.getAction().r("sessions", sessionArray);
        pwAction.setActionId("DELETE_SESS_" + chatSessionEvent.getSessionUid());

        PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);

        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {

                if (response.isSuccessful()) {
                }

            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "onError: ");
            }
        });
    }

    /**
     * Mutes or unmutes a chat session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.MuteChatSession mutePwEvent) {
        Logger.debug(TAG, "onEvent" + mutePwEvent);

        String CHAT_MUTE_ACTION = "chat_action_mute";
        PwCommandBody pwAction = new PwCommandBody(CHAT_MUTE_ACTION);
        pwAction.getAction().v("actionid", "ACTION_MUTE");
        pwAction.getAction().v("session_id", mutePwEvent.sessionUid);
        pwAction.getAction().t( "muted", mutePwEvent.muted);
        pwAction.setActionId("ACTION_MUTE");

        Logger.debug(TAG, "onEvent: " + pwAction.toString());

        // Without a connection, the request is built and logged but never sent, and nothing is
        // posted back.
        if (pwConnection != null) {
            PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
            call.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {
                    if (response.isSuccessful()) {
                        Logger.debug(TAG, "onCompleted: response: " + response);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "onError: Message: " + t.getMessage());
                }
            });
        }

    }

    /**
     * Pins a chat session. The action id includes the session uid, so each session gets its own
     * id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.PinChatSession chatSessionEvent) {
        Logger.debug(TAG, "onEvent" + chatSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_pin_session");
        pwAction.getAction().v("actionid", "ACTION_PIN_SESSION_" + chatSessionEvent.sessionUid);
        pwAction.getAction().v("session_id", chatSessionEvent.sessionUid);

        // The position may be null here, and then no "timestamp" is sent.
        if (chatSessionEvent.position != null)
            pwAction.getAction().u("timestamp", chatSessionEvent.position);

        pwAction.setActionId("ACTION_PIN_SESSION_" + chatSessionEvent.sessionUid);

        Logger.debug(TAG, "onEvent: " + pwAction.toString());

        if (pwConnection != null) {
            PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
            call.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {
                    if (response.isSuccessful()) {
                        Logger.debug(TAG, "PwEvents.PinChatSession onCompleted: response: " + response);
                    } else if (response.getErrorCode() == 1000) {
                        String notSuported = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), notSuported, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "onError: Message: " + t.getMessage());
                }
            });
        }

    }

    /**
     * Unpins a chat session. It handles replies the same way as pinning: success is logged, and
     * error code 1000 shows a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.UnpinChatSession pwEvent) {
        Logger.debug(TAG, "onEvent" + pwEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_unpin_session");
        pwAction.getAction().v("actionid", "ACTION_UNPIN_SESSION_" + pwEvent.sessionUid);
        pwAction.getAction().v("session_id", pwEvent.sessionUid);
        pwAction.setActionId("ACTION_UNPIN_SESSION_" + pwEvent.sessionUid);

        Logger.debug(TAG, "onEvent: " + pwAction.toString());

        if (pwConnection != null) {
            PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
            call.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {
                    if (response.isSuccessful()) {
                        Logger.debug(TAG, "onCompleted: response: " + response);
                    } else if (response.getErrorCode() == 1000) {
                        String notSuported = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), notSuported, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "onError: Message: " + t.getMessage());
                }
            });
        }

    }

    /**
     * Sends the new pin position for a session. Unlike the other chat handlers, this one always
     * posts a PinReorderChatSessionResponse on the bus, whether the call completes or fails, so
     * subscribers always get an answer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.PinReorderChatSession event) {
        Logger.debug(TAG, "onEvent" + event);

        PwCommandBody pwAction = new PwCommandBody("chat_action_pin_reorder_session");
        pwAction.getAction().v("session_id", event.sessionUid);
        pwAction.getAction().u("timestamp", event.position);
        // The action id ends with the position, not the session uid. For example, position 5 gives
        // "ACTION_PIN_REORDER_SESSION_5".
        pwAction.setActionId("ACTION_PIN_REORDER_SESSION_" + event.position);

        Logger.debug(TAG, "onEvent" + pwAction.toString());

        if (pwConnection != null) {
            PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
            call.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {
                    Logger.debug(TAG, "onCompleted: response: " + response);
                    // The fields are copied into a PinReorderChatSessionResponse so subscribers
                    // can tell this reply apart from other PwResponse posts on the bus.
                    PwResponse reorderChatResponse = new PinReorderChatSessionResponse();
                    reorderChatResponse.setErrorCode(response.getErrorCode());
                    reorderChatResponse.setErrorMessage(response.getErrorMessage());
                    reorderChatResponse.setSuccess(response.getSuccess());
                    reorderChatResponse.setAction(response.getAction());
                    reorderChatResponse.setActionId(response.getActionId());

                    eventBus.n(reorderChatResponse);
                }

                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "onError: Message: " + t.getMessage());
                    // For a failed call, both the error code and success are set to -1. The
                    // message comes from the Throwable and may be null.
                    PwResponse reorderChatResponse = new PinReorderChatSessionResponse();
                    reorderChatResponse.setErrorCode(-1);
                    reorderChatResponse.setSuccess(-1);
                    reorderChatResponse.setErrorMessage(t.getMessage());
                    eventBus.n(reorderChatResponse);
                }
            });
        }

    }

    /**
     * Deletes a single message from a session. The forEveryone flag is passed as "everyone".
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.DeleteChatMessage deleteChatMessage) {
        Logger.debug(TAG, "onEvent" + deleteChatMessage);

        PwCommandBody pwAction = new PwCommandBody("chat_action_msgs_delete");
        List<String> uids = new ArrayList<>();
        uids.add(deleteChatMessage.messageUid);

        pwAction.getAction().v("actionid", "CHAT_ACTION_DELETE_MESSAGES_" + deleteChatMessage.messageUid);
        pwAction.getAction().v("session_id", deleteChatMessage.sessionUid);
        pwAction.getAction().t( "everyone", deleteChatMessage.forEveryone);

        // "msg_ids" is built by serializing a one-element list that holds the message uid.
        pwAction.getAction().r("msg_ids", App.getInstance().gson.z(uids).e());

        pwAction.setActionId("CHAT_ACTION_DELETE_MESSAGES_" + deleteChatMessage.messageUid);

        Logger.debug(TAG, "onEvent: " + pwAction.toString());

        if (pwConnection != null) {
            PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
            call.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {
                    if (response.isSuccessful()) {
                        Logger.debug(TAG, "onCompleted: response: " + response);
                    } else if (response.getErrorCode() == 1000) {
                        String notSuported = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), notSuported, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "onError: Message: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Pins a single message in a session. The action id includes the message uid, so each message
     * gets its own id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.PinChatMessage pinChatMessage) {
        Logger.debug(TAG, "onEvent" + pinChatMessage);

        PwCommandBody pwAction = new PwCommandBody("chat_action_pin_message");
        pwAction.getAction().v("actionid", "ACTION_PIN_MESSAGE_" + pinChatMessage.messageUid);
        pwAction.getAction().v("session_id", pinChatMessage.sessionUid);
        pwAction.getAction().v("msg_id", pinChatMessage.messageUid);

        pwAction.setActionId("ACTION_PIN_MESSAGE_" + pinChatMessage.messageUid);

        Logger.debug(TAG, "onEvent: " + pwAction.toString());

        if (pwConnection != null) {
            PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
            call.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {
                    if (response.isSuccessful()) {
                        Logger.debug(TAG, "onCompleted: response: " + response);
                    } else if (response.getErrorCode() == 1000) {
                        String notSuported = App.getInstance().getString(R.string.action_not_yet_supported);
                        Toast.makeText(getApplicationContext(), notSuported, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "onError: Message: " + t.getMessage());
                }
            });
        }
    }

}
