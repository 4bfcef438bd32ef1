package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.events.LoggedOutEvent;
import com.zenvavan.glocomgo.events.ReconnectingEvent;
import com.zenvavan.glocomgo.models.NoOpMarker;
import com.zenvavan.glocomgo.pw.events.AvatarChangeEvent;
import com.zenvavan.glocomgo.pw.events.CallInfoEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordEvent;
import com.zenvavan.glocomgo.pw.events.CallRecordingStatusEvent;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.CarbonCopyEvent;
import com.zenvavan.glocomgo.pw.events.CarbonSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatListDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatSentEvent;
import com.zenvavan.glocomgo.pw.events.ChatSessionEvent;
import com.zenvavan.glocomgo.pw.events.ChatSessionUnread;
import com.zenvavan.glocomgo.pw.events.ChatSessionsEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConnectionStateEvent;
import com.zenvavan.glocomgo.pw.events.CountEvent;
import com.zenvavan.glocomgo.pw.events.DndEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionPresenceEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionStatusEvent;
import com.zenvavan.glocomgo.pw.events.GroupCreatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent;
import com.zenvavan.glocomgo.pw.events.MessageIdsRequest;
import com.zenvavan.glocomgo.pw.events.MessageReceivedEvent;
import com.zenvavan.glocomgo.pw.events.MobilePhonesChangedEvent;
import com.zenvavan.glocomgo.pw.events.PBXReloadEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantDynamicEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantJoinedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantKickedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantLeftEvent;
import com.zenvavan.glocomgo.pw.events.PhoneStatusEvent;
import com.zenvavan.glocomgo.pw.events.PinnedMessageEvent;
import com.zenvavan.glocomgo.pw.events.SessionCreatedEvent;
import com.zenvavan.glocomgo.pw.events.SessionEvent;
import com.zenvavan.glocomgo.pw.events.SessionMutedEvent;
import com.zenvavan.glocomgo.pw.events.SessionTimestampEvent;
import com.zenvavan.glocomgo.pw.events.TimestampEvent;
import com.zenvavan.glocomgo.pw.events.TypingEvent;
import com.zenvavan.glocomgo.pw.events.UidEvent;
import com.zenvavan.glocomgo.pw.events.UnpinMessageEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Receives every message from the PW connection through onMessage and turns each into state
 * changes on App and posts on the default EventBus.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, androidx.lifecycle.q {
    public static final String TAG = PwService.class.getSimpleName();

    SharedPreferences preferences;

    EventBus eventBus = EventBus.getDefault();

    /**
     * Once set, onMessage drops every message type checked after the destroyed test. The DND,
     * phone, extension, conference, voicemail, async-request and call events handled above that
     * test are still processed.
     */
    private boolean destroyed = false;

    private boolean running = false;

    /**
     * Dispatches on the runtime type of the message. The order matters: the branches above the
     * destroyed check run even after the service is destroyed. Chat branches run only while chat
     * is enabled. Any message no branch returns on is reposted unchanged at the end.
     */
    @Override
    public void onMessage(final Object message) {
        Logger.info(TAG, "onPwEvent " + message);

        // Dashboard flags change only when the event is for the logged-in extension. Events for
        // other extensions are consumed without effect.
        if (message instanceof DndEvent) {
            if (message != null && ((DndEvent) message).getExtension() != null) {
                if (((DndEvent) message).getExtension().equals(App.getInstance().profile.getExtension())) {
                    // The dashboard stores DND as the string "1" or "0", not as a boolean.
                    App.getInstance().dashboard.setDnd(((DndEvent) message).isDnd() ? "1" : "0");
                    App.getInstance().serviceOne.refresh();
                    eventBus.post(new NoOpMarker());
                }
            }
            return;
        } else if (message instanceof PhoneStatusEvent) {
            if (message != null && ((PhoneStatusEvent) message).getExtension() != null) {
                if (((PhoneStatusEvent) message).getExtension().equals(App.getInstance().profile.getExtension())) {
                    App.getInstance().dashboard.setOn(((PhoneStatusEvent) message).isOn());
                    App.getInstance().serviceOne.refresh();
                    eventBus.post(new NoOpMarker());
                }
            }
            return;
        } else if (message instanceof ParticipantDynamicEvent) {
            ParticipantDynamicEvent event = (ParticipantDynamicEvent) message;
            // The conference is rebuilt from the event data, so it is added if unknown or updated
            // in place, before subscribers see the event.
            App.getInstance().pwEventRouter.addOrUpdateConference(Conference.fromData(event));
            eventBus.post(event);
            return;
        } else if (message instanceof UidEvent) {
            UidEvent event = (UidEvent) message;
            App.getInstance().pwEventRouter.removeConference(event.getUid());
            eventBus.post(event);
            return;
        } else if (message instanceof ExtensionStatusEvent) {
            if (message != null && ((ExtensionStatusEvent) message).getExtension() != null) {
                if (((ExtensionStatusEvent) message).getExtension().equals(App.getInstance().profile.getExtension())) {
                    App.getInstance().dashboard.setEnabled(((ExtensionStatusEvent) message).isOn());
                    App.getInstance().serviceOne.refresh();
                    eventBus.post(new NoOpMarker());
                }
            }
            return;
        } else if (message instanceof VmWaitingEvent) {
            VmWaitingEvent event = (VmWaitingEvent) message;
            // Voicemail is refetched only when at least one new message waits for the user's own
            // extension. This is the only branch here that tolerates a null profile or a null
            // profile extension.
            if (event.getNewMessages() > 0 && event.getExtension() != null && App.getInstance().profile != null && App.getInstance().profile.getExtension() != null &&
                    App.getInstance().profile.getExtension().equals(event.getExtension())) {
                getVoicemailList();
            }
            return;
        } else if (message instanceof AsyncRequestStatus) {
            AsyncRequestStatus event = (AsyncRequestStatus) message;
            Logger.info(TAG, "AsyncRequestStatus=" + event.getAction());
            // Only the "event_async_req_status" event name is acted on. Other AsyncRequestStatus
            // messages skip to the checks below.
            if (event.getEvent().equals("event_async_req_status")) {
                if (event.getAction().equals("add_into_call")) {
                    App.getInstance().pwEventRouter.removeConferenceByNumber(((AsyncRequestStatus) message).getConferenceNumber());
                    Conference conf = App.getInstance().pwEventRouter.getConferenceByNumber(((AsyncRequestStatus) message).getConferenceNumber());
                    Logger.info(TAG, "CONFF conf=" + conf);
                    // If no conference with this number is registered, a new one is created with
                    // the dynamic-conference label as its name and then registered.
                    if (conf == null) {
                        conf = new Conference();
                        conf.setName(getString(R.string.dynamic_conference));
                        conf.setNumber(event.getConferenceNumber());
                        App.getInstance().pwEventRouter.addConference(conf);
                    }
                    // An existing participant with this number is updated in place, so a repeated
                    // status for the same number never adds a second entry.
                    Conference.Participant participant = conf.findParticipant(event.getNumber());
                    if (participant == null) {
                        participant = new Conference.Participant();
                        conf.getParticipants().add(participant);
                    }

                    // A number that matches a known extension shows that extension's number and
                    // name. Any other number is used as both caller id and caller name.
                    Extension extension = App.getInstance().getExtensionById(event.getNumber());
                    if (extension != null) {
                        participant.setCid(extension.getExtension());
                        participant.setCidName(extension.getName());
                    } else {
                        participant.setCid(event.getNumber());
                        participant.setCidName(event.getNumber());
                    }
                    participant.setStatus(event.getState());
                    participant.setStatusText(event.getStateText());

                    // A participant whose status is 5 is taken off the conference and an error
                    // naming them is posted. The name is "Name (ext)" for a known extension, for
                    // example "Sales (101)", otherwise the raw number.
                    if (participant.getStatus() == 5) {
                        conf.getParticipants().remove(participant);
                        Extension ext = App.getInstance().extensions.get(event.getNumber());
                        String name = event.getNumber();
                        if (ext != null) name = ext.getName() + " (" + ext.getExtension() + ")";
                        eventBus.post(new PwEvents.ErrorAddingIntoCall(getString(R.string.could_not_add_into_call, name, event.getStateText())));
                    }
                    // The update is posted whether or not the participant was removed, so views
                    // always re-read this conference.
                    eventBus.post(new PwEvents.ConferenceUpdatedByNumber(event.getConferenceNumber()));
                    return;
                }

                if (event.getAction().equals("start_conf")) {
                    event.getAsyncRequestType();
                    // Only async request type 1 builds the conference entry. Unlike add_into_call,
                    // there is no prior removal and no status-5 handling here.
                    if (event.getAsyncRequestType() == 1) {
                        Conference conf = App.getInstance().pwEventRouter.getConferenceByNumber(((AsyncRequestStatus) message).getConferenceNumber());
                        Logger.info(TAG, "CONFF conf=" + conf);
                        if (conf == null) {
                            conf = new Conference();
                            conf.setName(getString(R.string.dynamic_conference));
                            conf.setNumber(event.getConferenceNumber());
                            App.getInstance().pwEventRouter.addConference(conf);
                        }
                        Conference.Participant participant = conf.findParticipant(event.getNumber());
                        if (participant == null) {
                            participant = new Conference.Participant();
                            conf.getParticipants().add(participant);
                        }

                        Extension extension = App.getInstance().getExtensionById(event.getNumber());
                        if (extension != null) {
                            participant.setCid(extension.getExtension());
                            participant.setCidName(extension.getName());
                        } else {
                            participant.setCid(event.getNumber());
                            participant.setCidName(event.getNumber());
                        }
                        participant.setStatus(event.getState());
                        participant.setStatusText(event.getStateText());
                        eventBus.post(new PwEvents.ConferenceUpdatedByNumber(event.getConferenceNumber()));
                    }
                }
                if (event.getAction().equals("call")) {
                    eventBus.post(event);
                }
            }
        }

        if (message instanceof CallInfoEvent) {
            CallInfoEvent incomingCall = (CallInfoEvent) message;
            Logger.info(TAG, "-new-onPwEvent event name: " + incomingCall.getEvent());

            // The SIP call id maps back to the extension that was dialled. When it is known, that
            // extension is linked to the PW uid so later lookups by extension find this call.
            String ext = (String) App.getInstance().callsManager.getCallIdExtensions().get(incomingCall.getSipCallId());
            Logger.info(TAG, "ext=" + ext);
            if (!TextUtils.isEmpty(ext)) {
                App.getInstance().callsManager.getCallIds().put(ext, incomingCall.getUid());
            }
            Logger.info(TAG, "callsManager.getCallIds=" + App.getInstance().callsManager.getCallIds());

            Call call = incomingCall.toCall();
            App.getInstance().callsManager.addCall(call);
            Logger.info(TAG, "calls ATM: " + App.getInstance().callsManager.getCalls().size());
            eventBus.post(incomingCall);
        }
        if (message instanceof CallUpdatedEvent) {
            CallUpdatedEvent updatedCall = (CallUpdatedEvent) message;
            Logger.info(TAG, "-new-onPwEvent event name: " + updatedCall.getEvent());

            // The number is linked to the uid before the update, so lookups by number see the
            // updated call.
            App.getInstance().callsManager.getCallIds().put(updatedCall.getNumber(), updatedCall.getUid());
            App.getInstance().callsManager.updateCall(updatedCall);

            try {
                // The call notification is refreshed from the matching pjsua call. The match uses
                // the stored SIP call id when the call has one. Otherwise it uses a reverse lookup
                // in the SIP-id-to-uid map. Only the first match is used.
                Call call = App.getInstance().callsManager.getCallByUid(updatedCall.getUid());
                List<CallInfo> listCalls = getCalls();
                Logger.debug(TAG, "UpdatedCall:: " + call);
                Logger.debug(TAG, "PJSUACALLS:: " + listCalls);
                Logger.debug(TAG, "getSipCallIdsToUid:: " + App.getInstance().callsManager.getSipCallIdsToUid().entrySet());
                if (call != null && call.getSipCallId() != null) {
                    for (CallInfo c : listCalls) {
                        if (Objects.equals(c.getCallId(), call.getSipCallId())) {
                            NotificationHelper.getInstance(this).showCallNotification(c);
                            break;
                        }
                    }
                } else {
                    for (Map.Entry<String, String> h : App.getInstance().callsManager.getSipCallIdsToUid().entrySet()) {
                        if (Objects.equals(h.getValue(), updatedCall.getUid())) {
                            for (CallInfo c : listCalls) {
                                if (Objects.equals(c.getCallId(), h.getKey())) {
                                    NotificationHelper.getInstance(this).showCallNotification(c);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (PjSipException e) {
                // the call list is unavailable; no notification is updated
            }
            // The update is posted even when the pjsua call list could not be read.
            eventBus.post(updatedCall);
        }
        if (message instanceof CallStateEvent) {
            CallStateEvent call = (CallStateEvent) message;
            Logger.info(TAG, "-new-onPwEvent event name: " + call.getEvent());

            // Only a finished call is removed. List.remove relies on equals, so the fresh Call
            // from toCall() removes a stored call only if the two compare equal.
            if (call.getEvent().equals("event_call_finished")) {
                Call c = call.toCall();
                App.getInstance().callsManager.getCalls().remove(c);
                Logger.info(TAG, "calls ATM: " + App.getInstance().callsManager.getCalls().size());
            }
            eventBus.post(call);
        }
        if (message instanceof ConferenceParticipantEvent) {
            ConferenceParticipantEvent e = (ConferenceParticipantEvent) message;
            Logger.info(TAG, "-new-onPwEvent: " + e);

            // An unknown conference uid triggers a full call fetch. The join, leave, mute or
            // talking change below is still applied straight away.
            if (App.getInstance().pwEventRouter.getConferenceByUid(e.getUid()) == null) {
                fetchCalls();
            }

            if (e.getEvent().equals("event_conf_join")) {
                Conference.Participant participant = Conference.Participant.fromData(e);
                App.getInstance().pwEventRouter.addParticipant(e.getUid(), participant);
            }
            if (e.getEvent().equals("event_conf_leave")) {
                Conference.Participant participant = Conference.Participant.fromData(e);
                App.getInstance().pwEventRouter.removeParticipant(e.getUid(), participant);
            }
            if (e.getEvent().equals("event_conf_mute")) {
                App.getInstance().pwEventRouter.setParticipantMuted(e.getUid(), e.getParticipantUid(), e.isMuted());
            }
            if (e.getEvent().equals("event_conf_talking")) {
                App.getInstance().pwEventRouter.setParticipantTalking(e.getUid(), e.getParticipantUid(), e.isTalking());
            }
            eventBus.post(e);
        }

        // Do not handle messages if service is destroyed.
        if (destroyed) {
            Logger.debug(TAG, "PwService destroyed, not handling event");
            return;
        }

        if (message instanceof PwEvents.CallbackFailed) {
            eventBus.post(message);
            return;
        }
        if (message instanceof PwEvents.Reload) {
            fetchEnabledEnhancedServices();
            return;
        }
        if (message instanceof PwEvents.BlockCallerIdEvent) {
            PwEvents.BlockCallerIdEvent blockCallerIdEvent = (PwEvents.BlockCallerIdEvent) message;
            // Only a change for the user's own number updates the dashboard. "on" is the only
            // status treated as enabled.
            if (blockCallerIdEvent.callerNumber.equals(App.getInstance().profile.getExtension())) {
                App.getInstance().dashboard.setEnabled(blockCallerIdEvent.status.equals("on"));
                eventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }
            return;
        }
        if (message instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent callForwardingEvent = (PwEvents.CallForwardingEvent) message;
            // Only a change for the user's own number updates the dashboard. A mode other than
            // "on" turns the flag off.
            if (callForwardingEvent.forwardingNumber.equals(App.getInstance().profile.getExtension())) {
                App.getInstance().dashboard.setOn(callForwardingEvent.forwardingMode.equals("on"));
                eventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }
            return;
        }
        if (message instanceof PwEvents.LogoutRequest) {
            NotificationHelper.getInstance(this).showLoggedOutNotification();
            // commit() writes synchronously, so the quit flag is stored before LoggedOutEvent
            // reaches subscribers.
            preferences.edit().putBoolean("appQuit", true).commit();
            eventBus.post(new LoggedOutEvent());
            return;
        }
        if (message instanceof PwEvents.VoicemailWaiting) {
            getVoicemailList();
            return;
        }
        if (message instanceof PwEvents.PwDisconnected) {
            Logger.warn(TAG, "connection available: " + App.getInstance().isNetworkAvailable());
            // A reconnect is attempted only when a network is available and the profile is
            // complete. Otherwise the service stays disconnected and no ReconnectingEvent is
            // posted.
            if (App.getInstance().isNetworkAvailable() && App.getInstance().profile.isCompleted()) {
                connect();
                eventBus.post(new ReconnectingEvent());
            }
            return;
        }
        if (message instanceof AvatarChangeEvent) {
            AvatarChangeEvent e = (AvatarChangeEvent) message;
            // Objects.equals keeps this comparison from throwing when the profile has no
            // extension.
            if (Objects.equals(App.getInstance().profile.getExtension(), e.getFrom())) {
                Profile p = App.getInstance().profile;
                p.setAvatarFileName(e.getFileName());
                // The avatar change is persisted to preferences before the group chat icons are
                // rebuilt and subscribers are told.
                p.saveToPreferences();
                GroupChatIconUtils.INSTANCE.onCurrentUserAvatarChanged(App.getInstance().getApplicationContext(), App.getInstance().roomDb.getCurrentUserDao(),
                        App.getInstance().profile.getUserId(), App.getInstance().profile);
                eventBus.post(e);
            } else {
                App.getInstance().extensions.get(e.getFrom()).setAvatar(e.getFileName());
                eventBus.post(new PwEvents.AvatarsDownloaded());
            }
            return;
        }
        if (message instanceof PBXReloadEvent) {
            fetchExtensions();
            return;
        }
        if (message instanceof MobilePhonesChangedEvent) {
            MobilePhonesChangedEvent evt = (MobilePhonesChangedEvent) message;
            Logger.info(TAG, "MobilePhonesChangedEvent: " + evt);
            Logger.info(TAG, "profileExtension: " + App.getInstance().profile.getExtension());
            if (evt.getFrom().equals(App.getInstance().profile.getExtension())) {
                List<PhoneNumber> phones = new ArrayList<>();
                for (Map<String, String> item : evt.getPhones()) {
                    // Each item is expected to hold a single number-to-name pair. Only its first
                    // entry is read, with the key as the number and the value as the display name.
                    Map.Entry<String, String> entry = item.entrySet().iterator().next();
                    String phoneNumber = entry.getKey();
                    String phoneName = entry.getValue();
                    phones.add(new PhoneNumber(phoneNumber, phoneName));
                }
                saveNavSettings(phones);
                // This branch has no return, so the message also reaches the final repost at the
                // end of onMessage.
                EventBus.getDefault().post(new PwEvents.CallbackPhonesChangedEvent());
            }
        }

        // With chat disabled, none of these chat events reach ChatSyncManager. They fall through
        // to the checks below and are reposted unchanged.
        if (!App.getInstance().profile.isDisableChat()) {
            if (message instanceof SessionCreatedEvent) {
                ChatSyncManager.getInstance().handleNewChatSession((SessionCreatedEvent) message);
                return;
            }
            if (message instanceof GroupCreatedEvent) {
                ChatSyncManager.getInstance().createGroupChat((GroupCreatedEvent) message);
                return;
            }
            if (message instanceof GroupRenamedEvent) {
                ChatSyncManager.getInstance().handleGroupRenamed((GroupRenamedEvent) message, false);
                return;
            }
            if (message instanceof ParticipantLeftEvent) {
                ParticipantLeftEvent e = (ParticipantLeftEvent) message;
                // Subscribers are notified before ChatSyncManager updates its own state for the
                // leaving participant.
                EventBus.getDefault().post(new PwEvents.ChatParticipantLeft(e.getSessionId(), e.getParticipant()));
                ChatSyncManager.getInstance().handleParticipantLeft((ParticipantLeftEvent) message);
                return;
            }
            if (message instanceof ParticipantKickedEvent) {
                ParticipantKickedEvent e = (ParticipantKickedEvent) message;
                EventBus.getDefault().post(new PwEvents.ChatParticipantKicked(e.getSessionId(), e.getParticipant()));
                ChatSyncManager.getInstance().onParticipantKicked((ParticipantKickedEvent) message);
                return;
            }
            if (message instanceof ChatSessionsEvent) {
                ChatSessionsEvent e = (ChatSessionsEvent) message;
                EventBus.getDefault().post(new PwEvents.ChatSessionsDeleted(e.getSessions()));
                ChatSyncManager.getInstance().onSessionsDeleted((ChatSessionsEvent) message);
                return;
            }
            if (message instanceof SessionMutedEvent) {
                SessionMutedEvent e = (SessionMutedEvent) message;
                ChatSyncManager.getInstance().onReadReceipt(e);
                return;
            }
            if (message instanceof SessionTimestampEvent) {
                SessionTimestampEvent e = (SessionTimestampEvent) message;
                // The session is marked seen up to the event timestamp, and the same timestamp is
                // passed on with the pin change.
                ChatSyncManager.getInstance().markChatSeenUpTo(e.getSessionId(), e.getTimestamp());
                EventBus.getDefault().post(new PwEvents.ChatSessionsPinChanged(e.getSessionId(), e.getTimestamp()));
                return;
            }
            if (message instanceof ChatSessionEvent) {
                ChatSessionEvent e = (ChatSessionEvent) message;
                // This event carries no timestamp, so 0 is passed both for the seen mark and for
                // the pin change.
                ChatSyncManager.getInstance().markChatSeenUpTo(e.getSessionId(), 0L);
                EventBus.getDefault().post(new PwEvents.ChatSessionsPinChanged(e.getSessionId(), 0L));
                return;
            }
            if (message instanceof MessageIdsRequest) {
                MessageIdsRequest e = (MessageIdsRequest) message;
                ChatSyncManager.getInstance().deleteMessages(e, false);
                return;
            }
            if (message instanceof PinnedMessageEvent) {
                PinnedMessageEvent e = (PinnedMessageEvent) message;
                ChatSyncManager.getInstance().onMessagePinned(e);
                return;
            }
            if (message instanceof UnpinMessageEvent) {
                UnpinMessageEvent e = (UnpinMessageEvent) message;
                ChatSyncManager.getInstance().onUnpinnedEvent(e);
                return;
            }
            if (message instanceof SessionEvent) {
                SessionEvent e = (SessionEvent) message;
                ChatSyncManager.getInstance().onChatCleared(e);
                return;
            }
            if (message instanceof MessageReceivedEvent) {
                ChatSyncManager.getInstance().onMessageReceived((MessageReceivedEvent) message, false);
                return;
            }
            if (message instanceof ChatDeliveredEvent) {
                ChatSyncManager.getInstance().handleMessageUpdate((ChatDeliveredEvent) message);
                return;
            }
            if (message instanceof ChatListDeliveredEvent) {
                ChatSyncManager.getInstance().deleteLocalMessage((ChatListDeliveredEvent) message);
                return;
            }
            if (message instanceof ChatSentEvent) {
                ChatSyncManager.getInstance().onMessageSynced((ChatSentEvent) message);
                return;
            }
            if (message instanceof ChatSeenEvent) {
                ChatSyncManager.getInstance().onChatNameUpdated((ChatSeenEvent) message);
                return;
            }
            if (message instanceof TypingEvent) {
                TypingEvent e = (TypingEvent) message;
                // A typing indicator needs both a session id and a user id. An event missing
                // either is dropped.
                if (e.getSessionId() != null && e.getUserId() != null) {
                    ChatSyncManager.getInstance().subscriptionManager.setTyping(e.getSessionId(), e.getUserId());
                }
                return;
            }
            if (message instanceof CarbonCopyEvent) {
                ChatSyncManager.getInstance().onMessageSent((CarbonCopyEvent) message);
                return;
            }
            if (message instanceof CarbonSeenEvent) {
                ChatSyncManager.getInstance().onMessageSeen((CarbonSeenEvent) message, false);
                return;
            }
            if (message instanceof ParticipantJoinedEvent) {
                ChatSyncManager.getInstance().handleParticipantsJoined((ParticipantJoinedEvent) message);
                return;
            }
            if (message instanceof ParticipantAddedEvent) {
                ChatSyncManager.getInstance().handleParticipantsAdded((ParticipantAddedEvent) message, false);
                return;
            }
            if (message instanceof ChatSessionUnread) {
                ChatSyncManager.getInstance().onSessionRead((ChatSessionUnread) message);
                return;
            }
        }
        // Other SMS events
        if (message instanceof BaseSMSEvent) {
            // SMS events are handled on the network executor, off the thread that delivered the
            // message. The lambda captures the message itself.
            App.getInstance().getAppExecutors().networkExecutor().execute(() -> handleEvent(message));
            return;
        }

        if (message instanceof ExtensionPresenceEvent) {
            ExtensionPresenceEvent e = (ExtensionPresenceEvent) message;
            ExtensionPresence presence = e.getInfo();
            // The user's own presence is copied into the profile and saved. Presence for other
            // extensions is cached by extension number, and a later event replaces the earlier
            // one. A null presence is ignored.
            if (presence != null && presence.getExtension().equals(App.getInstance().profile.getExtension())) {
                Profile p = App.getInstance().profile;
                p.setPresenceStatusCode(presence.getStatusCode());
                p.setPresenceStatusMessage(presence.getStatusMessage());
                p.setPresenceOnlineStatus(presence.getOnlineStatus());
                p.setPresenceDesktopStatus(presence.getDesktopStatus());
                p.setPresenceMobileStatus(presence.getMobileStatus());
                p.setPresenceStatusIcon(presence.getStatusIcon());
                p.saveToPreferences();
                eventBus.post(new PwEvents.MyExtensionPresenceUpdated());
            } else if (presence != null) {
                App.getInstance().presences.put(presence.getExtension(), presence);
                eventBus.post(new PwEvents.ExtensionPresenceUpdated(presence.getExtension()));
            }
            return;
        }

        if (message instanceof ConnectionStateEvent) {
            ConnectionStateEvent e = (ConnectionStateEvent) message;
            // Any connection state event starts a file sync, whatever state it reports.
            startFileSync();
            return;
        }
        if (message instanceof CallRecordingStatusEvent) {
            CallRecordingStatusEvent event = (CallRecordingStatusEvent) message;

            if (event != null) {
                String callId = event.getUid();
                // A null or empty uid, or a uid with no tracked call, leaves recording state
                // unchanged and posts nothing.
                if (callId != null && callId.length() > 0) {
                    final Call call = App.getInstance().callsManager.getCallByUid(callId);
                    if (call != null) {
                        call.setCallRecord(event.getState());
                        sendCallRecordingEvent(call);
                    }
                }
            }
            return;
        }
        if (message instanceof CallRecordEvent) {
            CallRecordEvent e = (CallRecordEvent) message;
            e.dispose();
            App.getInstance().profile.setRecentsSyncTimestamp(e.getCall().getCallType());
            // The database write runs on the disk executor, so the save may finish after onMessage
            // returns.
            App.getInstance().getAppExecutors().diskExecutor().execute(() -> App.roomDb.getCallDao().saveCall(e.getCall()));

            return;
        }
        if (message instanceof TimestampEvent) {
            TimestampEvent e = (TimestampEvent) message;
            // toMillis() is called before the timestamp is read, so the sync timestamp and the
            // delete cutoff both use the value as it is after that call.
            e.toMillis();
            App.getInstance().profile.setRecentsSyncTimestamp(e.getTimestamp());
            // Calls older than the cutoff are deleted on the disk executor, after the sync
            // timestamp has already been updated on this thread.
            App.getInstance().getAppExecutors().diskExecutor().execute(() -> App.getInstance().roomDb.getCallDao().deleteCallsBefore(e.getTimestamp()));

            return;
        }
        if (message instanceof CountEvent) {
            CountEvent e = (CountEvent) message;
            int count = e.getCount();
            Profile profile = App.getInstance().profile;
            profile.setMissedCallCount(count);
            // The count is saved before notifications change, so a restart shows the same number.
            profile.saveToPreferences();
            // A count of zero also clears all missed call notifications. Other counts leave
            // existing notifications in place.
            if (count == 0) {
                NotificationHelper.getInstance(getBaseContext()).cancelMissedCallNotifications();
            }
            EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(count));
            return;
        }
        // A message that no branch above consumed is reposted unchanged for other subscribers.
        eventBus.post(message);
    }

}
