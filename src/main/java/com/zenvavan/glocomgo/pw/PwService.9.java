package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.f0;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.common.events.StartPwServiceEvent;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.service.ConnectivityChanged;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.chat.ChatSessionResponse;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackNumber;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumbers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.utils.PjSipException;

/**
 * Background service that owns the PwConnection and the Pjsua instance. It turns EventBus events
 * into PW commands and posts the results back as events. It also reconnects on network changes and
 * updates notifications.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, LifecycleOwner {
    public static final String TAG = PwService.class.getSimpleName();
    private final f0 lifecycleRegistry = new f0(this);

    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;

    private PwConnection pwConnection;
    /**
     * Checked by the connectivity receiver, which can outlive the service.
     */
    private boolean destroyed = false;
    private int retryCount;
    private Pjsua pjsua;
    private VolumeSettingsObserver volumeSettingsObserver;
    private boolean connected = false;
    /**
     * Last network type seen by the connectivity receiver, taken from NetworkInfo.getType(). -1
     * means no network, or none seen yet.
     */
    int callStateType = -1;
    private int lastCallId = -1;
    private int bitrate = 0;

    private TelephonyManager telephonyManager;
    private int activeCallId = -1;

    EventBus eventBus = EventBus.getDefault();

    /**
     * Requests one chat session by id. Unsuccessful responses and errors are dropped without any
     * event.
     */
    public void fetchChatSession(String sessionId) {
        PwCommandBody getchatSession = new PwCommandBody("chat_action_get_session");
        getchatSession.getAction().addProperty("actionid", "ACTION_GET_SESSION");
        getchatSession.getAction().addProperty("session_id", sessionId);
        getchatSession.setActionId("ACTION_GET_SESSION");
        PwCommand chatSession = pwConnection.createTypedRequest(getchatSession, ChatSessionResponse.class);
        chatSession.send(new PwCommand.PwCommandCallback<ChatSessionResponse>() {
            @Override
            public void onCompleted(final ChatSessionResponse response) {
                if (response.isSuccessful()) {
                    // The fetched session is processed on the disk IO executor. Only after that
                    // does the pending sync job run, so it sees the stored messages.
                    App.getInstance().getAppExecutors().diskIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            ChatSyncManager.getInstance().processFetchedChatMessage(response.getChatSession());
                            executePendingChatSyncJob();
                        }
                    });

                }
            }

            @Override
            public void onError(Throwable error) {

            }
        });
    }

    BroadcastReceiver broadcastReceiver;

    void registerConnectivityReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "onReceive " + ConnectivityManager.CONNECTIVITY_ACTION);
                // The receiver can still fire after the service is destroyed. In that case only
                // the audio route is disabled and no reconnect is attempted.
                if (destroyed) {
                    Logger.warn(TAG, "PwService destroyed, not handling network change");
                    disableAudioRoute();
                    return;
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when there is no default network, which is treated as offline below.
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                ConnectivityChanged connectivityChanged = new ConnectivityChanged();
                // Marked connected before the check. If there is no active network, this object is
                // discarded and ConnectivityChanged(-1) is posted instead.
                connectivityChanged.setConnected();
                if (activeNetworkInfo != null) {
                    // connected to the internet
                    Logger.info(TAG, "currentNetworkType: " + callStateType + "  activeNetwork type: " + activeNetworkInfo.getType());
                    // Only a change of network type counts. A repeated broadcast for the same type
                    // neither reconnects nor posts ConnectivityChanged. For example, going from
                    // Wi-Fi (1) to mobile (0) reconnects, but a second Wi-Fi broadcast after Wi-Fi
                    // does nothing.
                    if (callStateType != activeNetworkInfo.getType()) {
                        callStateType = activeNetworkInfo.getType();

                        // A network change during logout, or while logged out, does not open a new
                        // connection.
                        if (App.getInstance().profile.isLoggedIn() && !App.getInstance().profile.isLoggingOut()) {
                            Logger.debug("TAG", "onReceive:Create and connect network changed");
                            connect();
                        }
                        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            connectivityChanged.setMobile();
                        } else {
                            connectivityChanged.setNonMobile();
                        }
                        eventBus.post(connectivityChanged);
                    }

                } else {
                    // no connection to internet
                    callStateType = -1;
                    App.getInstance().pwRegistration.setStatus(false, 0, "Network not available");
                    // The connection may not exist yet, for example when the network drops before
                    // the first connect.
                    if (pwConnection != null) {
                        pwConnection.disconnect(new PwConnection.DisconnectCallback() {
                            @Override
                            public void onDisconnected() {
                                Logger.debug(TAG, "PwConnection destroyed, no network connectivity");
                            }
                        });
                    }
                    disableAudioRoute();
                    eventBus.post(new ConnectivityChanged(-1));
                }
            }
        };
        // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive also runs right after
        // registering. Because callStateType starts at -1, that first delivery reconnects when the
        // user is logged in.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Synchronized so two callers cannot both pass the flag check. After the first registration
     * the flag is set, and later calls return early until it is cleared. Nothing happens if the
     * base context or the observer is null.
     */
    public synchronized void registerVolumeObserver() {
        Context context = getBaseContext();
        if (context != null && volumeSettingsObserver != null) {
            if (volumeSettingsObserver.isSuppressed())
                return;
            Logger.debug(TAG, "printLooper: registerVolumeClickListener: registring ...");
            ContentResolver contentResolver = context.getContentResolver();
            // true also delivers changes for every setting URI under Settings.System.
            contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeSettingsObserver);
            volumeSettingsObserver.setSuppressed(true);
        }
    }

    /**
     * Re-invites the chosen call and puts every other enumerated call on hold. If callId is not
     * among the calls, all of them are held. Unlike reinviteCall, activeCallId is left unchanged.
     * If pjsua throws partway through, the remaining calls are not touched.
     */
    public void focusCall(int callId) throws PjSipException {
        Logger.debug(TAG, "focusCall callId=" + callId);
        int[] calls = pjsua.enumCalls();
        for (int i = 0; i < calls.length; i++) {
            if (calls[i] == callId) {
                pjsua.callReinvite(calls[i]);
            } else {
                pjsua.callSetHold(calls[i], null);
            }
        }
    }

    public void reinviteCall(int callId) throws PjSipException {
        Logger.debug(TAG, "reinviteCall callId=" + callId);
        pjsua.callReinvite(callId);
        // Recorded only after callReinvite returns. If it throws, activeCallId keeps its previous
        // value.
        activeCallId = callId;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.NewSmsMessageNotify event) {
        NotificationHelper.getInstance(this).loadSmsThreadAvatar(event.thread, event.message);
    }

    /**
     * No thread mode is given, so these handlers run on the thread that posted the event.
     */
    @Subscribe(priority = 0)
    public void onEvent(PwEvents.NewChatMessageNotify event) {
        NotificationHelper.getInstance(this).loadChatAvatar(event.getChatSession(), event.getChatMessage(), false);
    }

    @Subscribe(priority = 0)
    public void onEvent(PwEvents.NewGroupChatMessagesNotify event) {
        NotificationHelper.getInstance(this).showGroupChatNotification(event.getChatSession());
    }

    @Subscribe(priority = 0)
    public void onEvent(PwEvents.FailedChatMessageNotify event) {
        NotificationHelper.getInstance(this).loadChatMessageNotification(event.getChatMessage());
    }

    @Subscribe(priority = 0)
    public void onEvent(PwEvents.FailedSmsMessageNotify event) {
        NotificationHelper.getInstance(this).loadSmsNotification(event.getSmsMessage());
    }

    @Subscribe(priority = 0)
    public void onEvent(PwEvents.NewGroupChatEventNotify event) {
        NotificationHelper.getInstance(this).showChatMessageNotification(event.getChatSession(), event.getSender(), event.getTimestamp(), event.isHandled());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckVoiceMail event) {
        Logger.debug(TAG, "onEvent GetVoiceMailEvent");
        // Voicemail is checked only while registered; otherwise the request is dropped.
        if (App.getInstance().pwRegistration.isRegistered()) {
            checkVoiceMail();
        } else {
            Logger.info(TAG, "pw not registered, not checking voicemail");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetVoicemailList event) {
        Logger.debug(TAG, "onEvent GetVoicemailList");
        getVoicemailList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchVoicemailFile event) {
        Logger.debug(TAG, "onEvent FetchVoicemailFileEvent");
        fetchVoicemailFile(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ArchiveVoicemail event) {
        Logger.debug(TAG, "onEvent ArchiveVoicemailsEvent");
        archiveVoicemails(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteVoicemail event) {
        Logger.debug(TAG, "onEvent DeleteVoicemailsEvent");
        deleteVoicemails(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RetryLogin event) {
        Logger.debug(TAG, "onEvent PwEvents.RetryLogin createAndConnect");
        connect();
    }

    /**
     * Only logged; no request is sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetEditions event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitiateCallback event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        placeCallbackCall(event.number);
    }

    /**
     * Only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEmptyMarker event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched event) {
        Logger.debug(TAG, "onEvent");
        NotificationHelper.getInstance(this).showVoicemailNotification(event.voicemails);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChangeAvatar event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        PwCommandBody cmd = new PwCommandBody("cmd_set_avatar");
        cmd.getAction().addProperty("data", encodeAvatarBase64(event.getAvatarUri()));
        // The format is always reported as jpg, whatever the source image was.
        cmd.getAction().addProperty("format", "jpg");
        PwCommand call = pwConnection.createTypedRequest(cmd, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "ACTION_SET_AVATAR call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    eventBus.post(new PwEvents.AvatarChangeResponse(true));
                } else {
                    eventBus.post(new PwEvents.AvatarChangeResponse(false, response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug(TAG, "ACTION_SET_AVATAR call.enqueue onError " + error);
                // getMessage() can be null, so the failure event may have no message.
                eventBus.post(new PwEvents.AvatarChangeResponse(false, error.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetMobilePhones event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        PwCommandBody cmd = new PwCommandBody("cmd_get_mobile_phones");
        PwCommand call = pwConnection.createTypedRequest(cmd, MobilePhonesResponse.class);
        call.send(new PwCommand.PwCommandCallback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.debug(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onCompleted: " + response);
                handleMobilePhonesResponse(response);
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onError " + error);
                // Errors reach listeners as GotMobilePhones carrying only the error message.
                eventBus.post(new PwEvents.GotMobilePhones(error.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetPhoneNumbers event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        // Each phone becomes its own single-key object mapping number to label, e.g.
        // [{"<number>":"Home"},{"<number>":"Work"}]. Duplicate numbers stay as separate entries.
        JsonArray phones = new JsonArray();
        for (CallbackNumber pn : event.phoneNumbers) {
            String number = pn.getNumber();
            // Numbers are formatted with the profile country code unless formatting is disabled;
            // otherwise they are sent as entered.
            if (!App.getInstance().profile.isNumberFormattingDisabled()) {
                number = PhoneNumbers.format(pn.getNumber(), App.getInstance().profile.getCountryCode());
            }
            JsonObject ob = new JsonObject();
            ob.addProperty(number, pn.getLabel());
            phones.add(ob);
        }
        PwCommandBody cmd = new PwCommandBody("cmd_set_mobile_phones");
        cmd.getAction().add("phones", phones);
        PwCommand call = pwConnection.createTypedRequest(cmd, MobilePhonesResponse.class);
        call.send(new PwCommand.PwCommandCallback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.debug(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    eventBus.post(new PwEvents.SetPhoneNumbersResponse(true));
                } else {
                    eventBus.post(new PwEvents.SetPhoneNumbersResponse(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onError " + error);
                eventBus.post(new PwEvents.SetPhoneNumbersResponse(error.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartStopPwEvents event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        // Events are only stopped while the app is in background and no call is active
        boolean stopAllEvents = true;
        if (!App.getInstance().inForeground && getCallCount() == 0)
            stopAllEvents = true;
        else stopAllEvents = false;

        Logger.warn(TAG, "APP IS IN FOREGROUND: " + App.getInstance().inForeground + " stopAllEvents:" + stopAllEvents);
        // Past this return stopAllEvents is always true, so the command below always carries start
        // = 0.
        if (!stopAllEvents) return;

        PwCommandBody cmd = new PwCommandBody("cmd_start_stop_events");
        cmd.getAction().addProperty("start", stopAllEvents ? 0 : 1);

        // The field is read once so the null check and the request use the same connection.
        PwConnection conn = pwConnection;

        if (conn != null) {
            PwCommand call = conn.createTypedRequest(cmd, MobilePhonesResponse.class);
            call.send(new PwCommand.PwCommandCallback<MobilePhonesResponse>() {
                @Override
                public void onCompleted(MobilePhonesResponse response) {
                    Logger.debug(TAG, "ACTION_START_STOP_EVENTS call.enqueue onCompleted: " + response);
                }

                @Override
                public void onError(Throwable error) {
                    Logger.debug(TAG, "ACTION_START_STOP_EVENTS call.enqueue onError " + error);
                }
            });
        }
    }

    /**
     * Only logged; no update check runs here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckForUpdates event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    /**
     * Only logged; no avatars are downloaded here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DownloadAvatars event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.BlockCallerId event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        PwCommandBody cmd = new PwCommandBody("cmd_block_callerid");
        // persist sends 2 whatever blocked is. Otherwise blocked maps to 1 and unblocked to 0.
        if (event.persist) cmd.getAction().addProperty("block", 2);
        else cmd.getAction().addProperty("block", event.blocked ? 1 : 0);

        PwCommand call = pwConnection.createTypedRequest(cmd, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onCompleted: " + response);
                // Success posts a bare update. Both the failure and error paths put the error
                // message into the event through withNumber.
                if (response.isSuccessful()) {
                    eventBus.post(new PwEvents.CallerIdSettingsUpdated());
                } else {
                    PwEvents.CallerIdSettingsUpdated updated = new PwEvents.CallerIdSettingsUpdated();
                    updated.withNumber(response.getErrorMessage());
                    eventBus.post(updated);
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onError " + error);
                PwEvents.CallerIdSettingsUpdated updated = new PwEvents.CallerIdSettingsUpdated();
                updated.withNumber(error.getMessage());
                eventBus.post(updated);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetCallForwardingEnabled event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        PwCommandBody cmd = new PwCommandBody("cmd_call_forwarding");
        cmd.getAction().addProperty("on", event.enabled ? 1 : 0);
        // cf_number is omitted when the number is null or empty, so only the on flag is sent.
        if (!TextUtils.isEmpty(event.forwardingNumber)) {
            cmd.getAction().addProperty("cf_number", event.forwardingNumber);
        }
        PwCommand call = pwConnection.createTypedRequest(cmd, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "ACTION_CALL_FORWARDING call.enqueue onCompleted: " + response);

                // Success is marked with acknowledge(). Failures carry the error message through
                // withNumber.
                if (response.isSuccessful()) {
                    PwEvents.CallForwardingSettingsUpdated updated = new PwEvents.CallForwardingSettingsUpdated();
                    updated.acknowledge();
                    eventBus.post(updated);
                } else {
                    PwEvents.CallForwardingSettingsUpdated updated = new PwEvents.CallForwardingSettingsUpdated();
                    updated.withNumber(response.getErrorMessage());
                    eventBus.post(updated);
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.debug(TAG, "ACTION_CALL_FORWARDING call.enqueue onError " + error);
                PwEvents.CallForwardingSettingsUpdated updated = new PwEvents.CallForwardingSettingsUpdated();
                updated.withNumber(error.getMessage());
                eventBus.post(updated);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckEnhancedServices event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchEnabledEnhancedServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartPwServiceEvent event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        moveToStartedState(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchDashboardData event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        fetchDashboardData();
    }

}
