package com.zenvavan.glocomgo.pw;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.events.IpChangeEvent;
import com.zenvavan.glocomgo.models.SmsAckEvent;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.ExtensionPresenceCustomStatus;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.FetchPresenceResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.chat.CallManager;
import com.zenvavan.glocomgo.ui.chat.ChatListItem;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.chat.PendingJobResponse;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.telcoswitch.callswitchcommunicator6.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.RegInfo;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.utils.PjSipException;

public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, LifecycleOwner {

    Handler handler;
    private final ServiceLifecycleDispatcher lifecycleRegistry = new ServiceLifecycleDispatcher(this);

    public static final String TAG = PwService.class.getSimpleName();
    boolean started;
    private IBinder binder = new LocalBinder();
    private PwConnection pwConnection;
    private Pjsua pjsua;

    SharedPreferences preferences;
    BroadcastReceiver broadcastReceiver;

    int callStateType = -1;

    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;

    public int callRecordingState;

    EventBus eventBus = EventBus.getDefault();

    private Timer timer;
    private CallAudioController callNotifier;

    private boolean destroyed = false;

    private Executor executor = Executors.newFixedThreadPool(2);

    private boolean connected = false;
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private VolumeSettingsObserver volumeSettingsObserver;

    //Network
    private ConnectivityManager connectivityManager;

    //Call
    private TelephonyManager telephonyManager;
    private PhoneStateCallListener phoneStateListener;
    private int lastCallId = -1;
    private int accountId = -1;
    private int activeCallId = -1;
    private static String glocomIdHeader = "x-glocom-id";
    private static String answerAfterHeader = "answer-after=0";

    private boolean keepAlive;
    private int retryCount;

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");

        destroyed = false;
        handler = new Handler();

        App.getInstance().pwService = PwService.this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        callStateType = getActiveNetworkType2();
        registerConnectivityReceiver();
        eventBus.register(this);
        NotificationHelper.getInstance(PwService.this).cancelLoggedOutNotification();
        NotificationHelper.getInstance(PwService.this).showServiceRunningNotification(PwService.this);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        lastCallId = getActiveNetworkType();
        registerConnectivityChangeReceiver();

        callNotifier = CallAudioController.getInstance(this);
        callNotifier.registerBluetoothStateReceiver();

        initPrimaryCodecs();
        initSecondaryCodecs();

        try {
            startPjsua();
        }
        catch (PjSipException e) {
            e.printStackTrace();
            Logger.e(TAG, "Error starting pjsua: " + e);
            App.getInstance().serviceOne.setStatus(false, accountId, e.getMessage());
        }

        // is SIP enabled and can we connect?
        if (!App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isWifiConnected()) {
            Logger.w(TAG, "Not adding account, SIP disabled for mobile");
        }
        else if (!App.getInstance().isNetworkAvailable()) {
            Logger.w(TAG, "Not adding account, no network connectivity");
        }
        else {
            try {
                addAccount("onCreate");
            }
            catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.getInstance().serviceOne.setStatus(false, accountId, e.getMessage());
            }
        }
        if (PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE) &&
                telephonyManager != null) {
            phoneStateListener = new PhoneStateCallListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        restartPeriodicTask();
        lifecycleRegistry.c();
        lifecycleRegistry.e();

        WorkManager.getInstance(this).l(CallManager.WORK_NAME).observe(this, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> list) {
                if (list != null) {
                    boolean running = false;
                    for (WorkInfo workInfo: list) {
                        if (workInfo.getState() != null && workInfo.getState().equals(WorkInfo.State.RUNNING)) {
                            running = true;
                            break;
                        }
                    }
                    CallManager.getInstance().setActive(running);
                }
                else {
                    CallManager.getInstance().setActive(false);
                }
            }
        });
        volumeSettingsObserver = new VolumeSettingsObserver(PwService.this, new Handler());
    }


    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        destroyed = true;
        lifecycleRegistry.d();
        eventBus.unregister(this);
        App.getInstance().pwService = null;
        CallAudioController.getInstance(this).stopRingAndUnfocus();
        CallAudioController.getInstance(this).unsetAudioInCall();

        if (pwConnection != null) {
            pwConnection.disconnect(new PwConnection.DisconnectCallback() {
                @Override
                public void onDisconnected() {
                    connected = false;
                    if (App.getInstance().serviceOne != null) {
                        App.getInstance().serviceOne.resetStatus(false, -1, "Service destroyed");
                    }
                    Logger.d(TAG, "PwConnection destroyed");
                }
            });
        }
        try {
            unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e) {
            Logger.w(TAG, "networkBroadcastReceiver not registered");
        }
        if (PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE) &&
                telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        NotificationHelper.getInstance(PwService.this).cancelCallNotifications();

        unregisterConnectivityChangeReceiver();
        App.getInstance().serviceOne.setStatus(false, 0, getString(R.string.network_disconnected));
        if (callNotifier != null)
            callNotifier.stop();
        pjsua.destroy2(0);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.getInstance(PwService.this).showServiceRunningNotification(PwService.this);
        Logger.d(TAG, "onStartCommand startId=" + startId);
        if (!keepAlive) keepAlive = true;
        retryCount = startId;
        if (!App.getInstance().profile.isLoggedOut()) {
            Logger.d(TAG, "onStartCommand:Create and connect app is connected");
            connect();
        }
        boolean sipDisabledOnMobile = !App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isWifiConnected();
        if (sipDisabledOnMobile) {
            Logger.w( TAG, "SIP disabled on mobile data, no-op");
            App.getInstance().serviceOne.setStatus( false, 0, getString(R.string.sip_disabled_on_mobile));
        }
        else if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("onStartCommand");
            }
            catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.getInstance().serviceOne.setStatus(false, accountId, e.getMessage());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind");
        return started;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind");
    }

    @Override
    public void onRegState(int accountId, RegInfo regInfo) {
        Logger.d(TAG, "onRegState accountId=" + accountId + " regInfo=" + regInfo);
        updateSipRegistrationState(
                regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration()
        );
    }

    private static class PwResponseCallback implements PwCommand.PwCommandCallback<PwResponse> {
        private WeakReference<PwService> pwServiceWeakReference;
        private ChatMessage chatMessage;

        PwResponseCallback(PwService pwService, ChatMessage chatMessage) {
            pwServiceWeakReference = new WeakReference<>(pwService);
            this.chatMessage = chatMessage;
        }

        @Override
        public void onCompleted(PwResponse response) {
            Logger.d(TAG, "onCompleted: SEND_MSG " + response);
            if (response.isSuccessful()) {
                if (pwServiceWeakReference.get() != null) {
                    pwServiceWeakReference.get().executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<ChatListItem> chatListItems = App.getInstance().roomDb.getChatListDao().getBySessionId(chatMessage.sessionId);
                            if (chatListItems.size() > 0) {
                                if (chatMessage.uid.equals(chatListItems.get(0).getLastMessageUid())) {
                                    chatListItems.get(0).setErrorCode(-1);
                                    chatListItems.get(0).setLastMessageDate(response.getMsgTimestamp());
                                    App.getInstance().roomDb.getChatListDao().update(chatListItems.get(0));
                                }
                            }
                            chatMessage.dateTime = response.getMsgTimestamp();
                            chatMessage.status = ChatMessage.Status.SENT;
                            chatMessage.errorCode = -1;
                            App.getInstance().roomDb.getChatMessageDao().update(chatMessage);
                            App.getInstance().roomDb.getOidMapDao().insert(chatMessage.oid, chatMessage.uid);
                        }
                    });
                }
            }
            else {
                Logger.w(TAG, "Error sending message: " + response.getErrorMessage());
                if (pwServiceWeakReference.get() != null) {
                    pwServiceWeakReference.get().executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<ChatListItem> chatListItems = App.getInstance().roomDb.getChatListDao().getBySessionId(chatMessage.sessionId);
                            if (chatListItems.size() > 0) {
                                if (chatMessage.uid.equals(chatListItems.get(0).getLastMessageUid())) {
                                    chatListItems.get(0).setErrorCode(response.getErrorCode());
                                    App.getInstance().roomDb.getChatListDao().update(chatListItems.get(0));
                                }
                            }
                            chatMessage.status = ChatMessage.Status.ERROR;
                            chatMessage.errorCode = response.getErrorCode();
                            if (response.getErrorCode() == 160) chatMessage.status = ChatMessage.Status.SENT;
                            App.getInstance().roomDb.getChatMessageDao().update(chatMessage);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(Throwable error) {
            Logger.e(TAG, "Error sending message: " + error);
            if (pwServiceWeakReference.get() != null) {
                pwServiceWeakReference.get().executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<ChatListItem> chatListItems = App.getInstance().roomDb.getChatListDao().getBySessionId(chatMessage.sessionId);
                        if (chatListItems.size() > 0) {
                            if (chatMessage.uid.equals(chatListItems.get(0).getLastMessageUid())) {
                                chatListItems.get(0).setErrorCode(ChatListItem.ERROR_SEND);
                                App.getInstance().roomDb.getChatListDao().update(chatListItems.get(0));
                            }
                        }
                        chatMessage.status = ChatMessage.Status.ERROR;
                        chatMessage.errorCode = ChatListItem.ERROR_SEND;
                        App.getInstance().roomDb.getChatMessageDao().update(chatMessage);
                    }
                });
            }
        }
    }

    @Override
    public void onIncomingCall(int accountId, int callId, CallInfo callInfo, String rxDataInfo) {
        Logger.d(TAG, "onIncomingCall accountId=" + accountId + " callId=" + callId + " callInfo=" + callInfo
                + " rxDataInfo=" + rxDataInfo);
        if (App.getInstance().preferences.getBoolean("IGNORE_INCOMING_CALLS", false)) {
            return;
        }

        String nrm = AppUtils.normalizeNumber(callInfo.getRemoteInfo());

        String extensionId = findValueByKey(rxDataInfo,glocomIdHeader);
        if (!TextUtils.isEmpty(extensionId)) {
           App.getInstance().pwNotifier.getNumberSessionMap().put(nrm, extensionId);
           if (callInfo != null) {
               App.getInstance().pwNotifier.getCallIdSessionMap().put(callInfo.getCallId(), extensionId);
           }
        }
        App.getInstance().pwNotifier.getCallIdRemoteMap().put(callInfo.getCallId(), callInfo.getRemoteInfo());

        int[] cIds = pjsua.enumCalls();
        Logger.d(TAG, "existing calls count: " + cIds.length);

        if (findValueByKey(rxDataInfo, answerAfterHeader).contains(answerAfterHeader) && cIds.length == 1) {
            Logger.d(TAG, "Answering call automatically...");
            App.getInstance().acquireWakeLocks();

            try {
                pjsua.answerCall(callId, 200);
                CallAudioController.getInstance(this).setAudioInCall();
                Intent intent = OngoingCallActivity.createShowCallIntent(this, callId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch (PjSipException e) {
                e.printStackTrace();
            }
        }
        else {
            int callCount = getCallCount();
            if ((callCount == 1) && !isPhoneCallActive()) {
                CallAudioController.getInstance(this).startRing("");
            }
            else if (callCount > 1 && !App.getInstance().preferences.getBoolean("CALL_WAITING_ENABLED", true)) {
                try {
                    pjsua.answerCall(callId, 486);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
                return;
            }
            else {
                CallAudioController.getInstance(this).playInCallTone(1);
            }
            Intent intent = IncomingCallActivity.createIntent(this, callId);
            startActivity(intent);
            NotificationHelper.getInstance(PwService.this).showCallNotification(callInfo);
        }
    }

    public void fetchChatSessions() {
        PwCommandBody command = new PwCommandBody("chat_action_sessions");
        command.getAction().addProperty("actionid", "ACTION_SESSIONS");
        long timestamp = App.getInstance().profile.getChatSyncTimestamp();
        if (timestamp > 0) {
            command.getAction().addProperty("modified_since", timestamp);
        }
        command.setActionId("ACTION_SESSIONS");
        PwCommand<PendingJobResponse> call = pwConnection.createTypedRequest(command, PendingJobResponse.class);
        pwConnection.pause();
        call.send(new PwCommand.PwCommandCallback<PendingJobResponse>() {
            @Override
            public void onCompleted(PendingJobResponse response) {
                if (response.isSuccessful()) {
                    App.getInstance().pwServiceObservable.setUnauthorized(false);
                    ChatSyncManager.getInstance().processPendingJobResult(response);
                    setSyncState(true);
                }
                else {
                    if (response.getErrorCode() == 169) {
                        App.getInstance().pwServiceObservable.setUnauthorized(true);
                        setSyncState(false);
                    }
                    else {
                        setSyncState(false);
                    }
                }
            }
            @Override
            public void onError(Throwable error) {
                setSyncState(false);
                disableAudioRoute();
                enableSpeakerRoute();
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SmsAckEvent event) {
        if (event.getEventIds() == null || event.getEventIds().isEmpty()) {
            return;
        }

        Logger.d(TAG, "onEvent SmsFetchProcessedEvent");
        PwCommandBody command = new PwCommandBody("cmd_sms_ack");
        command.getAction().addProperty("actionid", "ACTION_ACK");
        command.setActionId("ACTION_ACK");
        JsonElement eventIds = App.getInstance().gson.toJsonTree(event.getEventIds(), new TypeToken<List<Integer>>() {}.getType());
        if (!eventIds.isJsonArray()) {
            return;
        }
        command.getAction().add("event_ids", eventIds.getAsJsonArray());
        if (event.getMessageIds() != null && !event.getMessageIds().isEmpty()) {
            JsonElement messageIds = App.getInstance().gson.toJsonTree(event.getMessageIds(), new TypeToken<List<Integer>>() {}.getType());
            if (messageIds.isJsonArray()) {
                command.getAction().add("message_ids", messageIds.getAsJsonArray());
            }
        }

        PwCommand<PwResponse> call = pwConnection.createTypedRequest(command, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "onCompleted: cmd_sms_ack");
            }

            @Override
            public void onError(Throwable error) {
                Logger.d(TAG, "onError: cmd_sms_ack");
            }
        });
    }
    public void fetchExtensions() {
        Logger.d(TAG, "fetchExtensions");
        String checksum = "";
        if (App.getInstance().profile != null) {
            checksum = App.getInstance().profile.getExtensionsPwChecksum();
        }
        PwCommandBody command = new PwCommandBody("extensions");
        command.getAction().addProperty("actionid", "ACTION_EXTENSIONS");
        command.getAction().addProperty("checksum", checksum);
        command.setActionId("ACTION_EXTENSIONS");
        PwCommand<ExtensionsResponse> call = pwConnection.createTypedRequest(command, ExtensionsResponse.class);
        call.send(new PwCommand.PwCommandCallback<ExtensionsResponse>() {
            @Override
            public void onCompleted(ExtensionsResponse response) {
                Logger.d(TAG, "ACTION_EXTENSIONS call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processExtensionsResponse(response);
                        }
                    });
                }
                else {
                    Logger.w(TAG, "Error fetching extensions: " + response.getErrorMessage() + " (" +
                            response.getErrorCode() + ")");
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.e(TAG, "ACTION_EXTENSIONS call.enqueue onError " + error);
            }
        });
    }

    public void sendChatMessage(final ChatMessage chatMessage) {
        PwCommandBody command = new PwCommandBody("chat_action_send_msg");
        command.getAction().addProperty("actionid", "ACTION_SEND_MSG");
        command.getAction().addProperty("session_id", chatMessage.sessionId);
        command.getAction().addProperty("msg_id", chatMessage.uid);
        command.getAction().addProperty("msg_type", chatMessage.type);
        command.getAction().addProperty("body", chatMessage.body);
        command.setActionId("ACTION_SEND_MSG");
        PwCommand<PwResponse> call = pwConnection.createTypedRequest(command, PwResponse.class);
        call.send(new PwResponseCallback(this, chatMessage));
    }

    @Override
    public void onDisconnectedCallStats(int callId, CallStats callStats) {
        Logger.d(TAG, "onDisconnectedCallStats callId=" + callId + " callStats=" + callStats);
    }

    @Override
    public void onDtmf(int callId, int dtmf) {
        Logger.d(TAG, "onDtmf callId=" + callId + " dtmf=" + dtmf);
    }

    public void reAddAccount() throws PjSipException {
        Logger.d(TAG, "reAddAccount");
        if (pjsua.accountGetCount() == 0) {
            addAccount("reAddAccount");
        }
        else {
            pjsua.accountDelete(0);
            addAccount("reAddAccount");
        }
    }

    public void fetchPresence() {
        PwCommandBody command = new PwCommandBody("cmd_get_presence");
        command.getAction().addProperty("actionid", "PRESENCE_ACTION_FETCH_ALL");
        command.setActionId("PRESENCE_ACTION_FETCH_ALL");
        PwCommand<FetchPresenceResponse> call = pwConnection.createTypedRequest(command, FetchPresenceResponse.class);
        call.send(new PwCommand.PwCommandCallback<FetchPresenceResponse>() {
            @Override
            public void onCompleted(final FetchPresenceResponse response) {
                if (response.isSuccessful()) {
                    if (response.getExtensions() != null) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                for (ExtensionPresence presence : response.getExtensions()) {
                                    App.getInstance().presences.put(presence.getExtension(), presence);
                                    if (presence.getExtension().equals(App.getInstance().profile.getExtension())) {
                                        // save our current presence details
                                        Profile profile = App.getInstance().profile;
                                        profile.setPresenceStatusCode(presence.getStatusCode());
                                        profile.setPresenceStatusMessage(presence.getStatusMessage());
                                        profile.setPresenceOnlineStatus(presence.getOnlineStatus());
                                        profile.setPresenceDesktopStatus(presence.getDesktopStatus());
                                        profile.setPresenceMobileStatus(presence.getMobileStatus());
                                        profile.setPresenceStatusIcon(presence.getStatusIcon());
                                        profile.saveToPreferences();

                                        ArrayList<ExtensionPresenceCustomStatus> customStatuses = response.getStatuses();
                                        if (customStatuses != null) {
                                            if (App.getInstance().profile.getCustomStatuses() == null ||
                                                    !App.getInstance().profile.getCustomStatuses().equals(customStatuses)) {
                                                App.getInstance().profile.setCustomStatuses(customStatuses);
                                            }
                                        }
                                    }
                                }
                                eventBus.post(new PwEvents.ExtensionsPresenceRefreshed());
                            }
                        });


                    }
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }



    @Override
    public void onIpChangeProgress(int i, boolean b, IpChangeOpInfo ipChangeOpInfo) {
        Logger.d(TAG, "onIpChangeProgress ipChangeOpType=" + i + " status=" + b + " opInfo=" + ipChangeOpInfo);
        callRecordingState = i;
        eventBus.post(new IpChangeEvent(i, b, ipChangeOpInfo));
        boolean isActiveCall = getCallCount() > 0;
        boolean supportedMode = true;
        if (isActiveCall) {
            supportedMode = i == 0 || i == 5;
        }
        if(supportedMode) {
            if (i == 5 && activeCallId != -1) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reinviteCall(activeCallId);
                        }
                        catch (PjSipException e) {
                            Logger.e(TAG, "Error reinviting call "+ activeCallId + " after IP change ops");
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        }
    }

    public void fetchChatParticipants2(final long chatId, final String sessionId) {
        final PwCommandBody command = new PwCommandBody("chat_action_participants");
        command.getAction().addProperty("actionid", "CPG_" + sessionId);
        command.getAction().addProperty("session_id", sessionId);
        command.setActionId("CPG_" + sessionId);
        final PwCommand<ChatListItem> call = pwConnection.createTypedRequest(command, ChatListItem.class);
        call.send(new PwCommand.PwCommandCallback<ChatListItem>() {
            @Override
            public void onCompleted(ChatListItem response) {
                ChatSyncManager.getInstance().syncParticipants(chatId, sessionId, response);
                if (response.getParticipants() == null || response.getParticipants().size() == 0) return;
                final ArrayList<String> participantIds = new ArrayList<>();
                for (ChatListItem.Participant p : response.getParticipants()) {
                    if (!App.getInstance().profile.getUserId().equals(p.getUserId())) {
                        participantIds.add(p.getUserId());
                    }
                }
                if (participantIds.size() < 1) return;
                App.getInstance().getAppExecutors().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<Extension> extensions = App.getInstance().roomDb.getExtensionDao().getByUserIds(participantIds);
                        if (extensions == null || extensions.size() <= 0) return;
                        ArrayList<String> numbers = new ArrayList<>();
                        for (Extension ext : extensions) {
                            numbers.add(ext.getExtension());
                        }
                        PwEvents.StartConference startConference = new PwEvents.StartConference();
                        startConference.setParticipantNumbers(numbers);
                        startConference.setVideoEnabled(true);
                        EventBus.getDefault().post(startConference);
                    }
                });
            }
            @Override
            public void onError(Throwable error) {

            }
        });
    }

    public void registerCallStateListener(CallStateListener listener) {
        Logger.d(TAG, "registerCallStateListener");
        if (callStateListeners.contains(listener)) {
            Logger.w(TAG, "CallStateListener already registered");
        }
        else {
            callStateListeners.add(listener);
        }
    }

    public interface CallStateListener {
        void onCallInfo(CallInfo callInfo);
    }
}
