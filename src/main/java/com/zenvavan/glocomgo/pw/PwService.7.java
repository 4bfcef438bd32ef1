package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.f0;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.calls.events.CallStateChangedEvent;
import com.zenvavan.glocomgo.calllog.CallLogger;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.FetchChatMessagesResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.roomdb.FetchJob;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.chat.ChatListItem;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telcoswitch.callswitchcommunicator6.R;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, LifecycleOwner {
    public static final String TAG = PwService.class.getSimpleName();

    private final f0 lifecycleRegistry = new f0(this);

    private static String glocomIdHeader = "x-glocom-id";
    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private PwConnection pwConnection;
    private IBinder binder = new LocalBinder();
    boolean started;
    Handler handler;
    BroadcastReceiver broadcastReceiver;
    int callStateType = -1;
    EventBus eventBus = EventBus.getDefault();
    /**
     * Two worker threads serve avatar updates, so at most two such tasks run at once.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private boolean connected = false;
    private VolumeSettingsObserver volumeObserver;
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int elsewhereCallId = -1;
    private int bitrate = 0;
    private Timer timer;
    private int activeCallId = -1;
    private CallAudioController callNotifier;
    private boolean active;
    private int audioRouteCallId = -1;

    private TelephonyManager telephonyManager;

    private Pjsua pjsua;
    private int lastCallId = -1;

    private int recorderId = -1;
    private int retryCount;

    // Runs the periodic sync and reschedules itself every minute while the handler exists
    Runnable periodicSyncRunnable = new Runnable() {
        @Override
        public void run() {
            ChatSyncManager.getInstance().runPeriodicSync();
            runPeriodicCheck();
            // The handler is copied once so the null check and the post use the same reference.
            // The loop stops once the handler field is null.
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.postDelayed(PwService.this.periodicSyncRunnable, 60000L);
            }
        }
    };

    public static class BitrateChanged {
        public BitrateChanged(int bitrate) {
        }
    }

    /**
     * Only account index 0 is deleted, and only when at least one account exists. Failures are
     * logged and ignored.
     */
    public void removeAccount() {
        if(pjsua != null && pjsua.accountGetCount() > 0) {
            try {
                pjsua.accountDelete(0);
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void unregisterVolumeObserver() {
        Context context = getBaseContext();
        if (context == null) return;
        // The observer is unregistered only while flagged suppressed. Clearing the flag makes
        // repeated calls do nothing until it is set again.
        if (volumeObserver != null && volumeObserver.isSuppressed()) {
            Logger.info(TAG, "printLooper: unregisterVolumeClickListener: unregistring");
            context.getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver.setSuppressed(false);
        }
    }

    public static class CallClearedEvent {
    }

    public interface CallStateListener {
        void onCallInfo(CallInfo callInfo);
    }

    public void updateCodecPriorities() throws PjSipException {

        Logger.info(TAG, "updateCodecPriorities");
        String prioritiesJson = App.getInstance().preferences.getString("CODEC_PRIORITIES", "");
        // With no saved order, the default priorities are applied. In both branches the other
        // codecs are applied after the main list.
        if (TextUtils.isEmpty(prioritiesJson)) {
            List<CodecPriorityActivity.CodecInfo> codecInfos = getCodecPriorities();
            List<CodecPriorityActivity.CodecInfo> otherCodecs = getOtherCodecPriorities();
            for (int i = 0; i < codecInfos.size(); i++) {
                pjsua.setCodecPriority(codecInfos.get(i).codecId, codecInfos.get(i).priority);
            }

            for (int i = 0; i < otherCodecs.size(); i++) {
                pjsua.setCodecPriority(otherCodecs.get(i).codecId, otherCodecs.get(i).priority);
            }
        } else {
            CodecPriorityActivity.CodecInfo[] codecInfos;
            try{
                codecInfos = App.getInstance().gson.k(prioritiesJson,
                        CodecPriorityActivity.CodecInfo[].class);
            } catch(Exception e) {
                codecInfos = new CodecPriorityActivity.CodecInfo[0];
            }
            List<CodecPriorityActivity.CodecInfo> codecInfos1 = Arrays.asList(codecInfos);
            List<CodecPriorityActivity.CodecInfo> otherCodecs = getOtherCodecPriorities();
            for (int i = 0; i < codecInfos1.size(); i++) {
                // A saved order ranks codecs by list position. An enabled codec at index i gets
                // 128 - i, so the first gets 128 and the third gets 126, while a disabled codec
                // gets 0. If the JSON fails to parse, the list is empty and only the other codecs
                // below are set.
                pjsua.setCodecPriority(codecInfos1.get(i).codecId, codecInfos1.get(i).isEnabled() ? 128 - i : 0);
            }
            for (int i = 0; i < otherCodecs.size(); i++) {
                pjsua.setCodecPriority(otherCodecs.get(i).codecId, otherCodecs.get(i).priority);
            }
            pjsua.getCodecsInfo();
        }
    }

    public void updateRecentCallsAvatars() {
        // Runs off the main thread because it reads and writes the Room database. Only recents
        // that match a contact are updated.
        executor.execute(() -> {
            List<Recent> phoneNumbers = App.getInstance().roomDb.recentDao().getAll();
            Logger.info(TAG, "Updating phone number type recent calls without avatar after permissions are granted" + phoneNumbers);
            for(Recent r : phoneNumbers) {
                Contact contact = AppUtils.findContact(r.getNumber());
                if(contact != null) {
                    r.setName(contact.getName());
                    r.setAvatar(contact.getAvatar());
                    App.getInstance().roomDb.recentDao().update(r);

                }
            }
        });
    }

    public void updateSipRegistrationState(int statusCode, String statusText, int expires) {
        Logger.info(TAG, "updateProfileSipRegistrationState " +
                "statusCode=" + statusCode + " statusText=" + statusText + " expires=" + expires );
        String message = pjsua.getStatusText(statusCode);
        Logger.info(TAG, "message=" + message);
        // Checks run in order and the first match wins. A 200 marks the profile registered. Lost
        // network or expires 0 reports a disconnect with code 0, and every other case passes the
        // status code and pjsua's text.
        if (statusCode == 200) {
            App.getInstance().serviceOne.markRegistered();
        } else if (!App.getInstance().isNetworkAvailable() || expires == 0) {
            App.getInstance().serviceOne.showRegistrationError(false, 0,  getString(R.string.network_disconnected));
        } else if (App.getInstance().isWifiConnected() && !App.getInstance().preferences.getBoolean("sipOverMobile", true)) {
            App.getInstance().serviceOne.showRegistrationError(false, 0,  getString(R.string.sip_disabled_on_mobile));
        } else {
            App.getInstance().serviceOne.showRegistrationError(false, statusCode, message);
        }
    }


    public int makeCall(String callTo) throws PjSipException {
        Logger.info(TAG, "makeCall callee=" + callTo);

        // A call is refused with code -1 while a regular phone call is active, before any audio
        // mode is changed.
        if(isPhoneCallActive()) {
            throw new PjSipException(-1, getString(R.string.action_unavailable_while_phone_call));
        }


        adjustAudioLevels();

        AudioManager amgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        amgr.setMode(AudioManager.MODE_IN_COMMUNICATION);

        String destinationUri = "sip:" + callTo + "@" + App.getInstance().profile.getDomain();
        if(callTo.startsWith("*"))
            destinationUri = "sip:" + callTo + "@" + App.getInstance().profile.getDomain();
        // The caller ID override is one-shot unless CALLER_ID_NUMBER_ALWAYS is set. The flag is
        // cleared before the number is read, so the override is used up even when the stored
        // number is empty.
        if(App.getInstance().preferences.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            if(!App.getInstance().preferences.getBoolean("CALLER_ID_NUMBER_ALWAYS", false)) {
                App.getInstance().preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
            }
            String fromNumber = App.getInstance().preferences.getString("CALLER_ID_NUMBER", "");
            if (!TextUtils.isEmpty(fromNumber)) {
                // For user 100, number 5551234 and callee 200, the URI becomes
                // "sip:100*5551234*200@domain".
                destinationUri = "sip:" + App.getInstance().profile.getUsername() + "*" + fromNumber + "*" + callTo + "@"
                        + App.getInstance().profile.getDomain();
            }
        }
        // Existing calls are put on hold before the new call is placed.
        holdExistingCalls();
        Logger.info(TAG, "callee uri: " + destinationUri);
        int callId = pjsua.makeCall(0, destinationUri);
        App.getInstance().acquireWakeLocks();
        // activeCallId tracks the latest outgoing call and is reset to -1 when any call
        // disconnects.
        activeCallId = callId;
        return callId;
    }


    /**
     * The connected field serves here as an in-flight flag for chat fetch jobs rather than a
     * connection state. The synchronized check-and-set lets only one job run at a time, and every
     * path on the worker thread must clear it, or later calls are refused as already running.
     */
    public synchronized void executePendingChatSyncJob() {
            if (connected) {
                Logger.error(TAG, "executePendingChatSyncJob: SYNC ALREADY RUNNING");
                return;
            }
            connected = true;
            App.getInstance().getAppExecutors().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    // peek leaves the job in the table. It is removed later by ChatSyncManager or
                    // by the orphan branch below, so a failed send does not lose it.
                    FetchJob firstJob = App.roomDb.fetchJobDao().peek();
                    if (firstJob != null) {
                        // Drop the job when its chat session no longer exists
                        if(App.roomDb.chatSessionDao().findBySessionId(firstJob.getSessionId()) == null) {
                            // The orphaned job is deleted and an event is posted so the next
                            // queued job can be picked up. The flag is cleared before returning so
                            // that next run is not refused.
                            App.roomDb.fetchJobDao().deleteById(firstJob.getRowId());
                            EventBus.getDefault().n(new PwEvents.FetchChatMessagesFromPendingJob());
                            connected = false;
                            return;
                        }

                        PwCommandBody msgCmd = new PwCommandBody("chat_action_messages");
                        final String actionId = "ACTION_FETCH_" + firstJob.getSessionId();
                        msgCmd.getAction().putString("actionid", actionId);
                        msgCmd.getAction().putString("session_id", firstJob.getSessionId());
                        msgCmd.getAction().putInt("count", 20);

                        // Direction 2 fetches "down" and any other value fetches "up". Messages
                        // are requested in pages of 20.
                        if (firstJob.getDirection() == 2)
                            msgCmd.getAction().putString("direction", "down");
                        else
                            msgCmd.getAction().putString("direction", "up");

                        // last_msg_id is sent only when the job has one. Without it, the page
                        // starts from the server's default position.
                        if (firstJob.getLastMessageId() != null)
                            msgCmd.getAction().putString("last_msg_id", firstJob.getLastMessageId());

                        msgCmd.setActionId(actionId);
                        PwCommand pwCommand = pwConnection.createTypedRequest(msgCmd, FetchChatMessagesResponse.class);
                        Logger.error(TAG, "FETCH: " + firstJob.getSessionId() + " -- " + firstJob.getDirection());
                        pwCommand.send(new PwCommand.PwCommandCallback<FetchChatMessagesResponse>() {
                            @Override
                            public void onSuccess(FetchChatMessagesResponse response) {
                                connected = false;
                                if (response.isSuccessful()) {
                                    ChatSyncManager.getInstance().onFetchChatMessagesResponse(firstJob, response);
                                } else {
                                    ChatSyncManager.getInstance().handleFetchJobDone(firstJob.getRowId());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.error(TAG, "Error doing chat msg job:" + e.getMessage());
                                // The job is marked done only if the flag is still set. An error
                                // arriving after onSuccess has already cleared it does not finish
                                // the same job a second time.
                                if (connected) {
                                    connected = false;
                                    ChatSyncManager.getInstance().handleFetchJobDone(firstJob.getRowId());
                                }
                            }
                        });
                    } else {
                        // With no pending fetch jobs, the worker moves on to resending unsent chat
                        // messages.
                        connected = false;
                        ChatSyncManager.getInstance().resendPendingMessages();
                    }
                }
            });
    }

    public void uploadPublicKey() {
        Logger.info(TAG, "uploadPublicKey");

        FirebaseInstanceId.i().j().d(new f.d.a.b.i.f_2<com.google.firebase.iid.p_2>() {
            @Override
            public void b(com.google.firebase.iid.p_2 instanceIdResult) {
                String token = instanceIdResult.a();
                // An empty push token skips registration entirely, so no key is uploaded.
                if (TextUtils.isEmpty(token)) {
                    Logger.error(TAG, "Not uploading public key, token invalid");
                    return;
                }
                registerPushToken(token, App.getInstance().profile.getPublicKey());
            }
        });

    }


    public void fetchCallerIdNumbers() {
        Logger.info(TAG, "fetchCallerIdNumbers");

        PwCommandBody body = new PwCommandBody("cmd_get_callerid_numbers");

        pwConnection.createTypedRequest(body, CallerIdNumbersResponse.class).send(new PwCommand.PwCommandCallback<CallerIdNumbersResponse>() {
            @Override
            public void onSuccess(CallerIdNumbersResponse pwResponse) {
                Logger.info(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + pwResponse);
                if (pwResponse.isSuccessful()) {
                    // Only successful responses are posted. An error posts EnhancedServicesUpdated
                    // instead, so subscribers still get notified.
                    eventBus.n(pwResponse);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.info(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onError " + e);
                eventBus.n(new PwEvents.EnhancedServicesUpdated());
            }
        });

    }

    public void fetchCalls() {
        Logger.info(TAG, "fetchCalls");

        PwCommandBody body = new PwCommandBody("cmd_calls");
        body.setActionId("ACTION_CALLS");

        pwConnection.createTypedRequest(body, CallsResponse.class).send(new PwCommand.PwCommandCallback<CallsResponse>() {
            @Override
            public void onSuccess(CallsResponse callResponse) {
                Logger.info(TAG, "ACTION_CALLS call.enqueue onCompleted: " + callResponse);
                Logger.info(TAG, "ACTION_CALLS success: " + callResponse.isSuccessful());
                if(callResponse.isSuccessful()) {
                    App.getInstance().pwNotifier.setCalls(callResponse.getCalls());
                    syncConferences(callResponse.getConferences());
                }
                Logger.info(TAG, "calls in callsManager: " + App.getInstance().pwNotifier.getCalls());
                // ActiveCallsFetched is posted even for unsuccessful responses. On error it
                // carries the exception message and code -1.
                PwEvents.ActiveCallsFetched callsFetched = new PwEvents.ActiveCallsFetched();
                callsFetched.setCallsResponse(callResponse);
                eventBus.n(callsFetched);
            }

            @Override
            public void onError(Throwable e) {
                Logger.info(TAG, "call.enqueue onError " + e);
                PwEvents.PwResponse pwResponse = new PwEvents.ActiveCallsFetched();
                pwResponse.onMessage(e.getMessage());
                pwResponse.onErrorCode(-1);
                eventBus.n(pwResponse);
            }
        });
    }

    public void fetchChatParticipants(final long sessionRowId, final String sessionId) {
        PwCommandBody msgCmd = new PwCommandBody("chat_action_participants");
        // The action id is "CP_" plus the session id, for example "CP_abc". A null connection
        // skips the request, and errors are ignored.
        final String actionId = "CP_" + sessionId;
        msgCmd.getAction().putString("actionid", actionId);
        msgCmd.getAction().putString("session_id", sessionId);
        msgCmd.setActionId(actionId);

        if (pwConnection == null)
            return;
        PwCommand pwCommand = pwConnection.createTypedRequest(msgCmd, ChatListItem.class);
        pwCommand.send(new PwCommand.PwCommandCallback<ChatListItem>() {
            @Override
            public void onSuccess(ChatListItem chatListItem) {
                ChatSyncManager.getInstance().syncParticipants(sessionRowId, sessionId, chatListItem);
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind");
        return binder;
    }

    @Override
    public void onBitrateChanged(int newBitrate) {
        Logger.info(TAG, "onBitrateChanged newBitrate=" + newBitrate);
        // The latest bitrate is kept in the field before the event is posted.
        bitrate = newBitrate;
        eventBus.n(new BitrateChanged(newBitrate));
    }

    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.info(TAG, "onCallCompletedElsewhere callId=" + callId);
        // Only one id is held, so a later call completed elsewhere overwrites an earlier one. It
        // is consumed when that call disconnects, which suppresses its missed-call log and
        // notification.
        elsewhereCallId = callId;
    }

    @Override
    public void onCallMediaState(int callId, CallInfo callInfo) {
        Logger.info(TAG, "onCallMediaState callId=" + callId + " callInfo=" + callInfo);
    }

    @Override
    public void onCallState(int callId, final CallInfo callInfo) {
        Logger.error("TEMPORARY_NAME", "onCallState callId=" + callId + " callInfo=" + callInfo);

        String ext = AppUtils.normalizeNumber(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.info(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            // The caller ID map is keyed by call id. It is filled on every state change that
            // yields a normalized number.
            App.getInstance().pwNotifier.getCallerIdMap().put(callInfo.getCallId(), ext);
        }
        Logger.info(TAG, "informing " + callStateListeners.size() + " listeners..");
        // Listeners run on the main thread. The copy-on-write list lets listeners register or
        // unregister while this loop runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallStateListener l : callStateListeners) {
                    l.onCallInfo(callInfo);
                }
            }
        });
        // Invite session states: 1 calling, 4 connecting, 5 confirmed, 6 disconnected
        if (callInfo.getInvState() == 1 ||
                callInfo.getInvState() == 4) {
            NotificationHelper.getInstance(this).showCallNotification(callInfo);
        } else if (callInfo.getInvState() == 5) {

            startCallStatsCollecting(callInfo);

            NotificationHelper.getInstance(this).showCallNotification(callInfo);
            EventBus.getDefault().n(new CallStateChangedEvent());
        } else if (callInfo.getInvState() == 6) {
            App.getInstance().pwNotifier.getActiveCalls().remove(callInfo.getCallId());
            Logger.info(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");
            activeCallId = -1;
            // Only the call that owns the audio route resets it, so ending a second call leaves
            // the route of the remaining call untouched.
            if (callInfo.getId() == audioRouteCallId) {
                CallAudioController.getInstance(this).resetAudioRoute();
                audioRouteCallId = -1;
            }

            // A recorder id above -1 means a recording is open and must be destroyed. Resetting to
            // -1 keeps a later disconnect from destroying it twice.
            if (recorderId > -1) {
                try {
                    pjsua.recorderDestroy(recorderId);
                } catch (PjSipException e1) {
                    e1.printStackTrace();
                }
                recorderId = -1;
            }
            active = false;
            try {
                // In-call audio mode and the stats timer are torn down only when no active call
                // remains. If counting fails, audio stays in call mode.
                if (countActiveCalls() == 0) {
                    CallAudioController.getInstance(this).unsetAudioInCall();
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            NotificationHelper.getInstance(this).cancelCallNotification(callInfo.getRemoteInfo());
            // For incoming calls, "Normal call clearing" logs type 0 if the call connected and 2
            // otherwise. "Decline" logs 2. Any other ending logs 2 and shows a missed-call
            // notification unless the call completed elsewhere. Outgoing calls log type 1.
            if (callInfo.isRemoteOffer()) {
                if (!callInfo.getLastStatusText().equals("Normal call clearing")) {
                    if (callInfo.getLastStatusText().equals("Decline")) {
                        Logger.info(TAG, "onCallState: call Declined");
                        CallLogger.getInstance().logActiveCall(callInfo, 2);
                    } else {

                        boolean callCompletedElsewhere = false;
                        if (callId == elsewhereCallId) {
                            Logger.error(TAG, "Call completed elsewhere");
                            elsewhereCallId = -1;
                            callCompletedElsewhere = true;
                        }
                        if (!callCompletedElsewhere) {
                            CallLogger.getInstance().logActiveCall(callInfo, 2);
                            NotificationHelper.getInstance(this).showMissedCallNotification(callInfo);
                        }
                    }
                } else {
                    CallLogger.getInstance().logActiveCall(callInfo, callInfo.getConnectDuration() != 0 ? 0 : 2);
                }
            } else {
                CallLogger.getInstance().logActiveCall(callInfo, 1);
            }
            eventBus.n(new CallStateChangedEvent());
            eventBus.n(new CallClearedEvent());
        }
        // The call count is read one second after this state change. Wake locks are released only
        // if pjsua reports no calls at that moment.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int count = pjsua.callGetCount();
                Logger.info(TAG, "calls count: " + count);
                if (count == 0) {
                    Logger.info(TAG, "No more calls, releasing locks...");
                    App.getInstance().releaseWakeLocks();
                }
            }
        }, 1000);

        try {
            boolean activeIncomingCall = false;
            // Ringing stops when no call qualifies as incoming. If getCalls fails, the ringer is
            // left as it is.
            for (CallInfo ci : getCalls()) {
                boolean isConfCall = App.getInstance().pwNotifier.getActiveCalls().get(ci.getCallId()) != null;
                if (callInfo.isIncoming() || (callInfo.isEarly() && isConfCall)) {
                    activeIncomingCall = true;
                }
            }
            if (!activeIncomingCall) {
                callNotifier.stopRingAndUnfocus();
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCallTsxState(int callId, CallInfo callInfo) {
        Logger.info(TAG, "onCallTsxState callId=" + callId + " callInfo=" + callInfo);
    }

}
