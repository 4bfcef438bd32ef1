package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ServiceLifecycleDispatcher;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.chat.ChatListItem;
import com.zenvavan.glocomgo.ui.chat.ChatFileSyncResponse;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.ItemsListener;
import com.zenvavan.glocomgo.utils.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Android service that owns the PW connection and the Pjsua SIP stack. It is also a LifecycleOwner
 * through a ServiceLifecycleDispatcher, so observers can bind to the service's lifecycle.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, LifecycleOwner {
    public static final String TAG = PwService.class.getSimpleName();

    private final ServiceLifecycleDispatcher lifecycleRegistry = new ServiceLifecycleDispatcher(this);
    private IBinder binder = new LocalBinder();
    EventBus eventBus = EventBus.getDefault();


    private static String answerAfterHeader = "answer-after=0";
    private static String glocomIdHeader = "x-glocom-id";

    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    private Pjsua pjsua;

    private PwConnection pwConnection;
    private boolean connected = false;
    private SysFeaturesResponse sysFeatures;


    private boolean keepAlive;

    /**
     * Copy-on-write lets listeners register or unregister while another thread iterates, with no
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    private int retryCount;

    /**
     * -1 means no call; hangupCall resets activeCallId to it.
     */
    private int lastCallId = -1;
    private int activeCallId = -1;


    private List<CodecPriorityActivity.CodecInfo> codecPriorities2 = null;
    private int lastConfPort = -1;


    private boolean callStatsEnabled;


    public interface CallStateListener {
        void onCallInfo(CallInfo callInfo);
    }

    /**
     * Reads the field into a local so a concurrent reset between the check and the call cannot
     * throw. Returns 0 when the SIP stack is not set.
     */
    public int getCallCount() {
        Logger.d(TAG, "getCallsCount");
        Pjsua pjsua = this.pjsua;
        if (pjsua != null) {
            return pjsua.callGetCount();
        }
        return 0;
    }

    public void sendDtmf(int callId, String value) throws PjSipException {
        Logger.d(TAG, "sendDtmf callId=" + callId + " digits=" + value);
        pjsua.callDialDtmf(callId, value);
    }

    /**
     * Returns the ConnectivityManager network type, or -1 when there is no active network.
     */
    int getActiveNetworkType2() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        }
        return -1;
    }


    /**
     * Builds the list lazily on first use. Callers get a copy, so changing it never touches the
     * cached list.
     */
    public List<CodecPriorityActivity.CodecInfo> getCodecPriorities2() {
        if (codecPriorities2 == null) {
            initSecondaryCodecs();
        }

        return new ArrayList<>(codecPriorities2);
    }

    public void setSelectedCodec(int id) {
        lastConfPort = id;
    }

    /**
     * Success and error both post DndSettingsUpdated, so listeners re-read the DND state whatever
     * the outcome.
     */
    public void setDndStatus(boolean dnd) {
        Logger.d(TAG, "setDndStatus dnd=" + dnd);
        PwCommandBody request = new PwCommandBody("cmd_dnd");
        request.getAction().v("actionid", "ACTION_DND");
        request.getAction().v("dnd", dnd ? "1" : "0");
        request.setActionId("ACTION_DND");
        pwConnection.createTypedRequest(request, PwResponse.class)
                .send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_DND call.enqueue onCompleted: " + pwResponse);
                eventBus.n(new PwEvents.DndSettingsUpdated());
            }

            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "ACTION_DND call.enqueue onError " + t);
                eventBus.n(new PwEvents.DndSettingsUpdated());
            }
        });
    }

    public void setReconnectEnabled(boolean enabled) {
        this.callStatsEnabled = enabled;
    }

    /**
     * The action id carries the session id, so requests for different sessions get different ids.
     * Without a connection this returns and the listener is never called.
     */
    public void fetchChatParticipants(String sessionId, final ItemsListener listener) {
        PwCommandBody body = new PwCommandBody("chat_action_participants");
        body.getAction().v("actionid", "CP_" + sessionId);
        body.getAction().v("session_id", sessionId);
        body.setActionId("CP_" + sessionId);
        PwConnection pwConnection = this.pwConnection;
        if (pwConnection == null) {
            return;
        }
        PwCommand<ChatListItem> pwCommand = pwConnection.createTypedRequest(body, ChatListItem.class);
        pwCommand.send(new PwCommand.PwCommandCallback<ChatListItem>() {


            @Override
            public void onCompleted(ChatListItem response) {

                listener.onItemsLoaded(response.getParticipants());
            }

            @Override
            public void onError(Throwable t) {
                listener.onLoadStarted();
            }
        });
    }

    public void hangupCall(int callId) throws PjSipException {
        Logger.d(TAG, "hangupCall callId=" + callId);
        // Cleared before the hangup, so it stays cleared even if hangupCall throws.
        activeCallId = -1;
        pjsua.hangupCall(callId, 0, null);
    }

    /**
     * True while a cellular call rings or is off-hook. False when no TelephonyManager is set.
     */
    public boolean isPhoneCallActive() {
        TelephonyManager telephonyManager = this.telephonyManager;
        return telephonyManager != null && (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    public void adjustMicLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustMicLevel level=" + level);
        pjsua.adjustMicLevel(0, level);
    }

    public void holdCall(int callId) throws PjSipException {
        Logger.d(TAG, "holdCall callId=" + callId);
        pjsua.callSetHold(callId, null);
    }

    /**
     * Only the first call while keepAlive is set stops the service; later calls do nothing.
     */
    public void stopAll() {
        Logger.d(TAG, "stopall startid:" + retryCount);
        if (keepAlive) {
            keepAlive = false;
            stopSelf();
        }
    }

    /**
     * Puts every call except callId on hold. Does nothing when callId is the only call.
     */
    public void holdCallsExcept(int callId) throws PjSipException {
        Logger.d(TAG, "holdCallsExcept callId=" + callId);
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            if (callIds[i] != callId) {
                pjsua.callSetHold(callIds[i], null);
            }
        }
    }

    public void stopForegroundService() {
        stopForeground(true);
    }

    public void adjustSpeakerLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustSpeakerLevel level=" + level);
        pjsua.adjustSpeakerLevel(0, level);
    }

    public void startFileSync() {
        enableAudioRoute();

        // With no chat session stored locally, the sync time is reset to 0, which forces a full
        // sync.
        if (App.getInstance().roomDb.chatSessionDao().getFirst() == null) {
            App.getInstance().profile.setLastChatSyncTime(0L);
        }
        long lastSyncTime = App.getInstance().profile.getLastChatSyncTime();
        if (lastSyncTime > 0L) {
            // synced within the last 24 hours (time in nanoseconds)
            if (lastSyncTime > AppUtils.currentTimeNanos() - (24 * 60 * 60 * 1000000000L)) {
                fetchChatSessions();
            } else {
                syncChatFiles();
            }
        } else {
            syncChatFiles();
        }

    }

    public void answerCall(int callId) throws PjSipException {
        adjustAudioLevels();
        int activeCallsCount = countActiveCalls();
        Logger.d(TAG, "answerCall callId=" + callId + " activeCallsCount=" + activeCallsCount);

        // Other calls go on hold before answering, so only the answered call stays active.
        if (activeCallsCount > 0) {
            holdCallsExcept(callId);
        }

        pjsua.answerCall(callId, 200);
        CallAudioController.getInstance(this).onCallAnswered();
    }

    public boolean isClientReady() {
        PwConnection pwConnection = this.pwConnection;
        // A missing connection counts as not ready.
        return pwConnection != null && pwConnection.isStateAtLeast(6);
    }

    /**
     * With a stored sync time, only sessions modified since then are requested; otherwise the
     * request asks for a count of 20.
     */
    public void syncChatFiles() {
        PwCommandBody body = new PwCommandBody("chat_action_sync");
        body.getAction().v("actionid", "CHAT_ACTION_FILE_SYNC");
        long lastSyncTime = App.getInstance().profile.getLastChatSyncTime();
        if (lastSyncTime > 0L) {
            body.getAction().u("modified_since", lastSyncTime);
        } else {
            body.getAction().u("count", 20);
        }
        body.setActionId("CHAT_ACTION_FILE_SYNC");
        PwCommand<ChatFileSyncResponse> pwCommand =
                pwConnection.createTypedRequest(body, ChatFileSyncResponse.class);
        // Paused before sending. Both failure paths call setSyncState, which resumes it; the
        // success path does not resume it here.
        pwConnection.pause();
        pwCommand.send(new PwCommand.PwCommandCallback<ChatFileSyncResponse>() {
            @Override
            public void onCompleted(ChatFileSyncResponse response) {
                if (response.isSuccess()) {
                    App.getInstance().pwServiceObservable.setValue(false);
                    ChatSyncManager.getInstance().downloadChatBackup(response);
                } else {
                    setSyncState(false);

                    // Only error 1002 posts ChatFileSyncFailed and disables the audio route. Error
                    // 169 sets the observable to true, other errors only reset the sync state.
                    if (response.getErrorCode() == 1002) {
                        EventBus.getDefault().n(new PwEvents.ChatFileSyncFailed());
                        disableAudioRoute();
                    } else if (response.getErrorCode() == 169) {
                        App.getInstance().pwServiceObservable.setValue(true);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.e(TAG, "" + t.getLocalizedMessage());
                setSyncState(false);
                disableAudioRoute();
                enableSpeakerRoute();
            }
        });
    }

    @Override
    public void onConnectFailed(boolean error, Throwable t) {
        Logger.d(TAG, "onPwDisconnected manualDisconnect=" + error + " error=" + t);
        connected = false;
    }

    @Override
    public void onError(Throwable t) {
        Logger.d(TAG, "onPwConnectionError error=" + t);
    }

    public void replaceCall(int replaced, int replacedBy) throws PjSipException {
        pjsua.transferReplaceCall(replaced, replacedBy);
    }

    public void setSyncState(boolean state) {
        ChatSyncManager.getInstance().setSyncing(state);
        PwConnection pwConnection = this.pwConnection;
        if (pwConnection != null) {
            pwConnection.resume();
        }
    }

    public void unregisterCallStateListener(CallStateListener listener) {
        Logger.d(TAG, "unregisterCallStateListener");
        if (!callStateListeners.remove(listener)) {
            Logger.w(TAG, "CallStateListener not found");
        }
    }


    @Override
    public void onInitResponse(List<f.d.c.o_2> jsonObjects) {
        // A server below version 7 triggers an async logout and skips the rest of init.
        if (!isVersionAtLeast7()) {
            App.getInstance().logoutAsync(null);
            return;
        }

        // Responses are handled first, so avatar recreation and the refresh run on updated data.
        handleResponses(jsonObjects);
        GroupChatIconUtils.INSTANCE.recreateAvatars(
                App.getInstance().getApplicationContext(),
                App.getInstance().roomDb.chatGroupDao(),
                App.getInstance().profile
        );
        App.getInstance().serviceOne.refresh();
        registerEventClasses();


        uploadPublicKey();
    }

    @Override
    public void onConnected() {
        Logger.d(TAG, "onPwConnected");
        PwConnection pwConnection = this.pwConnection;
        // Logs in when a connection exists; otherwise starts a new connection.
        if (pwConnection != null) {
            pwConnection.login();
        } else {
            connect();
        }

    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry.getLifecycle();
    }
}
