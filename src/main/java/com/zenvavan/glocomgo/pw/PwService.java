/*
 * Runs the app's long-lived Android service, which owns both links to the phone system: a
 * PwConnection that exchanges JSON commands and events with the server, and the pjsip stack
 * (Pjsua) that registers a SIP account and carries calls. onCreate starts pjsip and adds the
 * account. connect() opens the server link, onConnected logs in, and onInitResponse applies the
 * initial responses and registers event classes. onMessage turns server events into updates of
 * App-wide state and EventBus posts, while the @Subscribe handlers turn UI events into server
 * commands. pjsip callbacks drive ringing, notifications, call logging and stats.
 */
package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.Limits;
import com.zenvavan.glocomgo.calllog.CallStatsReport;
import com.zenvavan.glocomgo.network.ApiProvider;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.CallHistoryResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.MeetmeList;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SmsResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavItem;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telcoswitch.callswitchcommunicator6.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

import retrofit2.Callback;
import retrofit2.Response;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.model.FetchSMSEventsResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.utils.AppUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;
import org.pjsip.Account;
import org.pjsip.Credentials;
import org.pjsip.LoggingConfig;
import org.pjsip.PjsuaConfig;
import org.pjsip.call.CallStats;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import com.zenvavan.glocomgo.events.PwEventState;
import com.zenvavan.glocomgo.models.SmsAckEvent;
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.roomdb.VoicemailDao;
import com.zenvavan.glocomgo.ui.sms.SmsMessageWithSlide;
import com.zenvavan.glocomgo.utils.PhoneNumbers;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import android.content.IntentFilter;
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
import com.zenvavan.glocomgo.pw.events.SmsDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.SmsSentEvent;
import com.zenvavan.glocomgo.pw.events.TimestampEvent;
import com.zenvavan.glocomgo.pw.events.TypingEvent;
import com.zenvavan.glocomgo.pw.events.UidEvent;
import com.zenvavan.glocomgo.pw.events.UnpinMessageEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import java.util.HashSet;
import org.pjsip.AccountInfo;
import org.pjsip.media.SrtpInfo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import com.zenvavan.glocomgo.ui.chat.ChatListItem;
import com.zenvavan.glocomgo.ui.chat.ChatFileSyncResponse;
import com.zenvavan.glocomgo.utils.ItemsListener;
import com.zenvavan.glocomgo.events.LoggedOutEvent;
import com.zenvavan.glocomgo.events.ReconnectingEvent;
import com.zenvavan.glocomgo.models.NoOpMarker;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import java.util.Objects;
import com.zenvavan.glocomgo.calls.events.CallStateChangedEvent;
import com.zenvavan.glocomgo.calllog.CallLogger;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.FetchChatMessagesResponse;
import com.zenvavan.glocomgo.roomdb.FetchJob;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import android.Manifest;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.zenvavan.glocomgo.events.IpChangeEvent;
import com.zenvavan.glocomgo.pw.model.ExtensionPresenceCustomStatus;
import com.zenvavan.glocomgo.pw.model.FetchPresenceResponse;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.ui.chat.CallManager;
import com.zenvavan.glocomgo.ui.chat.PendingJobResponse;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import java.lang.ref.WeakReference;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.RegInfo;
import org.pjsip.transport.IpChangeOpInfo;
import android.content.ContentResolver;
import android.provider.Settings;
import com.zenvavan.glocomgo.common.events.StartPwServiceEvent;
import com.zenvavan.glocomgo.service.ConnectivityChanged;
import com.zenvavan.glocomgo.ui.chat.ChatSessionResponse;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackNumber;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import android.widget.Toast;
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.PinReorderChatSessionResponse;
import com.zenvavan.glocomgo.pw.model.CallRecordingResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.roomdb.MessageAttachment;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;
import android.os.Bundle;
import com.zenvavan.glocomgo.events.app.DisconnectEvent;
import com.zenvavan.glocomgo.events.ToggleEvent;
import com.zenvavan.glocomgo.events.TransferEvent;
import com.zenvavan.glocomgo.pw.model.MarkAsUnreadResponse;

/**
 * Implements the server connection's message and listener callbacks and PjsuaListener, so one
 * object receives both server traffic and SIP callbacks. Being a LifecycleOwner lets onCreate
 * observe WorkManager LiveData with this service as the owner.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, LifecycleOwner {

    public final static String TAG = PwService.class.getSimpleName();
    /**
     * Header name that onIncomingCall looks up in the incoming request text. Its value is stored
     * as the call's uid, keyed both by the normalized caller number and by the SIP Call-ID.
     */
    private static String glocomIdHeader = "x-glocom-id";
    /**
     * onIncomingCall auto-answers only when findValueByKey, searching for this text, returns a
     * value that itself contains this text. The new call must also be the only call.
     */
    private static String answerAfterHeader = "answer-after=0";
    /**
     * Public; onIpChangeProgress overwrites it with each IP-change operation type it receives.
     */
    public int callRecordingState;
    /**
     * Drives getLifecycle(). onCreate moves it through create and start before observing LiveData,
     * and onDestroy moves it to destroyed so the observer is removed.
     */
    private final ServiceLifecycleDispatcher lifecycleRegistry = new ServiceLifecycleDispatcher(this);
    /**
     * Created once by connect() and reused afterwards, including after disconnects. It stays null
     * until connect() runs; handlers that check it skip their request, and the rest need it to be
     * set.
     */
    private PwConnection pwConnection;
    /**
     * Set by startPjsua and replaced on each restartPjsua; onDestroy destroys it. getCallCount and
     * removeAccount tolerate null, but most other callers use it without a check.
     */
    private Pjsua pjsua;
    /**
     * retryCount keeps the latest startId from onStartCommand, so stopSelf(retryCount) stops only
     * if no newer start arrived. savedRingerMode stays -1 until disableRinger saves a mode.
     * elsewhereCallId holds the call reported by onCallCompletedElsewhere until onCallState
     * consumes it.
     */
    private int retryCount, savedRingerMode = -1, elsewhereCallId = -1;
    /**
     * Parsed from the sys_info init response. sendUsageReport and fetchBrandingInfo read its
     * license and versions, so they run only after that branch sets it.
     */
    private SysInfo sysInfo;
    /**
     * Kept from the cmd_pbxware_config init response after loadConfigValues, which the
     * getConfigValue calls read from.
     */
    private PbxwareConfig pbxwareConfig;
    private SysFeaturesResponse sysFeatures;
    /**
     * Assigned in onCreate. onCallState uses it to stop ringing once no incoming or early
     * conference call remains, and onDestroy stops it.
     */
    private CallAudioController callNotifier;
    private ConnectivityChangeReceiver connectivityReceiver;
    private TelephonyManager telephonyManager;
    private PhoneStateCallListener phoneStateListener;
    private ConnectivityManager connectivityManager;
    /**
     * Gate checked on every stats tick; while it is false the timer keeps firing but records
     * nothing. setReconnectEnabled is what sets it.
     */
    private boolean callStatsEnabled;
    /**
     * Per-call stats reports keyed by the SIP Call-ID string. They are filled from the stats Timer
     * thread and handed out live by getEntryMap.
     */
    private Map<String, CallStatsReport> callStatsByCallId = new HashMap<>();
    /**
     * Last value from onBitrateChanged. Each stats sample divides it by 1000, so 24000 is stored
     * as 24.0.
     */
    private int bitrate = 0;
    /**
     * pjsip recorder id while a call is being recorded to a WAV file, -1 otherwise. onCallState
     * destroys the recorder on disconnect and resets this.
     */
    private int recorderId = -1;
    /**
     * Call that the reinvite after an IP change targets. makeCall, reinviteCall and
     * setActiveCallId set it; hangup and disconnect reset it to -1.
     */
    private int activeCallId = -1;
    /**
     * Passed to setSipStatus when starting pjsip or adding the account fails. addAccount keeps the
     * id pjsip returns in a local variable, so this field keeps -1.
     */
    private int accountId = -1;
    /**
     * Codec lists built lazily. getCodecPriorities and getCodecPriorities2 return copies, so
     * callers cannot reorder the stored lists.
     */
    private List<CodecPriorityActivity.CodecInfo> codecPriorities = null;
    private List<CodecPriorityActivity.CodecInfo> codecPriorities2 = null;
    /**
     * Set by onStartCommand. stopAll and clearAvatarsAndVoicemailFiles stop the service only while
     * it is true. stopAll and the DisconnectEvent handler clear it.
     */
    private boolean keepAlive;

    /**
     * Returned by onBind, so clients in the same process get this service instance directly and
     * call its public methods.
     */
    public class LocalBinder extends Binder {
        public PwService getService() {
            return PwService.this;
        }
    }

    /**
     * One binder instance serves every bind.
     */
    private IBinder binder = new LocalBinder();
    /**
     * Last active network type seen by the server-link receiver, or -1 while there is no network.
     * In that receiver, only a change of type triggers connect().
     */
    int callStateType = -1;
    EventBus eventBus = EventBus.getDefault();
    /**
     * Set false in onCreate and true in onDestroy. Once it is true, onMessage drops most events
     * and the server-link receiver ignores broadcasts.
     */
    private boolean destroyed = false;
    /**
     * Two worker threads that parse and store extension, voicemail and presence data off the
     * caller's thread. Tasks on it may run at the same time.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    /**
     * Busy flag for executePendingChatSyncJob: it is set when a job fetch starts and cleared when
     * the fetch ends. onConnectFailed and the onDestroy disconnect callback also clear it.
     */
    private boolean connected = false;
    /**
     * Copy-on-write, so the main-thread loop in onCallState can iterate while listeners register
     * or unregister.
     */
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper. It carries listener fan-out, delayed reinvites, ringer changes and
     * tones that start from pjsip or telephony callbacks.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastCallId = -1;
    private int heldCallId = -1;
    /**
     * One stats Timer for all calls; a non-null value means collection was started, and
     * startCallStatsCollecting then returns early. onCallState cancels and clears it when no
     * confirmed call remains.
     */
    private Timer timer;

    /**
     * Receives every pjsip call-state change, always on the main thread through mainHandler.
     */
    public interface CallStateListener {
        void onCallInfo(final CallInfo callInfo);
    }

    /**
     * Returned from onUnbind; while it is false, Android does not call onRebind for later binds.
     */
    boolean started;

    /**
     * Set when startRecording begins a recording, so later stats ticks do not start another.
     * onCallState clears it on each disconnect.
     */
    private boolean active;

    Handler refreshHandler;

    /**
     * The server-link connectivity receiver from registerConnectivityReceiver. onDestroy and the
     * DisconnectEvent handler unregister it inside try blocks, because either may run after the
     * other already has.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Default SharedPreferences, assigned in onCreate. sendUsageReport, restartPjsua,
     * processExtensionsResponse and the logout path use this field; the rest of the class uses
     * App's preferences.
     */
    SharedPreferences preferences;

    /**
     * Puts back the ringer mode that disableRinger saved. It is called only from the idle phone
     * state, and only when savedRingerMode is above -1.
     */
    private void restoreRinger() {
        Logger.debug(TAG, "restoreRinger");
        ((AudioManager) getSystemService("audio")).setRingerMode(savedRingerMode);
    }

    /**
     * Converts each number to its list-item form with the base context and hands all of them to
     * the DAO's asynchronous replace.
     */
    private void savePhoneNumbers(List<PhoneNumber> phoneNumbers) {
        List entities = new ArrayList<>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            entities.add(phoneNumber.toListItem(getBaseContext()));
        }
        App.getInstance().roomDb.getCallbackPhoneNumberDao().replaceAllAsync(entities);
    }

    /**
     * Returns the ConnectivityManager type of the active network, or -1 when there is none. It
     * needs connectivityManager, which onCreate assigns before the SIP receiver is registered.
     */
    private int getActiveNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    /**
     * Re-sends each stored pending SMS by posting SendSms, which onEvent(SendSms) turns into
     * cmd_send_sms. It does nothing while the app reports offline, so pending messages wait for
     * the next fetchNewSms.
     */
    private void sendPendingSms() {
        if (App.getInstance().isOnline()) {
            for (SmsMessage message : App.getInstance().roomDb.getSmsStore().getPendingMessages()) {
                EventBus.getDefault().post(new PwEvents.SendSms(message));
            }
        }
    }

    /**
     * Registers this device's push token and public key with the server, and only logs the reply.
     * Called from uploadPublicKey, and when a token update arrives while the link is
     * authenticated.
     */
    private void registerPushToken(String token, String publicKey) {
        final PwCommandBody cmd = new PwCommandBody("cmd_pns_register_token");
        cmd.getAction().addProperty("token", token);
        cmd.getAction().addProperty("app_id", "YOUR_APP_ID");
        cmd.getAction().addProperty("public_key", publicKey);
        cmd.getAction().addProperty("version", "6.4+build.240");
        cmd.getAction().addProperty("os", "android");
        // Read from App preferences at send time (default true), so toggling push notifications
        // takes effect on the next registration.
        cmd.getAction().addProperty(
                "notifiable",
                App.getInstance().preferences.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)
        );
        pwConnection.createTypedRequest(cmd, PwResponse.class).send(
                new PwCommand.PwCommandCallback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse response) {
                        Logger.info(
                                TAG,
                                "ACTION_TOKEN call.enqueue onCompleted: " +
                                        response
                        );
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(TAG, "ACTION_TOKEN call.enqueue onError " + e);
                    }
                }
        );
    }

    /**
     * Posts a usage report at most once per 23 hours. It reads sysInfo, so it runs only after the
     * sys_info branch sets it. It also reads the service's own preferences field, which onCreate
     * sets.
     */
    private void sendUsageReport() {
        Logger.debug(TAG, "sendUsageReport");
        // A missing value gives 0, so the first call after install always passes the time check.
        long time = preferences.getLong("LAST_REPORT_TIME", 0L);
        JsonObject report = new JsonObject();
        report.addProperty("brand", Limits.maxRetries);
        report.addProperty("build", "240");
        report.addProperty("commit", "");
        report.addProperty("edition", 8);
        report.addProperty("hash", App.getInstance().getDeviceId());
        report.addProperty("license", sysInfo.getLicense());
        report.addProperty("os", App.getInstance().getOsVersion());
        report.addProperty("device", App.getInstance().getDeviceModel());
        report.addProperty("pbxware_version", sysInfo.getPbxwareVersion());
        report.addProperty("platform", 3);
        report.addProperty("pwproxy_api", "" + sysInfo.getApiVersion());
        report.addProperty("version", "6.4+build.240");

        // The report is built and logged on every call, and the window is checked only afterwards.
        // 82,800,000 ms is 23 × 3,600,000. A call 22 hours after the last report (79,200,000 ms)
        // returns early; one 24 hours after sends.
        Logger.info(TAG, "report: " + report.toString());

        // report usage every 23 hours
        if ((System.currentTimeMillis() - time) < 82800000L) {
            Logger.warn(TAG, "usage report timeout not expired");
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Logger.debug(TAG, "SEND REPORT:");
        // The fields go out form-encoded through the upload API. onResponse only logs the body and
        // closes the raw response.
        ApiProvider.getUploadApi().postWithFields("https://reports.vendor.example/counter/v2/usage.json", headers, report).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug(TAG, "sendReport onResponse " + String.valueOf(response.body()));
                try {
                    response.raw().body().close();
                } catch (Exception ex) {
                    // closing is best effort
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                Logger.debug(TAG, "sendReport onFailure " + t);
            }
        });

        // The timestamp is saved right after enqueueing and before any reply, so a failed upload
        // still waits another 23 hours.
        preferences.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * Returns the trimmed text after ':' on the first line that contains the key, or "" if none does.
     */
    private String findValueByKey(String src, String key) {
        // Each line is tested with a case-sensitive substring match, so the key also matches
        // inside a longer header name or inside a value.
        String[] rows = src.split("\n");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].contains(key)) {
                // Returns only the piece between the first and second ':'. For "x-glocom-id: 42"
                // that is "42". A matching line without ':' throws ArrayIndexOutOfBoundsException.
                return rows[i].split(":")[1].trim();
            }
        }
        return "";
    }

    /**
     * Default enabled codecs with pjsip priorities 128 down to 125, so Opus is offered first.
     * updateCodecPriorities applies them when no CODEC_PRIORITIES preference is saved.
     */
    private void initPrimaryCodecs() {
        if (codecPriorities == null) {
            codecPriorities = new ArrayList<>();
            // A higher number wins in pjsip's codec order, so this list is already sorted by
            // preference.
            codecPriorities.add(new CodecPriorityActivity.CodecInfo("Opus", "opus/48000/2", 128));
            codecPriorities.add(new CodecPriorityActivity.CodecInfo("G.722", "G722/16000/1", 127));
            codecPriorities.add(
                    new CodecPriorityActivity.CodecInfo("G.711 ulaw", "PCMU/8000/1", 126));
            codecPriorities.add(
                    new CodecPriorityActivity.CodecInfo("G.711 alaw", "PCMA/8000/1", 125));
        }
    }

    /**
     * Requests the voicemail list. A successful reply goes to storeVoicemails, and failures are
     * only logged. VmWaitingEvent, VoicemailWaiting and GetVoicemailList trigger it.
     */
    private void getVoicemailList() {
        Logger.debug(TAG, "getVoicemailList");
        PwCommandBody cmd = new PwCommandBody("cmd_vm_list");
        pwConnection.createTypedRequest(cmd, VoicemailResponse.class).send(
                new PwCommand.PwCommandCallback<VoicemailResponse>() {
                    @Override
                    public void onCompleted(VoicemailResponse response) {
                        Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_LIST" +
                                " call.enqueue onCompleted: " +
                                response);
                        // Only a successful reply is stored; on failure the local voicemails stay
                        // as they were.
                        if (response.isSuccessful()) {
                            storeVoicemails(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.debug(TAG,
                                "JSON_FIELD_VOICEMAIL_LIST" + " call.enqueue onError " +
                                        e
                        );
                    }
                }
        );
    }

    /**
     * Codecs the app does not offer. Each gets priority 0, which pjsip treats as disabled, and
     * updateCodecPriorities applies them after the user's list as well.
     */
    private void initSecondaryCodecs() {
        if (codecPriorities2 == null) {
            codecPriorities2 = new ArrayList<>();
            codecPriorities2.add(
                    new CodecPriorityActivity.CodecInfo("speex@16000", "speex/16000/1", 0));
            codecPriorities2.add(new CodecPriorityActivity.CodecInfo("speex@8000", "speex/8000/1",
                                                                     0));
            codecPriorities2.add(
                    new CodecPriorityActivity.CodecInfo("speex@32000", "speex/32000/1", 0));
            codecPriorities2.add(new CodecPriorityActivity.CodecInfo("iLBCx@8000", "iLBC/8000/1",
                                                                     0));
            codecPriorities2.add(new CodecPriorityActivity.CodecInfo("GSM@8000", "GSM/8000/1", 0));
        }
    }

    /**
     * Posts one recording-state event per call, so each call screen can show the server's
     * recording state.
     */
    private void sendCallsEvents(List<Call> calls) {
        for (Call call : calls) {
            sendCallRecordingEvent(call);
        }
    }

    /**
     * Copies the call's recording state and uid into a CallRecordingStateUpdatedEvent. Used for
     * the initial calls list and for recording status events.
     */
    private void sendCallRecordingEvent(Call call) {
        Logger.debug(TAG,
                 "Sending call recording state update event for call: " +
                         call.getUid()
        );
        PwEvents.CallRecordingStateUpdatedEvent ev = new PwEvents.CallRecordingStateUpdatedEvent();
        ev.state = call.getCallRecord();
        ev.callUid = call.getUid();
        eventBus.post(ev);
    }

    /**
     * Merges the server's conference list into pwEventRouter. Dynamic conferences are matched by
     * number, get the localized title, and are added when new. Static ones are matched by uid and
     * only updated, so an unknown static conference is not added.
     */
    private void syncConferences(CopyOnWriteArrayList<Conference> confList) {
        for (Conference conf : confList) {
            if (conf.getDynamicConf() == 1) {
                // dynamic conf
                Logger.debug(TAG, "dynamic conf: " + conf);
                // The server's name is replaced by the localized dynamic-conference title for
                // display.
                conf.setName(getString(R.string.dynamic_conference));
                // Matched by number, not uid. An existing dynamic entry keeps its object and
                // receives the new participant list.
                Conference matchingConf = App.getInstance().pwEventRouter.findConferenceByConferenceId(conf.getNumber());
                if (matchingConf == null) {
                    App.getInstance().pwEventRouter.addConference(conf);
                } else {
                    matchingConf.setParticipants(conf.getParticipants());
                }
            } else {
                // static conf
                Conference matchingConf =
                        App.getInstance().pwEventRouter.findAnyConferenceByUid(conf.getUid());
                Logger.debug(TAG, "static conf: " + matchingConf);
                // A static conference the router does not know is ignored. The cmd_meetme_list
                // branch is where static conferences are created.
                if (matchingConf != null) {
                    matchingConf.setNumber(conf.getNumber());
                    matchingConf.setParticipants(conf.getParticipants());
                }
            }
        }
    }

    /**
     * Applies the batch of initial responses by dispatching on each object's "action" field;
     * objects without one are skipped. Extension and voicemail parsing go to the executor, and the
     * rest runs on the calling thread. After the loop it starts chat sync, fetches SMS if allowed,
     * posts InitDone and fetches presence.
     */
    private void handleResponses(List<JsonObject> responses) {
        final Gson gson = App.getInstance().gson;
        for (final JsonObject response : responses) {
            // action names the command that each initial response answers.
            if (response.has("action")) {
                String action = response.get("action").getAsString();
                switch (action) {
                    case "extensions":
                        // Parsed on the executor, because processExtensionsResponse rebuilds the
                        // extension map and writes the profile and the database.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                ExtensionsResponse extensionsResponse = gson.fromJson(
                                        response, ExtensionsResponse.class);
                                processExtensionsResponse(extensionsResponse);
                            }
                        });
                        break;
                    // storeVoicemails already moves its storage work to the disk IO executor; this
                    // extra step also keeps Gson parsing off the calling thread.
                    case "cmd_vm_list":
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                VoicemailResponse vmResp = gson.fromJson(
                                        response, VoicemailResponse.class);
                                storeVoicemails(vmResp);
                            }
                        });
                        break;
                    // Stored on App so later reads of the dashboard see it, then announced with
                    // DashboardDataFetched.
                    case "cmd_get_dashboard_data":
                        Logger.debug(TAG, "ACTION_DASHBOARD: " + response);
                        App.getInstance().dashboard =
                                gson.fromJson(response, DashboardResponse.class);
                        PwEvents.DashboardDataFetched dashboardEvent =
                                new PwEvents.DashboardDataFetched();
                        dashboardEvent.withDashboardResponse(App.getInstance().dashboard);
                        eventBus.post(dashboardEvent);
                        break;
                    // The calls list goes to pwNotifier, and each call's recording state is
                    // announced after conferences are merged.
                    case "cmd_calls":
                        CallsResponse callsResponse = gson.fromJson(response, CallsResponse.class);
                        Logger.debug(TAG, "ACTION_CALLS response: " + response);
                        // Dynamic conferences are cleared first, so syncConferences rebuilds them
                        // from this list and stale ones disappear.
                        App.getInstance().pwEventRouter.clearDynamicConferences();
                        App.getInstance().pwNotifier.setCalls(
                                callsResponse.getCalls()
                        );
                        syncConferences(callsResponse.getConferences());
                        sendCallsEvents(callsResponse.getCalls());
                        break;
                    case "cmd_get_call_history":
                        // Skipped unless the profile's call-history sync flag is on. Parse or save
                        // failures inside are printed and ignored.
                        if (App.getInstance().profile.isCallHistorySyncEnabled()) {
                            try {
                                final CallHistoryResponse callHistoryResponse = gson.fromJson(
                                        response, CallHistoryResponse.class
                                );
                                callHistoryResponse.applyToProfile();
                                // The missed-call count is posted at once, while the recent calls
                                // are saved on the disk IO executor.
                                int missedCallsCount = callHistoryResponse.getMissedCallsCount();
                                EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(missedCallsCount));
                                App.getInstance().getAppExecutors().getDiskIoExecutor().execute(
                                        () -> {
                                            App.getInstance().roomDb.getRecentDao().saveRecents(
                                                    callHistoryResponse.getCalls());
                                        }
                                );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;

                    case "cmd_meetme_list":
                        MeetmeList meetmeList = gson.fromJson(response, MeetmeList.class);
                        // Replaces the static conference list with the meet-me rooms the server
                        // reports.
                        App.getInstance().pwEventRouter.setStaticConferences(meetmeList.getConferences());
                        break;
                    // Reads the PBX settings that decide SIP transport, feature codes, chat
                    // visibility and upload size, saves them to the profile, and re-adds the SIP
                    // account if the ports changed.
                    case "cmd_pbxware_config":
                        pbxwareConfig = gson.fromJson(response, PbxwareConfig.class);
                        // loadConfigValues must run before any of the getConfigValue calls below.
                        pbxwareConfig.loadConfigValues();
                        String sipProxy, cmdVoicemail, cmdVmTransfer, cmdMonitoring, cmdCidList,
                         musicOnHold;
                        int sipPort, tcpPort, tlsPort;
                        // 5060 stays the port unless the config has no sip block and sip_port
                        // parses as an integer. A present sip block supplies the server and the
                        // TCP and TLS ports, but not this port.
                        sipPort = 5060;
                        // The proxy from glocom_sip_proxy is used only when no sip block is
                        // present.
                        sipProxy = pbxwareConfig.getConfigValue("glocom_sip_proxy");
                        PbxwareConfig.SipConfig sip = pbxwareConfig.getSipConfig();
                        // Without a sip block, -1 marks the TCP and TLS ports as absent.
                        if (sip == null) {
                            tcpPort = tlsPort = -1;
                            // A sip_port that does not parse keeps 5060 and logs a warning.
                            String port = pbxwareConfig.getConfigValue("sip_port");
                            if (port != "") {
                                try {
                                    sipPort = Integer.parseInt(port);
                                } catch (NumberFormatException e) {
                                    Logger.warn(TAG, "handleInitResponses: failed to parse SIP port:" + port);
                                }
                            }
                        } else {
                            // With a sip block, its server replaces the glocom_sip_proxy value.
                            sipProxy = sip.getServer();
                            tcpPort = sip.getTcpPort();
                            tlsPort = sip.getTlsPort();
                        }
                        // Uses the TLS flag still saved in the profile, before setSipTls below
                        // updates it. With TLS on, 5060 gives 5061. Any difference from the saved
                        // effective, TCP or TLS port sets reRegister.
                        int effectivePort = App.getInstance().profile.isSipTls() ? sipPort + 1 : sipPort;
                        boolean reRegister = App.getInstance().profile.getEffectiveSipPort() != effectivePort ||
                                App.getInstance().profile.getTcpPort() != tcpPort ||
                                App.getInstance().profile.getTlsPort() != tlsPort;
                        // Only logged here; the account is re-added after the new values are saved
                        // below.
                        if (reRegister) {
                            Logger.debug(TAG, "CUSTOM SIP PORT, retry register: " +
                                    App.getInstance().profile.getEffectiveSipPort() + " == " + sipPort + "     " +
                                    App.getInstance().profile.getTcpPort() + " == " + tcpPort + "     " +
                                    App.getInstance().profile.getTlsPort() + " == " + tlsPort);
                        }

                        // Feature codes. Empty values are replaced with the defaults below, and
                        // all of them are saved with a leading '*'.
                        cmdVoicemail = pbxwareConfig.getConfigValue("cmd_voicemail"); // default 123
                        cmdVmTransfer = pbxwareConfig.getConfigValue("cmd_vm_transfer"); // default 125
                        cmdMonitoring = pbxwareConfig.getConfigValue("cmd_monitoring"); // default 199
                        cmdCidList = pbxwareConfig.getConfigValue("cmd_cidlist"); // default 65
                        musicOnHold = pbxwareConfig.getConfigValue("cmd_music_on_hold"); // default 388

                        boolean disableChat = false;
                        // glocom_disable_chat is a comma list, and chat is disabled when any
                        // element equals "9", as in "3,9". An empty value splits into one empty
                        // string and leaves chat on.
                        String disableApps[] = pbxwareConfig.getConfigValue("glocom_disable_chat")
                                .split(",");
                        for (String disableApp : disableApps) {
                            if (disableApp.equals("9")) {
                                disableChat = true;
                            }
                        }
                        // Chat nav items have type 8. Only the first one found is removed,
                        // checking the bottom bar before the side menu, and the nav settings are
                        // saved before ChatDisabled is posted.
                        if (disableChat) {
                            NavItem navItem = findType8NavItem(
                                    App.getInstance().navSettings.getBottomItems()
                            );
                            if (navItem != null) {
                                App.getInstance().navSettings.getBottomItems().remove(navItem);
                                App.getInstance().preferences.edit().putString(
                                        "NAV_SETTINGS",
                                        gson.toJson(
                                                App.getInstance().navSettings)
                                ).apply();
                                EventBus.getDefault().post(new PwEvents.ChatDisabled());
                            } else {
                                NavItem navItemOverflow = findType8NavItem(
                                        App.getInstance().navSettings.getSideItems()
                                );
                                if (navItemOverflow != null) {
                                    App.getInstance().navSettings.getSideItems()
                                            .remove(navItemOverflow);
                                    App.getInstance().preferences.edit().putString(
                                            "NAV_SETTINGS", gson.toJson(
                                                    App.getInstance().navSettings)
                                    ).apply();
                                    EventBus.getDefault().post(new PwEvents.ChatDisabled());
                                }
                            }
                        } else {
                            // When chat is allowed and no type-8 item exists, one is added. The
                            // same ChatDisabled event is posted whether it goes to the bottom bar
                            // or the side menu.
                            if (findType8NavItem(App.getInstance().navSettings.getBottomItems()) == null
                                    && findType8NavItem(App.getInstance().navSettings.getSideItems()) == null) {
                                // The bottom bar takes up to 5 entries; with 5 already there, chat
                                // goes to the side menu.
                                if (App.getInstance().navSettings.getBottomItems().size() < 5) {
                                    App.getInstance().navSettings.getBottomItems()
                                            .add(new NavItem(8, "sht_ic_chat"));
                                    App.getInstance().preferences.edit().putString(
                                            "NAV_SETTINGS", gson.toJson(
                                                    App.getInstance().navSettings)
                                    ).apply();
                                    EventBus.getDefault().post(new PwEvents.ChatDisabled());
                                } else {
                                    App.getInstance().navSettings.getSideItems()
                                            .add(new NavItem(8, "sht_ic_chat"));
                                    App.getInstance().preferences.edit().putString(
                                            "NAV_SETTINGS", gson.toJson(
                                                    App.getInstance().navSettings)
                                    ).apply();
                                    EventBus.getDefault().post(new PwEvents.ChatDisabled());
                                }
                            }
                        }

                        // Example: an empty cmd_music_on_hold becomes "388" and is saved as
                        // "*388".
                        if (musicOnHold.isEmpty()) {
                            musicOnHold = "388";
                        }
                        if (cmdVoicemail.isEmpty()) {
                            cmdVoicemail = "123";
                        }
                        if (cmdVmTransfer.isEmpty()) {
                            cmdVmTransfer = "125";
                        }
                        if (cmdMonitoring.isEmpty()) {
                            cmdMonitoring = "199";
                        }
                        if (cmdCidList.isEmpty()) {
                            cmdCidList = "65";
                        }
                        // A missing, unparsable, zero or negative glocom_upload_limit gives 50;
                        // "20" gives 20.
                        String uploadLimit = pbxwareConfig.getConfigValue("glocom_upload_limit");
                        int maxFileSize = 0;
                        if (uploadLimit != "") {
                            try {
                                maxFileSize = Integer.parseInt(uploadLimit);
                            } catch (NumberFormatException e) {
                                // invalid limit, the default below applies
                            }
                        }
                        if (maxFileSize <= 0) {
                            maxFileSize = 50;
                        }
                        // Every value is saved before the re-register below, so addAccount reads
                        // the new proxy, port and TLS settings from the profile.
                        Profile profile = App.getInstance().profile;
                        profile.setMusicOnHoldCommand("*" + musicOnHold);
                        profile.setVoicemailCommand("*" + cmdVoicemail);
                        profile.setVmTransferCommand("*" + cmdVmTransfer);
                        profile.setCidListCommand("*" + cmdCidList);
                        profile.setMonitoringCommand("*" + cmdMonitoring);
                        profile.setInternational(
                                pbxwareConfig.getConfigValue("international")
                        );
                        // TLS is on only for the exact value "1".
                        profile.setSipTls(
                                pbxwareConfig.getConfigValue("glocom_sip_tls").equals("1"));
                        profile.setSipProxy(sipProxy);
                        profile.setSipPort(sipPort);
                        profile.setPbxCountryPrefix(
                                pbxwareConfig.getCountryPrefix()
                        );
                        profile.setTcpPort(tcpPort);
                        profile.setTlsPort(tlsPort);
                        profile.setFssMaxFileSize(maxFileSize);
                        profile.setDisableChat(disableChat);
                        profile.saveToPreferences();
                        // Re-adding is skipped when SIP over mobile data is off and the device is
                        // on mobile data. A pjsip failure is printed, and the saved settings stay.
                        if (reRegister) {
                            try {
                                if (!App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isOnMobileData()) {
                                    Logger.warn(TAG, "Sip over mobile disabled");
                                } else {
                                    reAddAccount();
                                }
                            } catch (PjSipException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Stores the API version and license, then runs the usage report, the update
                    // check and the branding fetch. The report and branding calls read the sysInfo
                    // set here.
                    case "sys_info":
                        sysInfo = gson.fromJson(response, SysInfo.class);
                        Profile pm = App.getInstance().profile;
                        pm.setPasswordProxyApiVersion(String.valueOf(sysInfo.getApiVersion()));
                        pm.setLicense(sysInfo.getLicense());
                        pm.saveToPreferences();
                        // sendUsageReport may skip sending because of its own 23-hour window.
                        sendUsageReport();
                        checkForUpdates(true);
                        fetchBrandingInfo();
                        break;
                    // Replaces the enabled enhanced services in the shared PbxwareConfig, saves it
                    // and notifies listeners.
                    case "cmd_get_enhanced_services":
                        EnhancedServicesResponse enhancedServicesResponse = gson.fromJson(
                                response, EnhancedServicesResponse.class);
                        PbxwareConfig config = PbxwareConfig.getInstance(
                                App.getInstance());
                        config.setEnabledEnhancedServices(
                                enhancedServicesResponse.getEnabledServices()
                        );
                        config.saveSettings();
                        eventBus.post(new PwEvents.EnhancedServicesUpdated());
                        break;
                    // Each profile flag is true only when its exact feature name is in the
                    // server's feature list.
                    case "cmd_sys_features":
                        sysFeatures = gson.fromJson(response, SysFeaturesResponse.class);
                        boolean allowE164 = sysFeatures.getFeatures().contains("MN_ALLOW_E164");
                        boolean deviceSwitch = sysFeatures.getFeatures().contains("GLOCOM_DEVICE_SWITCH");
                        boolean callHistorySyncEnabled = sysFeatures.getFeatures().contains("PWP_CALL_HISTORY_SYNC");
                        boolean mmsEnabled = sysFeatures.getFeatures().contains(
                                "PWP_MMS"
                        );
                        Profile p = App.getInstance().profile;
                        p.setAllowE164(allowE164);
                        p.setDeviceSwitch(deviceSwitch);
                        p.setCallHistorySyncEnabled(callHistorySyncEnabled);
                        p.setMmsEnabled(mmsEnabled);
                        p.saveToPreferences();
                        break;
                    case "cmd_get_sms_permissions":
                        SmsResponse sResp = gson.fromJson(response, SmsResponse.class);
                        if (sResp.isSuccessful()) {
                            Logger.debug(TAG, "SmsResponse successful: " + sResp);
                            // SMS is enabled only for permission value 2, and the nav entry is
                            // added or removed to match. The SMS number is saved either way; an
                            // unsuccessful reply changes nothing.
                            boolean enabled = sResp.getPermission() == 2;
                            App.getInstance().profile.setSmsPermissionsEnabled(enabled);
                            App.getInstance().profile.setFiledSmsNumber(sResp.getSmsNumber());
                            if (enabled) addSmsNavEntry();
                            else removeSmsNavEntry();
                        }
                        break;
                    // The same handler serves this init reply and the GetMobilePhones request.
                    case "cmd_get_mobile_phones":
                        handleMobilePhonesResponse(gson.fromJson(
                                response, MobilePhonesResponse.class));
                        break;
                }
            }
        }

        // Runs once per init batch, whatever the batch contained.
        startFileSync();

        // Uses the profile flag as it stands after this batch, so a cmd_get_sms_permissions reply
        // in the same batch already counts.
        if (App.getInstance().profile.isSmsPermissionsEnabled()) {
            fetchNewSms();
        }

        // Posted after the loop, but extension and voicemail work handed to the executor may still
        // be running.
        eventBus.post(new PwEvents.InitDone());

        fetchPresence();
    }
    /**
     * Created in onCreate on the thread running it. It carries the periodic task, DNS result
     * callbacks, the PwConnection's callbacks and the add-into-call error post.
     */
    Handler handler;
    private int lastConfPort = -1;

    /**
     * Finds the local SMS for a failed-send event; messages it cannot find are ignored.
     */
    private void notifyFailedSms(SmsFailedEvent event) {
        if (event == null) {
            return;
        }
        SmsMessage sms = null;
        // The server id is used when present, even if the app's own id is present too.
        if (event.getServerId() != null) {
            sms = App.roomDb.getSmsStore().getByServerId(event.getServerId());
        } else if (event.getGlocomId() != null) {
            sms = App.roomDb.getSmsStore().getRecordById(event.getGlocomId());
        }
        if (sms == null) {
            return;
        }
        // This service subscribes to FailedSmsMessageNotify itself, so while it is registered the
        // post branch is taken and its own handler loads the notification.
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedSmsMessageNotify.class)) {
            EventBus.getDefault().post(new PwEvents.FailedSmsMessageNotify(sms));
        } else {
            NotificationHelper.getInstance(App.getInstance()).loadSmsNotification(sms);
        }
    }

    /**
     * Turns the server's list of maps into PhoneNumber objects, saves them to the profile and the
     * callback-number table, and posts them. An error reply posts its message instead.
     */
    private void handleMobilePhonesResponse(MobilePhonesResponse body) {
        if (body.isSuccessful()) {
            List<PhoneNumber> phones = new ArrayList<>();
            for (int i = 0; i < body.getPhones().size(); i++) {
                // Every entry of every map becomes a number. {"123":"Mobile","456":"Work"} yields
                // two PhoneNumbers, with the key as number and the value as label.
                Set<Map.Entry<String, String>> keyValueSet = ((Map<String, String>) body.getPhones().get(i)).entrySet();
                for (Map.Entry<String, String> phoneEntry : keyValueSet) {
                    String key = phoneEntry.getKey();
                    String value = phoneEntry.getValue();
                    phones.add(new PhoneNumber(key, value));
                }
            }
            Profile profile = App.getInstance().profile;
            profile.setPhoneNumbers(phones);
            profile.saveToPreferences();
            savePhoneNumbers(phones);
            eventBus.post(new PwEvents.GotMobilePhones(phones));
        } else {
            // Failure is reported through the same event type, carrying the error message instead
            // of numbers.
            eventBus.post(new PwEvents.GotMobilePhones(body.getErrorMessage()));
        }
    }

    /**
     * Starts this service from any context. TargetApi(26) covers startForegroundService, which is
     * used only when AppUtils says the device is not legacy; onStartCommand shows the
     * service-running notification first thing.
     */
    @TargetApi(26)
    public static void moveToStartedState(Context context) {
        Intent serviceIntent = new Intent(context, PwService.class);
        if (AppUtils.isLegacyAndroid()) {
            Logger.debug(TAG, "moveToStartedState: Running on Android N or lower - startService(intent)");
            context.startService(serviceIntent);
        } else {
            Logger.debug(TAG, "moveToStartedState: Running on Android O - startForegroundService(intent)");
            context.startForegroundService(serviceIntent);
        }
    }

    /**
     * Reacts to a change of network type for SIP. With SIP over mobile off on mobile data, account
     * 0 is deleted and the status set. Otherwise a missing account is added, or pjsip is told the
     * IP changed.
     */
    private void handleNetworkChange() {
        Logger.debug(TAG, "handleNetworkChange");
        if (!App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isOnMobileData()) {
            try {
                pjsua.accountDelete(0);
                App.getInstance().serviceOne.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            return;
        }

        // No account yet: one is added instead of handling an IP change.
        if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("handleNetworkChange");
            } catch (PjSipException e) {
                Logger.warn(TAG, "Couldn't add account " + e);
                e.printStackTrace();
            }
        } else {
            try {
                // Default IpChangeParam; pjsip reports progress through onIpChangeProgress.
                pjsua.handleIpChange(new IpChangeParam());
            } catch (PjSipException e) {
                Logger.warn(TAG, "Couldn't handle IP change " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts one fixed-rate Timer that samples stats for the call passed to the first invocation.
     * Later confirmed calls return early while the timer field is set, so their stats are not
     * sampled.
     */
    private void startCallStatsCollecting(final CallInfo callInfo) {
        Logger.debug(TAG, "startCallStatsCollecting callStatsTimer is null: " + (timer == null));
        if (timer != null) {
            return;
        }
        timer = new Timer("stats");
        final TimerTask statsTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Ticks return early while the flag is false, but the timer keeps firing.
                    if (!callStatsEnabled) {
                        return;
                    }
                    // Each tick also calls startRecording, which acts once per call and only with
                    // RECORD_CALLS on.
                    CallStats stats = pjsua.getCallStats(callInfo.getId());
                    Logger.debug(TAG, "stats=" + stats);
                    startRecording(callInfo, stats);
                    // Reports are created lazily per SIP Call-ID. The title is rewritten every
                    // tick from the codec name and clock rate, for example "opus@48000kHz".
                    if (!callStatsByCallId.containsKey(callInfo.getCallId())) {
                        callStatsByCallId.put(callInfo.getCallId(), new CallStatsReport(callInfo.getRemoteContact()));
                    }
                    callStatsByCallId.get(callInfo.getCallId()).setTitle(stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz");
                    // RTCP averages are divided by 1000, so a TX avgBps of 64000 is stored as
                    // 64.0. Each sample sits next to max jitter, loss percentages and the current
                    // bitrate.
                    callStatsByCallId.get(callInfo.getCallId()).getSamples().add(
                            new CallStatsReport.Sample(
                                    (float) stats.getTxRtcpStreamStats().getJitterMax(),
                                    (float) stats.getRxRtcpStreamStats().getJitterMax(),
                                    stats.getTxRtcpStreamStats().getAvgBps() / 1000f,
                                    stats.getRxRtcpStreamStats().getAvgBps() / 1000f,
                                    (float) stats.getTxRtcpStreamStats().getPacketLossPercentage(),
                                    (float) stats.getRxRtcpStreamStats().getPacketLossPercentage(),
                                    bitrate / 1000f
                            )
                    );
                    // Posts the captured CallInfo each tick, the same object every time, as a
                    // refresh signal for subscribers.
                    eventBus.post(callInfo);
                } catch (PjSipException e) {
                    Logger.warn(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();
                    // On a pjsip error the timer is cancelled but the field stays non-null, so
                    // collection restarts only after onCallState clears it when no confirmed call
                    // remains.
                    timer.cancel();
                }
            }
        };
        // The first sample comes 500 ms after scheduling, then one every 2000 ms.
        timer.scheduleAtFixedRate(statsTimerTask, 500, 2000);
    }

    /**
     * Marks new messages as folder 0 and old ones as folder 1 and seen, then saves them on the
     * disk IO executor. The voicemail count becomes the number of new messages, and only newly
     * inserted new ones are posted; the service's own handler turns them into a notification.
     */
    private void storeVoicemails(final VoicemailResponse body) {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (Voicemail voicemail : body.getNewMessages()) {
                    voicemail.setFolder(0);
                    voicemail.splitCallerId();
                }

                for (Voicemail voicemail : body.getOldMessages()) {
                    voicemail.setFolder(1);
                    voicemail.setSeen(true);
                    voicemail.splitCallerId();
                }
                List<Voicemail> voicemails = saveVoicemails(body);

                // The count is the size of the server's new-message list, not only the newly
                // inserted ones.
                App.getInstance().profile.setVoicemailCount(body.getNewMessages().size());
                eventBus.post(new PwEvents.VoicemailListFetched(voicemails));
            }
        });
    }

    /**
     * Every 60 s, fails chat messages stuck in sending and marks SMS left unsent for over 10
     * minutes as failed. It re-posts itself while handler is set; onDestroy removes the pending
     * run.
     */
    Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            ChatSyncManager.getInstance().failStuckMessages();
            markExpiredFailedSms();
            // After onDestroy removes the callbacks the chain stops, even though handler stays
            // set.
            if (handler != null) {
                handler.postDelayed(periodicTask, 60_000);
            }
        }
    };

    /**
     * Removing pending runs first keeps a single chain of the periodic task. handler must already
     * exist; onCreate creates it before calling this.
     */
    private void restartPeriodicTask() {
        handler.removeCallbacks(periodicTask);
        handler.post(periodicTask);
    }

    /**
     * Builds the pjsip stack in the order pjsip needs: create, init with user agent, logging and
     * media settings, create the TCP and TLS transports, start, then apply Opus settings. Most
     * values come from preferences, so a restart picks up changed settings.
     */
    private void startPjsua() throws PjSipException {
        Logger.debug(TAG, "startPjsua");
        pjsua = new Pjsua();
        // createPjsua must come before initPjsua, and startPjsua on the stack only after the
        // transports exist.
        pjsua.createPjsua();

        String userAgent = AppUtils.getAppVersionLabel();
        Logger.debug(TAG, "SIP user agent: " + userAgent);
        // One pjsip worker thread, and the app version label as SIP user agent.
        PjsuaConfig pjsuaConfig = new PjsuaConfig();
        pjsuaConfig.setThreadCount(1);
        pjsuaConfig.setUserAgent(userAgent);
        // STUN is off by default. The saved value is split on commas; a single server without
        // commas is used alone, and an empty string gives no servers.
        boolean useStun = App.getInstance().preferences.getBoolean("STUN_ENABLED", false);
        Logger.debug(TAG, "useStun=" + useStun);
        if (useStun) {
            String savedStunServers = App.getInstance().preferences.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.debug(TAG, "stunServers=" + savedStunServers);
            List<String> stunServers = new ArrayList<>();
            // "a:1,b:2" gives two servers, and "a:1" gives one.
            if (savedStunServers.contains(",")) {
                stunServers.addAll(Arrays.asList(savedStunServers.split(",")));
            } else if (!TextUtils.isEmpty(savedStunServers)) {
                stunServers.add(savedStunServers);
            }
            pjsuaConfig.setStunServers(stunServers);
        }
        // Registers this service for every pjsip callback.
        pjsuaConfig.setPjsuaListener(this);

        LoggingConfig loggingConfig = new LoggingConfig();
        loggingConfig.setLevel(6);
        loggingConfig.setConsoleLevel(6);

        MediaConfig mediaConfig = new MediaConfig();
        // 16 kHz mono for both the conference bridge and the sound device, with a 120 ms initial
        // jitter buffer.
        mediaConfig.setClockRate(16000);
        mediaConfig.setSndClockRate(16000);
        mediaConfig.setChannelCount(1);
        mediaConfig.setJbInit(120);
        // Packet time in milliseconds, 20 unless MEDIA_PTIME says otherwise.
        int ptime = App.getInstance().preferences.getInt("MEDIA_PTIME", 20);
        mediaConfig.setPtime(ptime);
        // TX and RX drop percentages default to 0, so no packets are dropped on purpose.
        int txDrop = App.getInstance().preferences.getInt("MEDIA_TX_DROP", 0);
        int rxDrop = App.getInstance().preferences.getInt("MEDIA_RX_DROP", 0);
        mediaConfig.setTxDropPercentage(txDrop);
        mediaConfig.setRxDropPercentage(rxDrop);

        // With WEB_RTC_EC on, echo canceller option 3 is selected with the tail length from
        // WEB_RTC_EC_TAIL, default 30.
        boolean webRtcEnabled = App.getInstance().preferences.getBoolean("WEB_RTC_EC", false);
        Logger.debug(TAG, "webRtcEnabled=" + webRtcEnabled);
        if (webRtcEnabled) {
            mediaConfig.setEcOptions(3);
            int tail = App.getInstance().preferences.getInt("WEB_RTC_EC_TAIL", 30);
            Logger.debug(TAG, "tail=" + tail);
            mediaConfig.setEcTailLength(tail);
        }

        // init must come before transport creation and start. The listener set in pjsuaConfig
        // receives all SIP callbacks from here on.
        pjsua.initPjsua(pjsuaConfig, loggingConfig, mediaConfig);

        TransportConfig transportConfig = new TransportConfig();
        boolean qosVoice = App.getInstance().preferences.getBoolean("QOS_ENABLED", false);
        Logger.debug(TAG, "qosVoice=" + qosVoice);
        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(24);
            transportConfig.setQosType(3);
            TlsSetting tlsSetting = new TlsSetting();
            tlsSetting.setQosType(3);
            transportConfig.setTlsSetting(tlsSetting);
        }

        // transport types: 2 = TCP, 3 = TLS
        pjsua.transportCreate(2, transportConfig);
        pjsua.transportCreate(3, transportConfig);
        // Transport ids and their infos are only logged; the account does not name a transport.
        final int[] transportIds = pjsua.enumTransports();
        Logger.debug(TAG, "transportIds: " + Arrays.toString(transportIds));

        for (int i = 0; i < transportIds.length; i++) {
            Logger.debug(TAG, "transport info: " + pjsua.transportGetInfo(transportIds[i]));
        }

        List<?> audioDevices = pjsua.enumAudioDevices();
        Logger.debug(TAG, "audio devices: " + audioDevices);
        // Codec info is logged after start, once the codecs are known.
        pjsua.startPjsua();

        Logger.debug(TAG, "codecsInfo=" + Arrays.toString(pjsua.getCodecsInfo()));
        Logger.debug(TAG, "codecsInfo after updating priority: " + Arrays.toString(pjsua.getCodecsInfo()));

        // Opus settings come from preferences. The bitrate is capped at 500000, so a saved 600000
        // is applied as 500000. VBR true means constant bitrate false.
        int opusSampleRate = App.getInstance().preferences.getInt("OPUS_SAMPLE_RATE", 16000);
        int opusBitrate = App.getInstance().preferences.getInt("OPUS_BITRATE", 48000);
        int opusComplexity = App.getInstance().preferences.getInt("OPUS_COMPLEXITY", 10);
        int opusPacketLoss = App.getInstance().preferences.getInt("OPUS_PACKET_LOSS", 1);
        boolean opusVbr = App.getInstance().preferences.getBoolean("OPUS_VBR", true);
        int opusInitialBitrate = App.getInstance().preferences.getInt("OPUS_INITIAL_BITRATE", 8000);
        if (opusBitrate > 500000) {
            opusBitrate = 500000;
        }

        Logger.debug(TAG, "Opus sampleRate=" + opusSampleRate + " bitrate=" + opusBitrate + " complexity=" + opusComplexity + " packetLoss=" + opusPacketLoss);
        OpusCodecConfig opusCodecConfig = new OpusCodecConfig();
        opusCodecConfig.setConstantBitRate(!opusVbr);
        opusCodecConfig.setChannelCount(1);
        opusCodecConfig.setSampleRate(opusSampleRate);
        opusCodecConfig.setComplexity(opusComplexity);
        opusCodecConfig.setBitRate(opusBitrate);
        opusCodecConfig.setPacketLoss(opusPacketLoss);
        opusCodecConfig.setInitialBitrate(opusInitialBitrate);

        Logger.debug(TAG, "OpusCodecConfig=" + opusCodecConfig);
        pjsua.setOpusCodecConfig(opusCodecConfig);
    }

    /**
     * Registers the SIP account built from the profile, then applies codec priorities. The from
     * argument only labels the log line.
     */
    private void addAccount(String from) throws PjSipException {
        Logger.debug(TAG, "addAccount from=" + from);
        Account account = new Account();
        Credentials creds = new Credentials();
        // With TLS on, the SRTP use and secure-signalling values are set; otherwise pjsip's
        // defaults stay.
        if (App.getInstance().profile.isSipTls()) {
            account.setSrtpUse(2);
            account.setSrtpSecureSignaling(0);
        }
        // The account id carries the user, while the registrar and the outbound proxy are both the
        // profile's SIP URI.
        account.setId(App.getInstance().profile.getSipUriWithUser());
        account.setRegUri(App.getInstance().profile.getSipUri());
        account.getProxies().add(App.getInstance().profile.getSipUri());
        // Seconds since the epoch make each registration's contact parameter distinct, for example
        // ";x-glocom-android-123456".
        account.setContactUriParams(";x-glocom-android-" + System.currentTimeMillis() / 1000);
        boolean qosVoice = App.getInstance().preferences.getBoolean("QOS_ENABLED", false);
        Logger.debug(TAG, "qosVoice=" + qosVoice);
        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(24);
            account.setRtpConfig(new TransportConfig());
        }
        // The user name is the tenant extension and the secret comes from the profile.
        creds.setUsername(App.getInstance().profile.getTenantExtension());
        creds.setData(App.getInstance().profile.getSecret());
        // Realm "*" lets these digest credentials answer a challenge from any realm.
        creds.setRealm("*");
        creds.setScheme("digest");
        account.setCredentials(creds);

        // Keep-alive every 90 s, registration expiry of 60 s refreshed 30 s before it ends, and a
        // retry every 10 s after a failed registration.
        account.setKeepAliveInterval(90);
        account.setRegTimeout(60);
        account.setRegDelayBeforeRefresh(30);
        account.setRegRetryInterval(10);
        // SIP outbound (RFC 5626) with a fresh random instance id on every add, so each re-add
        // registers as a new instance.
        account.setUseRfc5626(true);
        account.setRfc5626InstanceId("<urn:uuid:" + UUID.randomUUID().toString() + ">");
        account.setRfc5626RegId("1");
        account.setContactUseSrcPort(false);


        // The returned id is only logged; the rest of the class addresses the account as index 0.
        int accountId = pjsua.addAccount(account, true);
        Logger.debug(TAG, "accountInfo=" + pjsua.accountGetInfo(accountId));

        // Codec priorities are applied after every account add, so a restart or re-add keeps the
        // user's codec order.
        updateCodecPriorities();
    }

    /**
     * Records the call to a WAV file in the app's external Downloads folder, once per call and
     * only with RECORD_CALLS on. It is called from each stats tick.
     */
    private void startRecording(CallInfo callInfo, CallStats stats) {
        Logger.debug(TAG, "startRecording alreadyRecording=" + active);
        // RECORD_CALLS defaults to false, so nothing is recorded unless the user enables it.
        if (active || !App.getInstance().preferences.getBoolean("RECORD_CALLS", false)) {
            return;
        }
        // Set before the attempt, so a pjsip failure below is not retried on the next tick.
        active = true;
        SimpleDateFormat sdf = new SimpleDateFormat("dd'_'MM'_'HH:mm:ss");
        Logger.debug(TAG, "startRecording");
        try {
            String currentTime = sdf.format(new Date());
            // File name parts are the remote SIP user without '*', a dd_MM_HH:mm:ss time, WiFi or
            // the mobile network type name, and codec_clockrate or "unknown". Example:
            // "1001_05_03_14:22:10_WiFi_opus_48000.wav".
            String remoteInfo = AppUtils.extractSipUser(callInfo.getRemoteInfo()).replace("*", "");
            String networkType = App.getInstance().isOnMobileData() ? App.getInstance().getNetworkTypeName() : "WiFi";
            String codec;
            if (stats != null && !TextUtils.isEmpty(stats.getCodecName())) {
                codec = stats.getCodecName() + "_" + stats.getCodecClockRate();
            } else {
                codec = "unknown";
            }
            // getExternalFilesDir is app-specific storage, so no storage permission is needed.
            String fileName = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + remoteInfo + "_" + currentTime + "_" + networkType + "_" + codec + ".wav";
            Logger.debug(TAG, "fileName=" + fileName);
            // The recorder has its own conference port; its id is kept so onCallState can destroy
            // it on disconnect.
            recorderId = pjsua.recorderCreate(fileName, 0, null, -1, 0);
            Logger.debug(TAG, "recId=" + recorderId);
            int recPort = pjsua.recorderGetConfPort(recorderId);
            int audioConfPort = callInfo.getMedia().get(0).getStream().getAudio().getConfPort();
            Logger.debug(TAG, "recPort=" + recPort + " audioConfPort=" + audioConfPort);

            // Connects both the call's stream port and port 0, the sound device, to the recorder,
            // so both the remote and the local side are recorded.
            pjsua.confConnect(audioConfPort, recPort);
            pjsua.confConnect(0, recPort);
            Logger.debug(TAG, "conf connected");
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the saved mic and speaker levels, default 1.0, before a call is made or answered.
     * Each failure is logged separately so one does not block the other.
     */
    private void adjustAudioLevels() {
        float savedMicLevel = App.getInstance().preferences.getFloat("MIC_LEVEL", 1.0f);
        float savedSpeakerLevel = App.getInstance().preferences.getFloat("SPEAKER_LEVEL", 1.0f);

        try {
            adjustMicLevel(savedMicLevel);
        } catch (PjSipException e) {
            Logger.warn(TAG, "Unable to adjust mic level " + e.getMessage());
            e.printStackTrace();
        }

        try {
            adjustSpeakerLevel(savedSpeakerLevel);
        } catch (PjSipException e) {
            Logger.warn(TAG, "Unable to adjust speaker level " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Puts every pjsip call on hold before a new outgoing call, including calls already held.
     */
    private void holdExistingCalls() throws PjSipException {
        Logger.debug(TAG, "holdExistingCalls");
        int[] calls = pjsua.enumCalls();
        for (int i = 0; i < calls.length; i++) {
            pjsua.callSetHold(calls[i], null);
        }
    }

    /**
     * Fetches pending SMS events from the server. On success, processEvents and then
     * sendPendingSms run on the network IO executor, so stored pending messages are re-sent after
     * the fetched events are applied.
     */
    private void fetchNewSms() {
        PwCommandBody action = new PwCommandBody("cmd_get_sms");
        action.getAction().addProperty("actionid", "ACTION_FETCH_SMS");
        action.setActionId("ACTION_FETCH_SMS");

        pwConnection.createTypedRequest(action, FetchSMSEventsResponse.class).send(new PwCommand.PwCommandCallback<FetchSMSEventsResponse>() {
            @Override
            public void onCompleted(FetchSMSEventsResponse body) {
                if (body.isSuccessful()) {
                    // Processing leaves the callback thread because it writes the SMS store.
                    App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(() -> {
                        body.processEvents();
                        sendPendingSms();
                    });
                }
            }

            @Override
            public void onError(Throwable jSONException) {
                String message = jSONException != null && jSONException.getMessage() != null ? jSONException.getMessage() : "";
                Logger.error(TAG, "Failed to fetch new SMS messages" + message);
            }
        });
    }

    /**
     * Deletes the local audio files of the chosen voicemails and asks the server to move them to
     * the destination folder. The result posts VoicemailArchive with the ids, or an error message.
     */
    private void archiveVoicemails(final PwEvents.ArchiveVoicemail archiveVoicemail) {
        Logger.debug(TAG, "archiveVoicemails " + archiveVoicemail);
        File vmRoot = new File(getFilesDir() + "/voicemail/");
        File vmFolder = new File(getFilesDir() + "/voicemail/" + archiveVoicemail.getOriginalFolder() + "/");
        for (String fileName : archiveVoicemail.getFileNames()) {
            File file = new File(getFilesDir() + "/voicemail/" + archiveVoicemail.getOriginalFolder() + "/" + fileName);
            // Both checks are needed: the folder name must stay inside voicemail/, and the file
            // name inside that folder. A file name "../x" is skipped locally but still sent to the
            // server.
            if (!isInsideFolder(vmRoot, vmFolder) || !isInsideFolder(vmFolder, file)) {
                Logger.w(TAG, "archiveVoicemails invalid fileName=" + fileName);
                continue;
            }
            if (file.exists()) {
                file.delete();
            }
        }
        // The server move is requested for every name, including any skipped locally.
        PwCommandBody action = new PwCommandBody("cmd_vm_move_to_folder");
        action.getAction().addProperty("from_folder", archiveVoicemail.getOriginalFolder());
        action.getAction().addProperty("to_folder", archiveVoicemail.getDestinationFolder());
        JsonArray files = new JsonArray();
        for (String fileName : archiveVoicemail.getFileNames()) {
            files.add(fileName);
        }
        action.getAction().add("files", files);

        pwConnection.createTypedRequest(action, VoicemailFileResponse.class).send(new PwCommand.PwCommandCallback<VoicemailFileResponse>() {
            @Override
            public void onCompleted(VoicemailFileResponse body) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onCompleted: " + body);
                if (body.isSuccessful()) {
                    eventBus.post(new PwEvents.VoicemailArchive(true, archiveVoicemail.getVoicemailIds()));
                } else {
                    eventBus.post(new PwEvents.VoicemailArchive(body.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable jSONException) {
                Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onError " + jSONException);
                eventBus.post(new PwEvents.VoicemailArchive(jSONException.getMessage()));
            }
        });
    }

    /**
     * Only the first character of the auth version is parsed. "7.2" gives 7 and passes, "6.9"
     * gives 6 and fails, and a null, empty or non-digit value gives 0 and fails.
     */
    private boolean isVersionAtLeast7() {
        Profile profile = App.getInstance().profile;
        int pas_version = 0;
        if(profile.getPasswordProxyAuthVersion() != null && profile.getPasswordProxyAuthVersion().length() > 0) {
            try {
                pas_version = Integer.parseInt(profile.getPasswordProxyAuthVersion().substring(0, 1));
            } catch (NumberFormatException e) {
                pas_version = 0;
            }

        }
        return Integer.parseInt("7") <= pas_version;
    }
    private static String autoAnswerParam = "answer-after=0";

    /**
     * Callbacks from resolveDnsSrv, always posted through handler rather than called on the
     * resolving thread.
     */
    public interface DnsResolveListener {
        void onResolved(String serverAddress, int serverPort);

        void onError();
    }
    private boolean connectionReady = false;
    private int previousMode = -1;

    /**
     * Fills the avatars of recent calls that have none from the extension map, matching by number.
     * It runs on the executor after the map is rebuilt, and every such row is written back, even
     * without a match.
     */
    private void updateRecentCallsAvatars2() {
        List<Recent> recents;

        recents = App.getInstance().roomDb.getRecentDao().getRecentsWithoutAvatar();
        Logger.i(TAG, "Updating recent calls without avatar after extensions are loaded" + recents);

        for (Recent r : recents) {
            Extension e = App.getInstance().extensions.get(r.getNumber());
            if (e != null) {
                r.setAvatar(e.getAvatar());
            }
            App.getInstance().roomDb.getRecentDao().update(r);
        }
    }

    /**
     * Runs on the network IO executor for SMS events. Each event is acknowledged by posting
     * SmsAckEvent, which onEvent(SmsAckEvent) sends as cmd_sms_ack; failed sends also notify the
     * user.
     */
    private void handleEvent(Object event) {

        // Acks for received messages carry the server id as well as the event id.
        if (event instanceof SmsReceivedEvent) {
            SmsReceivedEvent smsReceivedEvent = (SmsReceivedEvent) event;
            smsReceivedEvent.isValid();
            EventBus.getDefault().post(new SmsAckEvent(smsReceivedEvent.getEventId(), smsReceivedEvent.getServerId()));
        } else {
            // Callers pass only BaseSMSEvent instances, so this cast holds for every other SMS
            // event type.
            BaseSMSEvent sms = (BaseSMSEvent) event;
            sms.isValid();
            EventBus.getDefault().post(new SmsAckEvent(sms.getEventId()));
            if (event instanceof SmsFailedEvent) {
                notifyFailedSms((SmsFailedEvent) event);
            }
        }
    }

    /**
     * Only logs; no update check is made.
     */
    private void checkForUpdates(boolean force) {
        Logger.i(TAG, "checkForUpdates");
        Logger.i(TAG, "BRM updates disabled in config");
    }

    /**
     * Inserts every voicemail, new ones first, and returns only new-folder messages that got a
     * fresh row id. A negative insert result is taken as an existing row, which is updated by
     * caller and time instead.
     */
    private List<Voicemail> saveVoicemails(VoicemailResponse voicemailResponse) {
        VoicemailDao dao = App.getInstance().roomDb.getVoicemailDao();
        List<Voicemail> voicemails;

        // addAll appends to a copy, so the response's new-message list keeps only the new
        // messages.
        voicemails = new ArrayList<>(voicemailResponse.getNewMessages());
        voicemails.addAll(voicemailResponse.getOldMessages());

        List<Voicemail> newVoicemails = new ArrayList<>();
        // Every row gets the same timestamp ts, which is also saved as the voicemail sync time and
        // passed to markAsRead afterwards.
        long ts = System.currentTimeMillis();
        App.getInstance().profile.setVoicemailSyncTimestamp(ts);
        for (Voicemail v : voicemails) {
            v.setReadTime(ts);
            // insert returns the new row id, or a negative value that the code treats as a row
            // that already exists.
            long insertResult = dao.insert(v);
            // Old-folder duplicates are updated with their file name as well; new-folder
            // duplicates without it.
            if (insertResult < 0) {
                if (v.getFolder() == 1) {
                    dao.insertWithCaller(v.getFromExtension(), v.getTimestamp(), v.getFolder(), v.getFileName(), v.getReadTime());
                } else {
                    dao.insertFromExtension(v.getFromExtension(), v.getTimestamp(), v.getFolder(), v.getReadTime());
                }
            } else {
                // Only new-folder rows get their id set and are returned for the notification.
                if (v.getFolder() == 0) {
                    v.setId(insertResult);
                    newVoicemails.add(v);
                }
            }
        }

        dao.markAsRead(ts);

        return newVoicemails;
    }

    private void checkVoiceMail() {
        Logger.i(TAG, "checkVoiceMail");
    }

    /**
     * Deletes the cached avatar files and the files in both voicemail folders on the executor,
     * leaving the folders. Afterwards it stops the service if it was started.
     */
    private void clearAvatarsAndVoicemailFiles() {
        Logger.i(TAG, "clearAvatars");

        // Deletion runs on the executor, so the logout path does not wait on disk IO.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(App.getInstance().getFilesDir() + "/avatars");
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                            Logger.w(TAG, "deleted avatar " + f.getName());
                        }
                    }
                }

                File vmNewDir = new File(App.getInstance().getFilesDir() + "/voicemail/new");
                File vmOldDir = new File(App.getInstance().getFilesDir() + "/voicemail/old");

                if (vmNewDir.exists()) {
                    File[] files = vmNewDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                            Logger.w(TAG, "deleted voicemail from new folder: " + f.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/new folder doesn't exist");
                }

                if (vmOldDir.exists()) {
                    File[] files = vmOldDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                            Logger.w(TAG, "deleted voicemail from old folder: " + f.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/old folder doesn't exist");
                }

                // stopSelf(retryCount) stops only if no newer start command arrived after the one
                // recorded.
                if (keepAlive) {
                    stopSelf(retryCount);
                }
            }
        });
    }

    /**
     * Writes a fetched voicemail to files/voicemail/new or files/voicemail/old, replacing any file
     * of that name. Names that resolve outside the folder are refused, and any IO error is
     * printed.
     */
    private void decodeAndSaveVoicemail(String messageBase64, String fileName, boolean newVm) {
        Logger.i(TAG, "decodeAndSaveVoicemail fileName=" + fileName + " newVm=" + newVm);
        // Decoding runs before the try block, so invalid Base64 throws IllegalArgumentException
        // out of this method.
        byte[] messageBytes = Base64.decode(messageBase64, Base64.DEFAULT);
        String folderString = newVm ? "new" : "old";
        try {
            File mediaFolder = new File(getFilesDir() + "/voicemail/" + folderString + "/");
            // mkdirs creates the folder tree if it is missing; an existing folder is fine.
            mediaFolder.mkdirs();

            File mediaFile = new File(getFilesDir() + "/voicemail/" + folderString + "/" + fileName);
            if (!isInsideFolder(mediaFolder, mediaFile)) {
                Logger.w(TAG, "decodeAndSaveVoicemail invalid fileName=" + fileName);
                return;
            }
            // append false overwrites an existing file of the same name.
            try (FileOutputStream fos = new FileOutputStream(mediaFile, false)) {
                fos.write(messageBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator appended to the
     * folder keeps "/vm/new2/a" from passing for the folder "/vm/new", and the folder itself also
     * fails. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * unregisterReceiver throws if the receiver is not registered; only onDestroy calls this,
     * after onCreate registered it.
     */
    private void unregisterConnectivityChangeReceiver() {
        Logger.i(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Deletes the local copies first, then asks the server to delete the files. VoicemailDelete
     * carries the ids on success, or the error text.
     */
    private void deleteVoicemails(final PwEvents.DeleteVoicemail request) {
        Logger.i(TAG, "deleteVoicemails " + request);
        List<String> fileNames = request.getFileNames();
        // First, delete them from local storage
        File vmRoot = new File(getFilesDir() + "/voicemail/");
        File vmFolder = new File(getFilesDir() + "/voicemail/" + request.getOriginalFolder() + "/");
        for (String fileName : fileNames) {
            File vmFile = new File(getFilesDir() + "/voicemail/" + request.getOriginalFolder() + "/" + fileName);
            if (!isInsideFolder(vmRoot, vmFolder) || !isInsideFolder(vmFolder, vmFile)) {
                Logger.w(TAG, "deleteVoicemails invalid fileName=" + fileName);
                continue;
            }
            if (vmFile.exists()) {
                vmFile.delete();
            }
        }

        PwCommandBody commandBody = new PwCommandBody("cmd_vm_delete");
        commandBody.getAction().addProperty("from_folder", request.getOriginalFolder());
        JsonArray files = new JsonArray();
        for (String fileName : request.getFileNames()) {
            files.add(fileName);
        }
        commandBody.getAction().add("files", files);

        pwConnection.createTypedRequest(commandBody, VoicemailFileResponse.class).send(new PwCommand.PwCommandCallback<VoicemailFileResponse>() {
            @Override
            public void onCompleted(VoicemailFileResponse response) {
                Logger.i(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    eventBus.post(new PwEvents.VoicemailDelete(true, request.getVoicemailIds()));
                } else {
                    eventBus.post(new PwEvents.VoicemailDelete(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.i(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onError " + e);
                eventBus.post(new PwEvents.VoicemailDelete(e.getMessage()));
            }
        });

    }

    /**
     * Silences the ringer while a cellular call rings during a SIP call, keeping the old mode for
     * restoreRinger. Without notification-policy access on Android M and later it returns early,
     * and savedRingerMode stays -1.
     */
    private void disableRinger() {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Logger.w(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
                return;
            }

        }

        Logger.i(TAG, "disableRinger");
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The old mode is saved just before switching, so restoreRinger puts back exactly this
        // mode.
        savedRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Looks up the server through the SRV record _pwproxy._tcp.<domain>, where the domain is what
     * follows '@'. It blocks, so it runs on an EventBus async thread. Results reach the listener
     * through handler, and the return value reports the same outcome.
     */
    private boolean resolveDnsSrv(String emailAddress, DnsResolveListener listener) {
        Logger.i(TAG, "doResolveDns emailAddress=" + emailAddress);
        org.minidns.record.SRV chosen = null;
        String serverAddress = null;
        int serverPort = -1;
        String domain = emailAddress.split("@")[1];
        String query = "_pwproxy._tcp." + domain;
        Logger.d(TAG, "looking up dns: query=" + query);
        try {

            // minidns resolves the SRV name. An unsuccessful lookup or an empty answer set reports
            // onError through handler and returns false.
            org.minidns.hla.SrvResolverResult dnsMsg = org.minidns.hla.ResolverApi.INSTANCE.resolveSrv(query);

            if (dnsMsg == null || !dnsMsg.wasSuccessful()) {
                Logger.w(TAG, "No SRV records found for specified domain");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return false;
            }
            Set s = dnsMsg.getAnswers();
            if (s == null || s.isEmpty()) {
                Logger.w(TAG, "SRV result set is empty");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return false;
            }

            // pick the record with the lowest priority value
            for (Object item : s) {
                // Only priority is compared; the SRV weight is not consulted.
                org.minidns.record.SRV request = (org.minidns.record.SRV) item;
                // The strict "<" keeps the first record seen when values tie. Set iteration order
                // decides which record that is.
                if (chosen == null || request.priority < chosen.priority) chosen = request;
            }
            // A record with a null or empty target is treated as an error.
            if (chosen != null && chosen.target != null && !chosen.target.toString().isEmpty()) {

                // DNS names end with a root dot, so "pbx.example.com." becomes "pbx.example.com".
                // The port comes from the chosen record.
                serverAddress = chosen.target.toString().replaceFirst("\\.$", ""); //remove trailing dot
                serverPort = chosen.port;
                Logger.d(TAG, "DNS resolved, serverAddress=" + serverAddress + " serverPort=" + serverPort);

                Logger.d(TAG, "serverAddress=" + App.getInstance().profile.getServerAddress());
            } else {
                Logger.w(TAG, "Problem with SRV record domain name");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
            return false;
        }

        // Final copies let the posted Runnable capture them.
        final String finalServerAddress = serverAddress;
        final int finalServerPort = serverPort;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResolved(finalServerAddress, finalServerPort);
            }
        });

        return true;
    }

    /**
     * Opens the server link, creating the PwConnection on first use with the saved server address
     * and port 10009 and reusing it afterwards. Start commands, network type changes, disconnect
     * events and retry requests call it.
     */
    private void connect() {
        // Also sets the global service pointer when it is not yet set.
        if (App.getInstance().pwService == null) {
            App.getInstance().pwService = this;
        }
        if (pwConnection == null) {
            Logger.i(TAG, "Creating new PW connection");
            // Connection tracking and the readiness flag are reset only when a new connection
            // object is made.
            App.getInstance().connectionTracker.reset();
            connectionReady = false;
            // The service passes itself as both message handler and listener, plus handler for
            // callbacks.
            pwConnection = new PwConnection(App.getInstance().profile.getServerAddress(), 10009, this, this, handler);
        } else {
            Logger.i(TAG, "Reusing existing PW connection");
        }
        pwConnection.connect();
    }

    /**
     * Encodes the chosen image as Base64 JPEG for cmd_set_avatar. If the file cannot be decoded,
     * decodeFile returns null and compress throws.
     */
    private String encodeAvatarBase64(String avatarUri) {
        Logger.i(TAG, "encodeAvatarBase64 avatarUri=" + avatarUri);
        Bitmap bm = BitmapFactory.decodeFile(Uri.parse(avatarUri).getPath());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality, so the encoded string may be large.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the bitmap object
        byte[] imgBytes = baos.toByteArray();
        return Base64.encodeToString(imgBytes, Base64.DEFAULT);
    }

    /**
     * On the disk IO executor, marks every SMS left unsent for more than 10 minutes as status 4,
     * cancels its pending work, and notifies the user.
     */
    private void markExpiredFailedSms() {
        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
                    long now = System.currentTimeMillis();
                    // 10 × 60 × 1000 = 600,000 ms, despite the variable name. A message sent at
                    // minute 0 is marked at the first run after minute 10.
                    long minuteAgo = now - (10 * 60 * 1000);

                    List<SmsMessageWithSlide> failedSmsList = App.getInstance().roomDb.getSmsStore().getUnsentMessages(minuteAgo);
                    for (SmsMessageWithSlide m : failedSmsList) {
                        if (m.getSentTimestamp() < minuteAgo) { // This should always be true but check for sure

                            // The same status value 4 is what onEvent(SendSms) writes for a
                            // rejected reply.
                            App.getInstance().roomDb.getSmsStore().updateStatus(4, m.getId());
                            Logger.i(TAG, "markExpiredFailedSmsMessages: notSuccessful");

                            // Only messages with type 1 and slide type 2 have unique work named
                            // "UNIQUE_SMS_<id>" to cancel.
                            if (m.getType() == 1 && Integer.valueOf(2).equals(m.getSlideType())) {
                                androidx.work.WorkManager.getInstance(App.getInstance()).cancelUniqueWork("UNIQUE_SMS_" + m.getId());
                            }

                            // The check names FailedChatMessageNotify, which this service
                            // subscribes to, so while it is registered the FailedSmsMessageNotify
                            // post branch runs.
                            if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
                                EventBus.getDefault().post(new PwEvents.FailedSmsMessageNotify(App.roomDb.getSmsStore().getRecordById(m.getId())));
                            } else {
                                NotificationHelper.getInstance(App.getInstance()).loadSmsNotification(App.roomDb.getSmsStore().getRecordById(m.getId()));
                            }
                        }

                    }
                }
        );
    }

    /**
     * Posted by onBitrateChanged. The constructor keeps no value, so subscribers learn only that
     * the bitrate changed.
     */
    public static class BitrateChanged {

        public BitrateChanged(int bitrate) {
        }
    }

    /**
     * Downloads the soft-brand strings for the license, per tenant when the profile has a tenant
     * code. A 200 reply stores its Etag as SOFTBRAND_TS and, when present, the company, links and
     * logo; other replies are logged.
     */
    private void fetchBrandingInfo() {

        Map<String, String> headers = new HashMap<>();
        // SOFTBRAND_TS is only logged here; the request always sends If-None-Match 0.
        String ts = App.getInstance().preferences.getString("SOFTBRAND_TS", "0");
        Logger.i(TAG, "fetchBrandingInfo ts=" + ts);
        headers.put("User-Agent", "communicatorgo_6.4+build.240_android_3x");
        headers.put("If-None-Match", "0");

        String tenant = App.getInstance().profile.getTenantCode();

        // With a tenant code the tenant-specific branding is requested; the two callbacks are
        // otherwise identical.
        if (!TextUtils.isEmpty(tenant)) {
            ApiProvider.getUploadApi().getBrandingForTenant(sysInfo.getLicense(), tenant, headers).enqueue(new Callback<BrandingInfoResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BrandingInfoResponse> call, Response<BrandingInfoResponse> response) {
                    Logger.i(TAG, "fetchBrandingInfoWithTenant onResponse");
                    if (response.isSuccessful()) {
                        BrandingInfoResponse infoResponse = response.body();
                        String etag = response.headers().get("Etag");
                        String expires = response.headers().get("Expires");
                        if (response.code() == 200) {

                            // Only a 200 reply is stored; other 2xx codes keep the old values.
                            App.getInstance().preferences.edit().putString("SOFTBRAND_TS", etag).apply();
                            if (infoResponse.getSoftBrand() != null) {
                                App.getInstance().preferences.edit()
                                        .putString("SOFTBRAND_COMPANY", infoResponse.getSoftBrand().getCompanyName())
                                        .putString("SOFTBRAND_COMPANY_URL", infoResponse.getSoftBrand().getCompanyPage())
                                        .putString("SOFTBRAND_LOGO", infoResponse.getSoftBrand().getLogo())
                                        .putString("SOFTBRAND_HELP", infoResponse.getSoftBrand().getHelpPage())
                                        .putString("SOFTBRAND_PRODUCT", infoResponse.getSoftBrand().getProductPage())
                                        .putString("SOFTBRAND_CHANGELOG", infoResponse.getSoftBrand().getChangelogLink())
                                        .apply();
                            }
                        }
                        Logger.i(TAG, "infoResponse=" + infoResponse);
                        Logger.i(TAG, "etag=" + etag + " exp=" + expires);
                    } else {
                        Logger.w(TAG, "fetchBrandingInfoWithTenant error " + response.message());
                    }
                    // The raw body is closed inside a try, so an absent body does not throw from
                    // the callback.
                    if (response != null) {
                        try {
                            response.raw().body().close();
                        } catch (Throwable th) {
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BrandingInfoResponse> call, Throwable t) {
                    Logger.w(TAG, "fetchBrandingInfoWithTenant onFailure");
                }
            });

        } else {
            ApiProvider.getUploadApi().getBranding(sysInfo.getLicense(), headers).enqueue(new Callback<BrandingInfoResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BrandingInfoResponse> call, Response<BrandingInfoResponse> response) {
                    Logger.i(TAG, "fetchBrandingInfo onResponse");
                    if (response.isSuccessful()) {
                        BrandingInfoResponse infoResponse = response.body();
                        String etag = response.headers().get("Etag");
                        String expires = response.headers().get("Expires");
                        if (response.code() == 200) {

                            App.getInstance().preferences.edit().putString("SOFTBRAND_TS", etag).apply();
                            if (infoResponse.getSoftBrand() != null) {
                                App.getInstance().preferences.edit()
                                        .putString("SOFTBRAND_COMPANY", infoResponse.getSoftBrand().getCompanyName())
                                        .putString("SOFTBRAND_COMPANY_URL", infoResponse.getSoftBrand().getCompanyPage())
                                        .putString("SOFTBRAND_LOGO", infoResponse.getSoftBrand().getLogo())
                                        .putString("SOFTBRAND_HELP", infoResponse.getSoftBrand().getHelpPage())
                                        .putString("SOFTBRAND_PRODUCT", infoResponse.getSoftBrand().getProductPage())
                                        .putString("SOFTBRAND_CHANGELOG", infoResponse.getSoftBrand().getChangelogLink())
                                        .apply();
                            }
                        }
                        Logger.i(TAG, "infoResponse=" + infoResponse);
                        Logger.i(TAG, "etag=" + etag + " exp=" + expires);
                    } else {
                        Logger.w(TAG, "fetchBrandingInfo error " + response.message());
                    }
                    if (response != null) {
                        try {
                            response.raw().body().close();
                        } catch (Throwable th) {
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BrandingInfoResponse> call, Throwable t) {
                    Logger.w(TAG, "fetchBrandingInfo onFailure");
                }
            });
        }
    }

    /**
     * Turns presenceObservable's loading flag on. startFileSync calls it before syncing, and sync
     * failures call disableAudioRoute to turn it off.
     */
    private void enableAudioRoute() {
        if (App.getInstance().presenceObservable != null) {
            App.getInstance().presenceObservable.setLoading(true);
        }
    }

    private void disableAudioRoute() {
        if (App.getInstance().presenceObservable != null) {
            App.getInstance().presenceObservable.setLoading(false);
        }
    }

    /**
     * Sets chatObservable's flag after a sync error; like the two methods above, it does nothing
     * while the observable is null.
     */
    private void enableSpeakerRoute() {
        if (App.getInstance().chatObservable != null) {
            App.getInstance().chatObservable.setFlag(true);
        }
    }

    /**
     * Asks the server to place a callback call from the profile's phone number to numberTo. Only
     * transport errors reach the UI, as a failed PwEventState.
     */
    private void placeCallbackCall(final String numberTo) {
        PwCommandBody commandBody = new PwCommandBody("call");
        commandBody.getAction().addProperty("action", "call");
        commandBody.getAction().addProperty("actionid", "ACTION_CALLBACK");
        commandBody.setActionId("ACTION_CALLBACK");

        String caller = App.getInstance().profile.getPhoneNumber();

        // AUTO_NUMBER_FORMATTING defaults to false, leaving the stored number as it is.
        boolean autoNumberFormattingEnabled = App.getInstance().preferences.getBoolean("AUTO_NUMBER_FORMATTING", false);
        if (autoNumberFormattingEnabled) {
            caller = PhoneNumbers.formatNumber(caller,
                    App.getInstance().profile.getCountryCode());
        }

        commandBody.getAction().addProperty("from_number", caller);
        commandBody.getAction().addProperty("number", numberTo);

        pwConnection.createTypedRequest(commandBody, PwResponse.class).send(new PwCommand.PwCommandCallback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse response) {
                Logger.i(TAG, "ACTION_CALLBACK call.enqueue onCompleted: " + response);
                response.isSuccessful();
            }

            // Replies are only logged; a transport error is the only outcome posted.
            @Override
            public void onError(Throwable e) {
                Logger.i(TAG, "ACTION_CALLBACK call.enqueue onError " + e);
                PwEventState eventState = new PwEventState();
                eventState.setSuccess(false);
                eventState.setMessage(e.getMessage());
                eventBus.post(eventState);
            }
        });

    }

    /**
     * Applies an extensions reply: saves the checksum, updates avatars and the user's own profile,
     * rebuilds App.extensions, saves departments and replaces the database table. Finding this
     * user under another extension, or archived, logs out and stops processing.
     */
    private void processExtensionsResponse(final ExtensionsResponse extensionsResponse) {
        // A checksum result of 1 means the list matches the checksum fetchExtensions sent, so
        // nothing is parsed.
        if (extensionsResponse.getChecksumResult() == 1) {
            Logger.info(TAG, "processExtensionsResponse: Checksum result success. Skipping parsing.");
            return;
        }
        // Only a non-empty checksum is saved, so the next fetch can send it.
        String extensionsPwChecksum = extensionsResponse.getChecksum();
        if (extensionsPwChecksum != null && !extensionsPwChecksum.equals("") && App.getInstance().profile != null) {
            Profile profile = App.getInstance().profile;
            profile.setExtensionsPwChecksum(extensionsPwChecksum);
            profile.saveToPreferences();
        }
        final List<Extension> extensionList = extensionsResponse.getExtensions();
        final List<Extension> archivedExtensions = extensionsResponse.getArchived();

        // With both lists null nothing else happens; with only one present, processing continues.
        if (extensionList == null && archivedExtensions == null) {
            Logger.debug(TAG, "processExtensionsResponse: Extensions and archived extensions list is null");
            return;
        }

        Logger.debug(TAG, "processExtensionsResponse, extensions count: " + (extensionList != null ? extensionList.size() : 0));

        // "All" is always one of the departments offered.
        Set<String> departments = new HashSet<>();
        departments.add("All");

        String myUserId = App.getInstance().profile.getUserId();
        // A null list is iterated as empty, so a reply with only archived extensions still works.
        for (Extension ext : extensionList != null ? extensionList : new ArrayList<Extension>()) {
            // Clear old group chat profile picture if new extension avatar for existing participant is fetched
            if (!ext.getUserId().equals(myUserId)) {
                // A changed avatar for another user deletes that participant's cached group-chat
                // icon so it is rebuilt.
                if (App.getInstance().pwClient.isAvatarChanged(ext.getExtension(), ext.getAvatar())) {
                    GroupChatIconUtils.INSTANCE.deleteParticipantIcon(App.getInstance().roomDb.getGroupChatIconDao(), ext.getUserId());
                }
            }

            App.getInstance().pwClient.updateAvatar(ext.getExtension(), ext.getAvatar());

            // If extension doesn't have department, add category Uncategorized for it
            if (ext.getDepartments().isEmpty()) {
                ext.getDepartments().add("Uncategorized");
            }
            for (String dep : ext.getDepartments()) {
                if (!departments.contains(dep)) {
                    departments.add(dep);
                }
            }

            // For the user's own entry, an extension that differs from the logged-in one logs out
            // and returns before the map or the database is touched.
            if (ext.getUserId().equals(App.getInstance().profile.getUserId())) {
                // is my profile

                if (!App.getInstance().profile.getExtension().equals(ext.getExtension())) {
                    // this is not my extension so log out immediately
                    App.getInstance().logoutAsync(null);
                    return;
                }

                String name = ext.getName();
                String avatar = ext.getAvatar();
                String userId = ext.getUserId();

                Profile profile = App.getInstance().profile;
                profile.setName(name);
                profile.setUserId(userId);
                profile.setDepartments(ext.getDepartmentsText());
                profile.saveToPreferences();

                // An empty avatar keeps the old one; a different one first drops this user's
                // cached group icon.
                if (!TextUtils.isEmpty(avatar)) {
                    if (!App.getInstance().profile.getAvatarFileName().equals(avatar)) {
                        // Clear old group chat profile picture before new one is configured for your profile
                        GroupChatIconUtils.INSTANCE.deleteParticipantIcon(App.getInstance().roomDb.getGroupChatIconDao(), ext.getUserId());
                    }

                    profile = App.getInstance().profile;
                    profile.setAvatarFileName(avatar);
                    profile.saveToPreferences();
                }

                Logger.debug(TAG, "my name: " + name);
                Logger.debug(TAG, "my avatar: " + avatar);
                Logger.debug(TAG, "my userId: " + userId);
            }
        }

        // Only active extensions go into the map; archived ones are marked below but not added.
        App.getInstance().extensions.clear();
        if (extensionList != null) {
            for (Extension ext : extensionList) {
                App.getInstance().extensions.put(ext.getExtension(), ext);
            }
        }

        if (archivedExtensions != null) {
            for (Extension ext : archivedExtensions) {
                ext.setArchived(true);

                // An archived entry with this user's id logs out and returns before departments or
                // the database are saved.
                if (App.getInstance().profile.getUserId() != null && ext.getUserId().equals(App.getInstance().profile.getUserId())) {
                    // Your extension is archived, Logging out...
                    App.getInstance().logoutAsync(null);
                    return;
                }
            }
        }

        // Departments include "All" and any "Uncategorized" added above, and are saved under the
        // key "deparments" as spelled.
        preferences.edit().putStringSet("deparments", departments).apply();

        // The table replace and the recent-avatar update are separate tasks on the two-thread
        // executor and may run at the same time.
        executor.execute(() -> {
            // update extensions in the local database
            App.getInstance().roomDb.getExtensionDao().replaceAll(extensionList, archivedExtensions);
        });

        // Runs after the extension map is filled, because it looks extensions up by number.
        executor.execute(this::updateRecentCallsAvatars2);
    }

    /**
     * Requests dashboard data. Success stores it on App and posts DashboardDataFetched; an error
     * posts the same event with code -1 and the message.
     */
    private void fetchDashboardData() {
        PwCommandBody actionBodyDashboard = new PwCommandBody("cmd_get_dashboard_data");
        actionBodyDashboard.getAction().addProperty("actionid", "dashboard_action_id");
        actionBodyDashboard.setActionId("dashboard_action_id");
        pwConnection.createTypedRequest(actionBodyDashboard, DashboardResponse.class)
                .send(new PwCommand.PwCommandCallback<DashboardResponse>() {
                    @Override
                    public void onCompleted(DashboardResponse response) {
                        Logger.debug(TAG, " call.enqueue onCompleted");
                        App.getInstance().dashboard = response;

                        PwEvents.DashboardDataFetched event = new PwEvents.DashboardDataFetched();
                        event.withDashboardResponse(response);
                        eventBus.post(event);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "call.enqueue onError " + t);

                        PwEvents.DashboardDataFetched event = new PwEvents.DashboardDataFetched();
                        event.onErrorCode(-1);
                        event.onMessage(t.getMessage());

                        eventBus.post(event);
                    }
                });

    }

    /**
     * Returns the first nav item of type 8, the type this class creates with the chat icon, or
     * null.
     */
    private NavItem findType8NavItem(List<NavItem> navItemsList) {
        for (NavItem navItem : navItemsList) {
            if (navItem.type == 8) {
                return navItem;
            }
        }
        return null;
    }

    /**
     * Returns the first nav item of type 10, the SMS entry created by addSmsNavEntry, or null.
     */
    private NavItem findType10NavItem(List<NavItem> navItemsList) {
        for (NavItem navItem : navItemsList) {
            if (navItem.type == 10) {
                return navItem;
            }
        }
        return null;
    }

    /**
     * Removes the SMS nav item from the bottom bar or, if it is not there, from the side menu,
     * then saves nav settings and posts SmsEnabled. When neither list holds one, nothing happens.
     */
    private void removeSmsNavEntry() {
        NavItem item = findType10NavItem(App.getInstance().navSettings.getBottomItems());
        if (item != null) {
            App.getInstance().navSettings.getBottomItems().remove(item);
            String str = App.getInstance().gson.toJson(App.getInstance().navSettings);
            App.getInstance().preferences.edit().putString("NAV_SETTINGS", str).apply();
            EventBus.getDefault().post(new PwEvents.SmsEnabled());
        } else {
            item = findType10NavItem(App.getInstance().navSettings.getSideItems());
            if (item != null) {
                App.getInstance().navSettings.getSideItems().remove(item);
                String str = App.getInstance().gson.toJson(App.getInstance().navSettings);
                App.getInstance().preferences.edit().putString("NAV_SETTINGS", str).apply();
                EventBus.getDefault().post(new PwEvents.SmsEnabled());
            }
        }
    }

    /**
     * Refreshes the enabled enhanced services. EnhancedServicesUpdated is posted on success, on
     * failure and on error, so waiting screens always hear back.
     */
    private void fetchEnabledEnhancedServices() {
        Logger.debug(TAG, "fetchEnabledEnhancedServices");

        PwCommandBody actionBodyEnhancedServices = new PwCommandBody("cmd_get_enhanced_services");
        pwConnection.createTypedRequest(actionBodyEnhancedServices, EnhancedServicesResponse.class)
                .send(new PwCommand.PwCommandCallback<EnhancedServicesResponse>() {
                    @Override
                    public void onCompleted(EnhancedServicesResponse response) {
                        Logger.debug(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);

                        if (response.isSuccessful()) {
                            PbxwareConfig config = PbxwareConfig.getInstance(App.getInstance());
                            config.setEnabledEnhancedServices(response.getEnabledServices());
                            config.saveSettings();

                            eventBus.post(new PwEvents.EnhancedServicesUpdated());
                        } else {
                            eventBus.post(new PwEvents.EnhancedServicesUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onError " + t);

                        eventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                });
    }

    /**
     * Adds the SMS entry only if neither list has one: to the bottom bar while it holds fewer than
     * 5 items, else to the side menu. It then saves and posts SmsEnabled.
     */
    private void addSmsNavEntry() {
        NavItem item = findType10NavItem(App.getInstance().navSettings.getBottomItems());
        if (item != null) {
            return;
        }
        item = findType10NavItem(App.getInstance().navSettings.getSideItems());
        if (item != null) {
            return;
        }

        item = new NavItem(10, "sht_ic_sms");

        if (App.getInstance().navSettings.getBottomItems().size() < 5) {
            App.getInstance().navSettings.getBottomItems().add(item);
        } else {
            App.getInstance().navSettings.getSideItems().add(item);
        }

        String str = App.getInstance().gson.toJson(App.getInstance().navSettings);
        App.getInstance().preferences.edit().putString("NAV_SETTINGS", str).apply();
        EventBus.getDefault().post(new PwEvents.SmsEnabled());
    }

    /**
     * A second receiver for the same connectivity broadcast. This one handles the SIP side, while
     * broadcastReceiver handles the server link.
     */
    private void registerConnectivityChangeReceiver() {
        Logger.debug(TAG, "registerConnectivityChangeReceiver");
        connectivityReceiver = new ConnectivityChangeReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    /**
     * Fetches one voicemail's audio. On success it is decoded and written on the executor before
     * VoicemailFile is posted, so subscribers can read the file.
     */
    private void fetchVoicemailFile(PwEvents.FetchVoicemailFile request) {
        Logger.debug(TAG, "fetchVoicemailFile " + request);
        PwCommandBody actionBodyVmGetFile = new PwCommandBody("cmd_vm_get_file");
        actionBodyVmGetFile.getAction().addProperty("file", request.getFileName());
        actionBodyVmGetFile.getAction().addProperty("folder", request.getFolder());

        pwConnection.createTypedRequest(actionBodyVmGetFile, VoicemailFileResponse.class)
                .send(new PwCommand.PwCommandCallback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(final VoicemailFileResponse response) {
                        Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onCompleted: " + response);

                        // Decoding and writing go to the executor because Base64 and file IO can
                        // be slow.
                        if (response.isSuccessful()) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    decodeAndSaveVoicemail(response.getData(), response.getFileName(), response.getFolder().equals("new"));
                                    eventBus.post(new PwEvents.VoicemailFile(response.getFileName()));
                                }
                            });
                        } else {
                            // Failures are posted as LoginFailed carrying the error message.
                            PwEvents.LoginFailed loginFailed = new PwEvents.LoginFailed(response.getErrorMessage());
                            eventBus.post(loginFailed);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onError " + t);
                        PwEvents.LoginFailed loginFailed = new PwEvents.LoginFailed(t.getMessage());
                        eventBus.post(loginFailed);
                    }
                });
    }

    /**
     * Maps server event names to the classes PwConnection parses them into, and onMessage then
     * dispatches by type. Several names share a class and are told apart by getEvent(). Called
     * after the init batch is handled.
     */
    private void registerEventClasses() {
        pwConnection.registerEventClass("event_call_started", CallInfoEvent.class);
        // Connected and finished share CallStateEvent; onMessage removes the call only for
        // event_call_finished.
        pwConnection.registerEventClass("event_call_connected", CallStateEvent.class);
        pwConnection.registerEventClass("event_call_finished", CallStateEvent.class);
        pwConnection.registerEventClass("chat_event_session_created", SessionCreatedEvent.class);
        pwConnection.registerEventClass("chat_event_remote_session_created", SessionCreatedEvent.class);
        pwConnection.registerEventClass("chat_event_msg", MessageReceivedEvent.class);
        pwConnection.registerEventClass("event_call_updated", CallUpdatedEvent.class);
        pwConnection.registerEventClass("chat_event_msg_sent", ChatSentEvent.class);
        pwConnection.registerEventClass("chat_event_delivered", ChatDeliveredEvent.class);
        pwConnection.registerEventClass("chat_event_list_delivered", ChatListDeliveredEvent.class);
        pwConnection.registerEventClass("chat_event_seen", ChatSeenEvent.class);
        pwConnection.registerEventClass("chat_event_typing", TypingEvent.class);
        pwConnection.registerEventClass("chat_event_carbon_copy", CarbonCopyEvent.class);
        pwConnection.registerEventClass("chat_event_carbon_seen", CarbonSeenEvent.class);
        pwConnection.registerEventClass("chat_event_group_created", GroupCreatedEvent.class);
        pwConnection.registerEventClass("chat_event_group_renamed", GroupRenamedEvent.class);
        pwConnection.registerEventClass("chat_event_sessions_deleted", ChatSessionsEvent.class);
        pwConnection.registerEventClass("chat_event_participant_left", ParticipantLeftEvent.class);
        pwConnection.registerEventClass("chat_event_participants_joined", ParticipantJoinedEvent.class);
        pwConnection.registerEventClass("chat_event_added", ParticipantAddedEvent.class);
        pwConnection.registerEventClass("chat_event_session_muted", SessionMutedEvent.class);
        pwConnection.registerEventClass("chat_event_session_pinned", SessionTimestampEvent.class);
        pwConnection.registerEventClass("chat_event_session_unpinned", ChatSessionEvent.class);
        pwConnection.registerEventClass("chat_event_message_pinned", PinnedMessageEvent.class);
        pwConnection.registerEventClass("chat_event_message_unpinned", UnpinMessageEvent.class);
        pwConnection.registerEventClass("chat_event_pinned_message_removed", SessionEvent.class);
        pwConnection.registerEventClass("chat_event_participant_kicked", ParticipantKickedEvent.class);
        pwConnection.registerEventClass("chat_event_connection_state", ConnectionStateEvent.class);
        pwConnection.registerEventClass("chat_event_session_unread", ChatSessionUnread.class);
        pwConnection.registerEventClass("chat_event_msgs_deleted", MessageIdsRequest.class);
        pwConnection.registerEventClass("event_sms_received", SmsReceivedEvent.class);
        pwConnection.registerEventClass("event_sms_sent", SmsSentEvent.class);
        pwConnection.registerEventClass("event_sms_delivered", SmsDeliveredEvent.class);
        pwConnection.registerEventClass("event_sms_failed", SmsFailedEvent.class);
        pwConnection.registerEventClass("event_presence_changed", ExtensionPresenceEvent.class);
        pwConnection.registerEventClass("event_mobile_phones_changed", MobilePhonesChangedEvent.class);
        pwConnection.registerEventClass("event_conf_started", ParticipantDynamicEvent.class);
        pwConnection.registerEventClass("event_conf_finished", UidEvent.class);
        // The four conference participant events share one class, and onMessage branches on the
        // event name.
        pwConnection.registerEventClass("event_conf_join", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_conf_talking", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_conf_mute", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_conf_leave", ConferenceParticipantEvent.class);
        pwConnection.registerEventClass("event_async_req_status", AsyncRequestStatus.class);
        pwConnection.registerEventClass("event_voicemail_message_waiting", VmWaitingEvent.class);
        pwConnection.registerEventClass("event_block_callerid", ExtensionStatusEvent.class);
        pwConnection.registerEventClass("event_call_forwarding", PhoneStatusEvent.class);
        pwConnection.registerEventClass("event_dnd", DndEvent.class);
        pwConnection.registerEventClass("event_avatar_changed", AvatarChangeEvent.class);
        pwConnection.registerEventClass("reload", PBXReloadEvent.class);
        pwConnection.registerEventClass("event_call_record_status", CallRecordingStatusEvent.class);
        pwConnection.registerEventClass("event_new_call_history_item", CallRecordEvent.class);
        pwConnection.registerEventClass("event_call_history_cleared", TimestampEvent.class);
        pwConnection.registerEventClass("event_missed_calls_count", CountEvent.class);
    }

    /**
     * Counts calls whose invite state is 5, confirmed, so calling, connecting and disconnected
     * calls are excluded.
     */
    public int countActiveCalls() throws PjSipException {
        int cnt = 0;
        for (CallInfo callInfo : getCalls()) {
            if (callInfo.getInvState() != 0) {
                if (callInfo.getInvState() == 5) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * Reinvites the first call pjsip lists. Used after a cellular call ends while exactly one SIP
     * call is confirmed.
     */
    public void reinviteCurrentCall() throws PjSipException {
        Logger.debug(TAG, "reinviteCurrentCall");
        int[] callIds = pjsua.enumCalls();
        if (callIds.length > 0) {
            reinviteCall(callIds[0]);
        }
    }

    public List<CodecPriorityActivity.CodecInfo> getCodecPriorities() {
        if (codecPriorities == null) {
            initPrimaryCodecs();
        }

        return new ArrayList<>(codecPriorities);
    }


    /**
     * A forced restart destroys the stack even while calls exist, and it also clears
     * notifications. A non-forced one restarts only when callGetCount is 0. In both cases the
     * account is added back unless "sipOverMobile" is false and isOnMobileData returns true.
     */
    public void restartPjsua(boolean force) throws PjSipException {
        Logger.debug(TAG, "restartPjsua force=" + force);

        if (force) {
            NotificationHelper.getInstance(this).cancelAllNotifications();
            pjsua.destroy2(0);
            startPjsua();
            boolean wifiEnabled = preferences.getBoolean("sipOverMobile", true);
            if (wifiEnabled == false && App.getInstance().isOnMobileData() == true) {
                Logger.warn(TAG, "Sip over mobile disabled");
            } else {
                addAccount("restartPjsua");
            }
        } else {
            if (pjsua.callGetCount() == 0) {
                pjsua.destroy2(0);
                startPjsua();
                boolean wifiEnabled = preferences.getBoolean("sipOverMobile", true);
                if (wifiEnabled == false && App.getInstance().isOnMobileData() == true) {
                    Logger.warn(TAG, "Sip over mobile disabled");
                } else {
                    addAccount("restartPjsua");
                }
            } else {
                Logger.warn(TAG, "Not restarting pjsua, there are groupActive calls");
            }
        }
    }

    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallInfo callId=" + callId);
        return pjsua.callGetInfo(callId);
    }

    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Logger.debug(TAG, "getCallSrtpInfo callId=" + callId);
        return pjsua.getCallSrtpInfo(callId);
    }

    /**
     * When "sipOverMobile" is false and isOnMobileData returns true, the status is set to
     * unregistered and account 0 is deleted if present. Nothing is registered in that case.
     * Otherwise an account is added only when none exists, and index 0 is treated as the single
     * account.
     */
    public void retryRegisterIfNeeded(String why) throws PjSipException {
        // Reads App's preferences, while restartPjsua reads the service's own field.
        boolean wifiEnabled = App.getInstance().preferences.getBoolean("sipOverMobile", true);

        Logger.debug(TAG, "retryRegisterIfNeeded from=" + why + " sipovermobile:" + wifiEnabled + " isMobile:" + App.getInstance().isOnMobileData());
        if (wifiEnabled == false && App.getInstance().isOnMobileData() == true) {
            Logger.warn(TAG, "Not adding account, SIP over mobile is disabled");
            App.getInstance().serviceOne.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));

            if (pjsua.accountGetCount() > 0) {
                pjsua.accountDelete(0);
            }
            return;
        }

        // retry register or check if registered
        if (pjsua.accountGetCount() == 0) {
            // No account means none was added yet or it was removed for mobile data.
            addAccount("retryRegisterIfNeeded");
        } else {
            AccountInfo accInfo = pjsua.accountGetInfo(0);
            Logger.debug(TAG, "accountInfo=" + accInfo);
            if (accInfo.isOnlineStatus() == true) {
                accInfo.getStatusCode();
            }
        }
    }

    /**
     * Returns the live map, not a copy; the stats timer keeps adding samples to it.
     */
    public Map<String, CallStatsReport> getEntryMap() {
        return callStatsByCallId;
    }

    /**
     * Makes one callGetInfo call per listed id. A pjsip error on any call aborts the loop and
     * throws.
     */
    public ArrayList<CallInfo> getCalls() throws PjSipException {
        Logger.debug(TAG, "getCalls");

        ArrayList<CallInfo> resultList = new ArrayList<>();
        int[] callIds = pjsua.enumCalls();
        Logger.debug(TAG, "callIds=" + Arrays.toString(callIds));

        // A null or empty id list yields an empty result.
        if (callIds != null && callIds.length > 0) {
            for (int i = 0; i < callIds.length; i++) {
                CallInfo info = pjsua.callGetInfo(callIds[i]);
                resultList.add(info);
            }
        }

        return resultList;
    }

    /**
     * Reads the field once into a local, so the check and the call use the same object. Returns 0
     * before pjsip exists.
     */
    public int getCallCount() {
        Logger.d(TAG, "getCallsCount");
        Pjsua pjsua = this.pjsua;
        if (pjsua != null) {
            return pjsua.callGetCount();
        }
        return 0;
    }

    /**
     * Sends DTMF on the call; value may hold several digits.
     */
    public void sendDtmf(int callId, String value) throws PjSipException {
        Logger.d(TAG, "sendDtmf callId=" + callId + " digits=" + value);
        pjsua.callDialDtmf(callId, value);
    }

    /**
     * Gives the same result as getActiveNetworkType but looks up the ConnectivityManager itself,
     * so onCreate can use it before the connectivityManager field is assigned.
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
     * Sends "1" or "0" for DND. DndSettingsUpdated is posted whether the server answered or the
     * request failed.
     */
    public void setDndStatus(boolean dnd) {
        Logger.d(TAG, "setDndStatus dnd=" + dnd);
        PwCommandBody request = new PwCommandBody("cmd_dnd");
        request.getAction().addProperty("actionid", "ACTION_DND");
        request.getAction().addProperty("dnd", dnd ? "1" : "0");
        request.setActionId("ACTION_DND");
        pwConnection.createTypedRequest(request, PwResponse.class)
                .send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_DND call.enqueue onCompleted: " + pwResponse);
                eventBus.post(new PwEvents.DndSettingsUpdated());
            }

            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "ACTION_DND call.enqueue onError " + t);
                eventBus.post(new PwEvents.DndSettingsUpdated());
            }
        });
    }

    /**
     * Sets the flag the stats timer checks; with false, ticks record no samples.
     */
    public void setReconnectEnabled(boolean enabled) {
        this.callStatsEnabled = enabled;
    }

    /**
     * Loads a chat's participants into listener. Without a connection it returns without calling
     * listener, so the caller gets neither loaded nor failed.
     */
    public void fetchChatParticipants(String sessionId, final ItemsListener listener) {
        PwCommandBody body = new PwCommandBody("chat_action_participants");
        body.getAction().addProperty("actionid", "CP_" + sessionId);
        body.getAction().addProperty("session_id", sessionId);
        body.setActionId("CP_" + sessionId);
        PwConnection pwConnection = this.pwConnection;
        // Read into a local, so the null check and the use see the same object.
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
                listener.onLoadFailed();
            }
        });
    }

    /**
     * activeCallId is cleared whichever call is hung up. Code 0 lets pjsip choose the default
     * status code.
     */
    public void hangupCall(int callId) throws PjSipException {
        Logger.d(TAG, "hangupCall callId=" + callId);
        activeCallId = -1;
        pjsua.hangupCall(callId, 0, null);
    }

    /**
     * True while the cellular phone is ringing or off-hook; makeCall refuses to dial then.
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
     * Stops the service only if onStartCommand marked it started. stopSelf() with no id stops it
     * regardless of later start requests.
     */
    public void stopAll() {
        Logger.d(TAG, "stopall startid:" + retryCount);
        if (keepAlive) {
            keepAlive = false;
            stopSelf();
        }
    }

    /**
     * Holds every pjsip call except callId. Passing -2, which matches no id from enumCalls, holds
     * all of them.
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

    /**
     * Leaves the foreground state and removes its notification; the service keeps running.
     */
    public void stopForegroundService() {
        stopForeground(true);
    }

    public void adjustSpeakerLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustSpeakerLevel level=" + level);
        pjsua.adjustSpeakerLevel(0, level);
    }

    /**
     * Chooses the chat sync path. A sync time within the last 24 hours (86,400,000,000,000 ns)
     * fetches changed sessions. An older one syncs files modified since then, and 0 syncs the
     * latest 20.
     */
    public void startFileSync() {
        enableAudioRoute();

        // With no local chat summary the timestamp is reset to 0, so a full sync runs.
        if (App.getInstance().roomDb.getChatDao().getChatSummary() == null) {
            App.getInstance().profile.setChatSyncTimestamp(0L);
        }
        long lastSyncTime = App.getInstance().profile.getChatSyncTimestamp();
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

        // Other calls are held only if some call is already confirmed.
        if (activeCallsCount > 0) {
            holdCallsExcept(callId);
        }

        // 200 answers the call, and setAudioInCall then switches audio to in-call use.
        pjsua.answerCall(callId, 200);
        CallAudioController.getInstance(this).setAudioInCall();
    }

    /**
     * Ready means connection state 6 or later, further along than the state 4 that isConnected
     * requires.
     */
    public boolean isClientReady() {
        PwConnection pwConnection = this.pwConnection;
        return pwConnection != null && pwConnection.isStateAtLeast(6);
    }

    /**
     * Requests a chat backup, pausing the connection until setSyncState resumes it. The success
     * path passes the reply to downloadChatBackup without resuming here. Error 1002 posts
     * ChatFileSyncFailed, and error 169 sets the observable's flag.
     */
    public void syncChatFiles() {
        PwCommandBody body = new PwCommandBody("chat_action_sync");
        body.getAction().addProperty("actionid", "CHAT_ACTION_FILE_SYNC");
        long lastSyncTime = App.getInstance().profile.getChatSyncTimestamp();
        // A saved sync time asks for changes since then; without one, the latest 20 are requested.
        if (lastSyncTime > 0L) {
            body.getAction().addProperty("modified_since", lastSyncTime);
        } else {
            body.getAction().addProperty("count", 20);
        }
        body.setActionId("CHAT_ACTION_FILE_SYNC");
        PwCommand<ChatFileSyncResponse> pwCommand =
                pwConnection.createTypedRequest(body, ChatFileSyncResponse.class);
        // Server events are paused while the backup is fetched.
        pwConnection.pause();
        pwCommand.send(new PwCommand.PwCommandCallback<ChatFileSyncResponse>() {
            @Override
            public void onCompleted(ChatFileSyncResponse response) {
                if (response.isSuccessful()) {
                    App.getInstance().pwServiceObservable.setFlag(false);
                    ChatSyncManager.getInstance().downloadChatBackup(response);
                } else {
                    setSyncState(false);

                    // 1002 reports a failed file sync to the UI and ends the loading state.
                    if (response.getErrorCode() == 1002) {
                        EventBus.getDefault().post(new PwEvents.ChatFileSyncFailed());
                        disableAudioRoute();
                    } else if (response.getErrorCode() == 169) {
                        App.getInstance().pwServiceObservable.setFlag(true);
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

    /**
     * Clears the chat-sync busy flag, so a later executePendingChatSyncJob is not refused after a
     * failed connect.
     */
    @Override
    public void onConnectFailed(boolean error, Throwable t) {
        Logger.d(TAG, "onPwDisconnected manualDisconnect=" + error + " error=" + t);
        connected = false;
    }

    @Override
    public void onError(Throwable t) {
        Logger.d(TAG, "onPwConnectionError error=" + t);
    }

    /**
     * Attended transfer of the replaced call to whoever is on replacedBy.
     */
    public void replaceCall(int replaced, int replacedBy) throws PjSipException {
        pjsua.transferReplaceCall(replaced, replacedBy);
    }

    /**
     * Records the chat-sync state and resumes the server link paused by syncChatFiles or
     * fetchChatSessions.
     */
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


    /**
     * Server auth versions below 7 log out at once. Otherwise the init batch is applied, group
     * icons are rebuilt, the link is marked ready, event classes are registered and the push key
     * is uploaded, in that order.
     */
    @Override
    public void onInitResponse(List<JsonObject> jsonObjects) {
        if (!isVersionAtLeast7()) {
            App.getInstance().logoutAsync(null);
            return;
        }

        handleResponses(jsonObjects);
        GroupChatIconUtils.INSTANCE.recreateAvatars(
                App.getInstance().getApplicationContext(),
                App.getInstance().roomDb.getGroupChatIconDao(),
                App.getInstance().profile
        );
        App.getInstance().serviceOne.markPwReady();
        // Event classes are registered only after init, so later events parse into their classes.
        registerEventClasses();


        uploadPublicKey();
    }

    /**
     * Logs in on the open link. If no connection object exists, connect() creates one first.
     */
    @Override
    public void onConnected() {
        Logger.d(TAG, "onPwConnected");
        PwConnection pwConnection = this.pwConnection;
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

    private boolean running = false;

    /**
     * Dispatches each parsed server event. Own-extension status, conference and call events are
     * handled before the destroyed check. After it, app and chat events update state, SMS events
     * go to the network IO executor, and anything not consumed is reposted unchanged.
     */
    @Override
    public void onMessage(final Object message) {
        Logger.info(TAG, "onPwEvent " + message);

        // Only events about this user's extension update the dashboard, and NoOpMarker is posted
        // so subscribers read it again.
        if (message instanceof DndEvent) {
            if (message != null && ((DndEvent) message).getExtension() != null) {
                if (((DndEvent) message).getExtension().equals(App.getInstance().profile.getExtension())) {
                    App.getInstance().dashboard.setDnd(((DndEvent) message).isDnd() ? "1" : "0");
                    App.getInstance().serviceOne.notifyChanged();
                    eventBus.post(new NoOpMarker());
                }
            }
            return;
        } else if (message instanceof PhoneStatusEvent) {
            if (message != null && ((PhoneStatusEvent) message).getExtension() != null) {
                if (((PhoneStatusEvent) message).getExtension().equals(App.getInstance().profile.getExtension())) {
                    App.getInstance().dashboard.setCallForwardingEnabled(((PhoneStatusEvent) message).isOn());
                    App.getInstance().serviceOne.notifyChanged();
                    eventBus.post(new NoOpMarker());
                }
            }
            return;
        } else if (message instanceof ParticipantDynamicEvent) {
            ParticipantDynamicEvent event = (ParticipantDynamicEvent) message;
            App.getInstance().pwEventRouter.upsertConference(Conference.fromData(event));
            eventBus.post(event);
            return;
        } else if (message instanceof UidEvent) {
            UidEvent event = (UidEvent) message;
            App.getInstance().pwEventRouter.removeConferenceByUid(event.getUid());
            eventBus.post(event);
            return;
        } else if (message instanceof ExtensionStatusEvent) {
            if (message != null && ((ExtensionStatusEvent) message).getExtension() != null) {
                if (((ExtensionStatusEvent) message).getExtension().equals(App.getInstance().profile.getExtension())) {
                    App.getInstance().dashboard.setCallerIdBlocked(((ExtensionStatusEvent) message).isOn());
                    App.getInstance().serviceOne.notifyChanged();
                    eventBus.post(new NoOpMarker());
                }
            }
            return;
        } else if (message instanceof VmWaitingEvent) {
            VmWaitingEvent event = (VmWaitingEvent) message;
            if (event.getNewMessages() > 0 && event.getExtension() != null && App.getInstance().profile != null && App.getInstance().profile.getExtension() != null &&
                    App.getInstance().profile.getExtension().equals(event.getExtension())) {
                getVoicemailList();
            }
            return;
        } else if (message instanceof AsyncRequestStatus) {
            AsyncRequestStatus event = (AsyncRequestStatus) message;
            Logger.info(TAG, "AsyncRequestStatus=" + event.getAction());
            if (event.getEvent().equals("event_async_req_status")) {
                if (event.getAction().equals("add_into_call")) {
                    App.getInstance().pwEventRouter.removeConference(App.getInstance().pwEventRouter.findConferenceByConferenceId(((AsyncRequestStatus) message).getConferenceNumber()));
                    Conference conf = App.getInstance().pwEventRouter.findConferenceByConferenceId(((AsyncRequestStatus) message).getConferenceNumber());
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

                    // Status 5 removes the participant again and reports the failure with the
                    // participant's name and the server's state text.
                    if (participant.getStatus() == 5) {
                        conf.getParticipants().remove(participant);
                        Extension ext = App.getInstance().extensions.get(event.getNumber());
                        String name = event.getNumber();
                        if (ext != null) name = ext.getName() + " (" + ext.getExtension() + ")";
                        // Posted from the main thread: the call screen that sent the invite
                        // subscribes when it resumes, which can come after this reply on the
                        // connection's thread.
                        PwEvents.ErrorAddingIntoCall error = new PwEvents.ErrorAddingIntoCall(getString(R.string.could_not_add_into_call, name, event.getStateText()));
                        handler.post(() -> eventBus.post(error));
                    }
                    eventBus.post(new PwEvents.ConferenceUpdatedByNumber(event.getConferenceNumber()));
                    return;
                }

                if (event.getAction().equals("start_conf")) {
                    event.getAsyncRequestType();
                    if (event.getAsyncRequestType() == 1) {
                        Conference conf = App.getInstance().pwEventRouter.findConferenceByConferenceId(((AsyncRequestStatus) message).getConferenceNumber());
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

        // A new call's uid is linked to the extension recorded for its SIP Call-ID, then the call
        // is stored in callsManager.
        if (message instanceof CallInfoEvent) {
            CallInfoEvent incomingCall = (CallInfoEvent) message;
            Logger.info(TAG, "-new-onPwEvent event name: " + incomingCall.getEvent());

            String ext = (String) App.getInstance().callsManager.getSipLookup().get(incomingCall.getSipCallId());
            Logger.info(TAG, "ext=" + ext);
            if (!TextUtils.isEmpty(ext)) {
                App.getInstance().callsManager.getUidLookup().put(ext, incomingCall.getUid());
            }
            Logger.info(TAG, "callsManager.getCallIds=" + App.getInstance().callsManager.getUidLookup());

            Call call = incomingCall.toCall();
            App.getInstance().callsManager.putCall(call);
            Logger.info(TAG, "calls ATM: " + App.getInstance().callsManager.getCalls().size());
            eventBus.post(incomingCall);
        }
        // Updates the call and refreshes the notification of the matching pjsip call.
        if (message instanceof CallUpdatedEvent) {
            CallUpdatedEvent updatedCall = (CallUpdatedEvent) message;
            Logger.info(TAG, "-new-onPwEvent event name: " + updatedCall.getEvent());

            App.getInstance().callsManager.getUidLookup().put(updatedCall.getNumber(), updatedCall.getUid());
            App.getInstance().callsManager.updateCall(updatedCall);

            try {
                Call call = App.getInstance().callsManager.findCallByUid(updatedCall.getUid());
                List<CallInfo> listCalls = getCalls();
                Logger.debug(TAG, "UpdatedCall:: " + call);
                Logger.debug(TAG, "PJSUACALLS:: " + listCalls);
                Logger.debug(TAG, "getSipCallIdsToUid:: " + App.getInstance().callsManager.getSipToUidLookup().entrySet());
                // A stored Call with a known SIP Call-ID is matched directly; otherwise the
                // SIP-to-uid map is searched for this uid.
                if (call != null && call.getSipCallId() != null) {
                    for (CallInfo c : listCalls) {
                        if (Objects.equals(c.getCallId(), call.getSipCallId())) {
                            NotificationHelper.getInstance(this).showCallNotification(c);
                            break;
                        }
                    }
                } else {
                    for (Map.Entry<String, String> h : App.getInstance().callsManager.getSipToUidLookup().entrySet()) {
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
            eventBus.post(updatedCall);
        }
        if (message instanceof CallStateEvent) {
            CallStateEvent call = (CallStateEvent) message;
            Logger.info(TAG, "-new-onPwEvent event name: " + call.getEvent());

            // Only finished calls are removed. The Call built from the event must compare equal to
            // the stored one for remove to match.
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

            // An unknown conference uid triggers fetchCalls to rebuild the list; the event is
            // still applied now.
            if (App.getInstance().pwEventRouter.findAnyConferenceByUid(e.getUid()) == null) {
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
                App.getInstance().pwEventRouter.updateParticipantStatus(e.getUid(), e.getParticipantUid(), e.isMuted());
            }
            if (e.getEvent().equals("event_conf_talking")) {
                App.getInstance().pwEventRouter.updateParticipantFlags(e.getUid(), e.getParticipantUid(), e.isTalking());
            }
            eventBus.post(e);
        }

        // Do not handle messages if service is destroyed.
        if (destroyed) {
            Logger.debug(TAG, "PwService destroyed, not handling event");
            return;
        }

        // Events that reach this point are dropped after onDestroy; the branches above still run.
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
            if (blockCallerIdEvent.callerNumber.equals(App.getInstance().profile.getExtension())) {
                App.getInstance().dashboard.setCallerIdBlocked(blockCallerIdEvent.status.equals("on"));
                eventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }
            return;
        }
        if (message instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent callForwardingEvent = (PwEvents.CallForwardingEvent) message;
            if (callForwardingEvent.forwardingNumber.equals(App.getInstance().profile.getExtension())) {
                App.getInstance().dashboard.setCallForwardingEnabled(callForwardingEvent.forwardingMode.equals("on"));
                eventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }
            return;
        }
        // A server-side logout shows the logged-out notification, saves appQuit, then posts
        // LoggedOutEvent.
        if (message instanceof PwEvents.LogoutRequest) {
            NotificationHelper.getInstance(this).showLoggedOutNotification();
            // commit writes synchronously, so appQuit is stored before LoggedOutEvent is posted.
            preferences.edit().putBoolean("appQuit", true).commit();
            eventBus.post(new LoggedOutEvent());
            return;
        }
        if (message instanceof PwEvents.VoicemailWaiting) {
            getVoicemailList();
            return;
        }
        // Reconnects only when a network is available and the profile is complete, and tells the
        // UI that a reconnect started.
        if (message instanceof PwEvents.PwDisconnected) {
            Logger.warn(TAG, "connection available: " + App.getInstance().isNetworkAvailable());
            if (App.getInstance().isNetworkAvailable() && App.getInstance().profile.isCompleted()) {
                connect();
                eventBus.post(new ReconnectingEvent());
            }
            return;
        }
        // An avatar change for this user updates the profile and group icons; for others it
        // changes the extension's avatar and asks screens to redraw.
        if (message instanceof AvatarChangeEvent) {
            AvatarChangeEvent e = (AvatarChangeEvent) message;
            if (Objects.equals(App.getInstance().profile.getExtension(), e.getFrom())) {
                Profile p = App.getInstance().profile;
                p.setAvatarFileName(e.getFileName());
                p.saveToPreferences();
                GroupChatIconUtils.INSTANCE.onCurrentUserAvatarChanged(App.getInstance().getApplicationContext(), App.getInstance().roomDb.getGroupChatIconDao(),
                        App.getInstance().profile.getUserId(), App.getInstance().profile);
                eventBus.post(e);
            } else {
                Extension changedExt = App.getInstance().extensions.get(e.getFrom());
                if (changedExt != null) {
                    changedExt.setAvatar(e.getFileName());
                }
                eventBus.post(new PwEvents.AvatarsDownloaded());
            }
            return;
        }
        // A PBX reload fetches extensions again; the saved checksum lets the server answer that
        // nothing changed.
        if (message instanceof PBXReloadEvent) {
            fetchExtensions();
            return;
        }
        // For this user only, the first entry of each phone map is taken as number and label, then
        // saved and announced. The branch has no return, so the event also reaches the final post.
        if (message instanceof MobilePhonesChangedEvent) {
            MobilePhonesChangedEvent evt = (MobilePhonesChangedEvent) message;
            Logger.info(TAG, "MobilePhonesChangedEvent: " + evt);
            Logger.info(TAG, "profileExtension: " + App.getInstance().profile.getExtension());
            if (evt.getFrom().equals(App.getInstance().profile.getExtension())) {
                List<PhoneNumber> phones = new ArrayList<>();
                for (Map<String, String> item : evt.getPhones()) {
                    Map.Entry<String, String> entry = item.entrySet().iterator().next();
                    String phoneNumber = entry.getKey();
                    String phoneName = entry.getValue();
                    phones.add(new PhoneNumber(phoneNumber, phoneName));
                }
                savePhoneNumbers(phones);
                EventBus.getDefault().post(new PwEvents.CallbackPhonesChangedEvent());
            }
        }

        // Chat events are handled only while chat is enabled in the profile, and each goes to
        // ChatSyncManager.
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
                EventBus.getDefault().post(new PwEvents.ChatParticipantLeft(e.getSessionId(), e.getParticipant()));
                ChatSyncManager.getInstance().onParticipantLeft((ParticipantLeftEvent) message);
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
                ChatSyncManager.getInstance().onSessionMuted(e);
                return;
            }
            if (message instanceof SessionTimestampEvent) {
                SessionTimestampEvent e = (SessionTimestampEvent) message;
                ChatSyncManager.getInstance().updatePinnedTimestamp(e.getSessionId(), e.getTimestamp());
                EventBus.getDefault().post(new PwEvents.ChatSessionsPinChanged(e.getSessionId(), e.getTimestamp()));
                return;
            }
            if (message instanceof ChatSessionEvent) {
                ChatSessionEvent e = (ChatSessionEvent) message;
                ChatSyncManager.getInstance().updatePinnedTimestamp(e.getSessionId(), 0L);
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
                ChatSyncManager.getInstance().onPinnedMessageDeleted(e);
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
                ChatSyncManager.getInstance().deleteLocalMessages((ChatListDeliveredEvent) message);
                return;
            }
            if (message instanceof ChatSentEvent) {
                ChatSyncManager.getInstance().onMessageSynced((ChatSentEvent) message);
                return;
            }
            if (message instanceof ChatSeenEvent) {
                ChatSyncManager.getInstance().onChatSeen((ChatSeenEvent) message);
                return;
            }
            // Typing is recorded only when both the session and user ids are present.
            if (message instanceof TypingEvent) {
                TypingEvent e = (TypingEvent) message;
                if (e.getSessionId() != null && e.getUserId() != null) {
                    ChatSyncManager.getInstance().subscriptionManager.addTypingUser(e.getSessionId(), e.getUserId());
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
                ChatSyncManager.getInstance().setSessionMarkedUnread(((ChatSessionUnread) message).getSessionId(), true);
                return;
            }
        }
        // Other SMS events
        if (message instanceof BaseSMSEvent) {
            // SMS handling touches the database, so it leaves the caller's thread.
            App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(() -> handleEvent(message));
            return;
        }

        // Presence for this user's extension goes to the profile; presence for others goes to the
        // shared presences map.
        if (message instanceof ExtensionPresenceEvent) {
            ExtensionPresenceEvent e = (ExtensionPresenceEvent) message;
            ExtensionPresence presence = e.getInfo();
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

        // A chat connection state change restarts chat sync.
        if (message instanceof ConnectionStateEvent) {
            ConnectionStateEvent e = (ConnectionStateEvent) message;
            startFileSync();
            return;
        }
        // Null or empty uids are ignored; known calls update their recording state and announce
        // it.
        if (message instanceof CallRecordingStatusEvent) {
            CallRecordingStatusEvent event = (CallRecordingStatusEvent) message;

            if (event != null) {
                String callId = event.getUid();
                if (callId != null && callId.length() > 0) {
                    final Call call = App.getInstance().callsManager.findCallByUid(callId);
                    if (call != null) {
                        call.setCallRecord(event.getState());
                        sendCallRecordingEvent(call);
                    }
                }
            }
            return;
        }
        // dispose() runs before the call is read. The recents sync time advances to the call's
        // timestamp, and the call is saved on disk IO.
        if (message instanceof CallRecordEvent) {
            CallRecordEvent e = (CallRecordEvent) message;
            e.dispose();
            App.getInstance().profile.setRecentsSyncTimestamp(e.getCall().getTimestamp());
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> App.roomDb.getRecentDao().saveRecent(e.getCall()));

            return;
        }
        if (message instanceof TimestampEvent) {
            TimestampEvent e = (TimestampEvent) message;
            // toMillis() converts the timestamp before it is saved and used to delete older
            // recents.
            e.toMillis();
            App.getInstance().profile.setRecentsSyncTimestamp(e.getTimestamp());
            App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> App.getInstance().roomDb.getRecentDao().deleteOlderThan(e.getTimestamp()));

            return;
        }
        // Saves the missed-call count and announces it.
        if (message instanceof CountEvent) {
            CountEvent e = (CountEvent) message;
            int count = e.getCount();
            Profile profile = App.getInstance().profile;
            profile.setMissedCallCount(count);
            profile.saveToPreferences();
            // A zero count also clears missed-call notifications.
            if (count == 0) {
                NotificationHelper.getInstance(getBaseContext()).cancelMissedCallNotifications();
            }
            EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(count));
            return;
        }
        // Everything not consumed above is reposted unchanged.
        eventBus.post(message);
    }
    private VolumeSettingsObserver volumeObserver;
    /**
     * Call that owns the audio route, from setActiveCallId; its disconnect turns Bluetooth audio
     * off.
     */
    private int audioRouteCallId = -1;

    /**
     * Deletes account 0, the only account this class adds. Does nothing before pjsip exists or
     * when no account is registered.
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

    /**
     * isSuppressed serves as the registered marker: registerVolumeObserver sets it and this method
     * clears it, so a second unregister does nothing.
     */
    public synchronized void unregisterVolumeObserver() {
        Context context = getBaseContext();
        if (context == null) return;
        if (volumeSettingsObserver != null && volumeSettingsObserver.isSuppressed()) {
            Logger.info(TAG, "printLooper: unregisterVolumeClickListener: unregistring");
            context.getContentResolver().unregisterContentObserver(volumeSettingsObserver);
            volumeSettingsObserver.setSuppressed(false);
        }
    }

    /**
     * Posted after each disconnected call, right after CallStateChangedEvent.
     */
    public static class CallClearedEvent {
    }

    /**
     * Applies codec priorities to pjsip. Without a saved CODEC_PRIORITIES list the defaults are
     * used; with one, enabled codecs get 128 minus their position and disabled ones get 0.
     * Secondary codecs are set afterwards in both cases.
     */
    public void updateCodecPriorities() throws PjSipException {

        Logger.info(TAG, "updateCodecPriorities");
        String prioritiesJson = App.getInstance().preferences.getString("CODEC_PRIORITIES", "");
        // An empty string means the user never saved an order.
        if (TextUtils.isEmpty(prioritiesJson)) {
            List<CodecPriorityActivity.CodecInfo> codecInfos = getCodecPriorities();
            List<CodecPriorityActivity.CodecInfo> otherCodecs = getCodecPriorities2();
            for (int i = 0; i < codecInfos.size(); i++) {
                pjsua.setCodecPriority(codecInfos.get(i).codecId, codecInfos.get(i).priority);
            }

            for (int i = 0; i < otherCodecs.size(); i++) {
                pjsua.setCodecPriority(otherCodecs.get(i).codecId, otherCodecs.get(i).priority);
            }
        } else {
            CodecPriorityActivity.CodecInfo[] codecInfos;
            try{
                codecInfos = App.getInstance().gson.fromJson(prioritiesJson,
                        CodecPriorityActivity.CodecInfo[].class);
            } catch(Exception e) {
                // Unparsable JSON gives an empty array, so only the secondary codecs are set.
                codecInfos = new CodecPriorityActivity.CodecInfo[0];
            }
            List<CodecPriorityActivity.CodecInfo> codecInfos1 = Arrays.asList(codecInfos);
            List<CodecPriorityActivity.CodecInfo> otherCodecs = getCodecPriorities2();
            for (int i = 0; i < codecInfos1.size(); i++) {
                // Position 0 gets 128 and position 2 gets 126; a disabled codec gets 0 at any
                // position.
                pjsua.setCodecPriority(codecInfos1.get(i).codecId, codecInfos1.get(i).isEnabled() ? 128 - i : 0);
            }
            // Secondary codecs stay at priority 0 whatever the user's list holds.
            for (int i = 0; i < otherCodecs.size(); i++) {
                pjsua.setCodecPriority(otherCodecs.get(i).codecId, otherCodecs.get(i).priority);
            }
            pjsua.getCodecsInfo();
        }
    }

    /**
     * Fills the name and avatar of recent calls without an avatar from device contacts matched by
     * number, on the executor. Rows without a match are left unchanged.
     */
    public void updateRecentCallsAvatars() {
        executor.execute(() -> {
            List<Recent> phoneNumbers = App.getInstance().roomDb.getRecentDao().getRecentsWithoutAvatar();
            Logger.info(TAG, "Updating phone number type recent calls without avatar after permissions are granted" + phoneNumbers);
            for(Recent r : phoneNumbers) {
                Contact contact = AppUtils.findContact(r.getNumber());
                if(contact != null) {
                    r.setName(contact.getName());
                    r.setAvatar(contact.getAvatar());
                    App.getInstance().roomDb.getRecentDao().update(r);

                }
            }
        });
    }

    /**
     * Maps a registration result to the SIP status shown to the user. 200 is connected; no network
     * or an expiry of 0 shows network disconnected; mobile data with SIP over mobile off shows
     * that reason; anything else shows the code with pjsip's text for it.
     */
    public void updateSipRegistrationState(int statusCode, String statusText, int expires) {
        Logger.info(TAG, "updateProfileSipRegistrationState " +
                "statusCode=" + statusCode + " statusText=" + statusText + " expires=" + expires );
        String message = pjsua.getStatusText(statusCode);
        Logger.info(TAG, "message=" + message);
        if (statusCode == 200) {
            App.getInstance().serviceOne.setSipConnected();
        } else if (!App.getInstance().isNetworkAvailable() || expires == 0) {
            App.getInstance().serviceOne.setSipStatus(false, 0,  getString(R.string.network_disconnected));
        } else if (App.getInstance().isOnMobileData() && !App.getInstance().preferences.getBoolean("sipOverMobile", true)) {
            App.getInstance().serviceOne.setSipStatus(false, 0,  getString(R.string.sip_disabled_on_mobile));
        } else {
            App.getInstance().serviceOne.setSipStatus(false, statusCode, message);
        }
    }


    /**
     * Places an outgoing SIP call through account 0 and returns the pjsip call id. It is refused
     * with code -1 during a cellular call, and existing calls are held first.
     */
    public int makeCall(String callTo) throws PjSipException {
        Logger.info(TAG, "makeCall callee=" + callTo);

        if(isPhoneCallActive()) {
            throw new PjSipException(-1, getString(R.string.action_unavailable_while_phone_call));
        }


        adjustAudioLevels();

        AudioManager amgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Communication mode is set before dialing, so audio is routed for a call.
        amgr.setMode(AudioManager.MODE_IN_COMMUNICATION);

        String destinationUri = "sip:" + callTo + "@" + App.getInstance().profile.getSipHost();
        if(callTo.startsWith("*"))
            destinationUri = "sip:" + callTo + "@" + App.getInstance().profile.getSipHost();
        // A chosen caller-ID number is used once unless CALLER_ID_NUMBER_ALWAYS is set, because
        // the enabled flag is cleared here.
        if(App.getInstance().preferences.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            if(!App.getInstance().preferences.getBoolean("CALLER_ID_NUMBER_ALWAYS", false)) {
                App.getInstance().preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
            }
            String fromNumber = App.getInstance().preferences.getString("CALLER_ID_NUMBER", "");
            if (!TextUtils.isEmpty(fromNumber)) {
                // The caller-ID form joins tenant extension, chosen number and callee with '*'.
                // Extension 100, number 555 and callee 200 give sip:100*555*200@host.
                destinationUri = "sip:" + App.getInstance().profile.getTenantExtension() + "*" + fromNumber + "*" + callTo + "@"
                        + App.getInstance().profile.getSipHost();
            }
        }
        // Existing calls are held after the URI is built and before dialing.
        holdExistingCalls();
        Logger.info(TAG, "callee uri: " + destinationUri);
        // Wake locks are taken after dialing; onCallState releases them a second after a state
        // change that leaves no call.
        int callId = pjsua.makeCall(0, destinationUri);
        App.getInstance().acquireWakeLocks();
        activeCallId = callId;
        return callId;
    }


    /**
     * Runs the oldest pending chat fetch job, using `connected` under this lock as the busy flag.
     * A second call while a job runs is refused, and each outcome of the request clears the flag.
     * Each completion leads to the next job through ChatSyncManager or the posted event.
     */
    public synchronized void executePendingChatSyncJob() {
            if (connected) {
                Logger.error(TAG, "executePendingChatSyncJob: SYNC ALREADY RUNNING");
                return;
            }
            connected = true;
            App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the caller's thread because it reads the job and chat tables.
                    FetchJob firstJob = App.roomDb.getFetchJobDao().findFirst();
                    if (firstJob != null) {
                        // Drop the job when its chat session no longer exists
                        if(App.roomDb.getChatDao().getChatByUid(firstJob.getSessionId()) == null) {
                            // A job whose session is gone is deleted, and the chain continues
                            // through FetchChatMessagesFromPendingJob.
                            App.roomDb.getFetchJobDao().deleteById(firstJob.getRowId());
                            EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                            connected = false;
                            return;
                        }

                        PwCommandBody msgCmd = new PwCommandBody("chat_action_messages");
                        final String actionId = "ACTION_FETCH_" + firstJob.getSessionId();
                        msgCmd.getAction().addProperty("actionid", actionId);
                        msgCmd.getAction().addProperty("session_id", firstJob.getSessionId());
                        msgCmd.getAction().addProperty("count", 20);

                        // Direction 2 pages down; anything else pages up. Each page asks for 20
                        // messages.
                        if (firstJob.getDirection() == 2)
                            msgCmd.getAction().addProperty("direction", "down");
                        else
                            msgCmd.getAction().addProperty("direction", "up");

                        // last_msg_id is sent only when the job has one.
                        if (firstJob.getLastMessageId() != null)
                            msgCmd.getAction().addProperty("last_msg_id", firstJob.getLastMessageId());

                        msgCmd.setActionId(actionId);
                        PwCommand pwCommand = pwConnection.createTypedRequest(msgCmd, FetchChatMessagesResponse.class);
                        Logger.error(TAG, "FETCH: " + firstJob.getSessionId() + " -- " + firstJob.getDirection());
                        pwCommand.send(new PwCommand.PwCommandCallback<FetchChatMessagesResponse>() {
                            @Override
                            public void onCompleted(FetchChatMessagesResponse response) {
                                // The flag is cleared before the reply is handled, so the handler
                                // can start the next job.
                                connected = false;
                                if (response.isSuccessful()) {
                                    ChatSyncManager.getInstance().handleFetchChatMessagesResponse(firstJob, response);
                                } else {
                                    ChatSyncManager.getInstance().handleFetchJobDone(firstJob.getRowId());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.error(TAG, "Error doing chat msg job:" + e.getMessage());
                                // The job is marked done only if the flag is still set. An error
                                // arriving after onCompleted has already cleared it does not finish
                                // the same job a second time.
                                if (connected) {
                                    connected = false;
                                    ChatSyncManager.getInstance().handleFetchJobDone(firstJob.getRowId());
                                }
                            }
                        });
                    } else {
                        connected = false;
                        // With no jobs left, pending outgoing chat messages are re-sent.
                        ChatSyncManager.getInstance().resendPendingMessages();
                    }
                }
            });
    }

    public void uploadPublicKey() {
        Logger.info(TAG, "uploadPublicKey");
        // Push tokens come from the maker's Firebase project, whose settings this build does not
        // hold: without a Firebase app no token is registered.
        if (FirebaseApp.getApps(this).isEmpty()) {
            Logger.w(TAG, "No Firebase app, push token not registered");
            return;
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                if (TextUtils.isEmpty(token)) {
                    Logger.error(TAG, "Not uploading public key, token invalid");
                    return;
                }
                registerPushToken(token, App.getInstance().profile.getPublicKey());
            }
        });

    }


    /**
     * On success the response itself is posted for subscribers; a transport error posts
     * EnhancedServicesUpdated.
     */
    public void fetchCallerIdNumbers() {
        Logger.info(TAG, "fetchCallerIdNumbers");

        PwCommandBody body = new PwCommandBody("cmd_get_callerid_numbers");

        pwConnection.createTypedRequest(body, CallerIdNumbersResponse.class).send(new PwCommand.PwCommandCallback<CallerIdNumbersResponse>() {
            @Override
            public void onCompleted(CallerIdNumbersResponse pwResponse) {
                Logger.info(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + pwResponse);
                if (pwResponse.isSuccessful()) {
                    eventBus.post(pwResponse);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.info(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onError " + e);
                eventBus.post(new PwEvents.EnhancedServicesUpdated());
            }
        });

    }

    /**
     * Refreshes active calls and conferences. ActiveCallsFetched is posted with the reply whether
     * or not it succeeded, and on error with code -1. Unlike the init path, dynamic conferences
     * are not cleared here.
     */
    public void fetchCalls() {
        Logger.info(TAG, "fetchCalls");

        PwCommandBody body = new PwCommandBody("cmd_calls");
        body.setActionId("ACTION_CALLS");

        pwConnection.createTypedRequest(body, CallsResponse.class).send(new PwCommand.PwCommandCallback<CallsResponse>() {
            @Override
            public void onCompleted(CallsResponse callResponse) {
                Logger.info(TAG, "ACTION_CALLS call.enqueue onCompleted: " + callResponse);
                Logger.info(TAG, "ACTION_CALLS success: " + callResponse.isSuccessful());
                // Only a successful reply updates the calls and conferences.
                if(callResponse.isSuccessful()) {
                    App.getInstance().pwNotifier.setCalls(callResponse.getCalls());
                    syncConferences(callResponse.getConferences());
                }
                Logger.info(TAG, "calls in callsManager: " + App.getInstance().pwNotifier.getCalls());
                PwEvents.ActiveCallsFetched callsFetched = new PwEvents.ActiveCallsFetched();
                callsFetched.withCallsResponse(callResponse);
                eventBus.post(callsFetched);
            }

            @Override
            public void onError(Throwable e) {
                Logger.info(TAG, "call.enqueue onError " + e);
                PwEvents.PwResponse pwResponse = new PwEvents.ActiveCallsFetched();
                pwResponse.onMessage(e.getMessage());
                pwResponse.onErrorCode(-1);
                eventBus.post(pwResponse);
            }
        });
    }

    /**
     * Syncs participants for the stored session row. Errors are ignored, and no request is made
     * without a connection.
     */
    public void fetchChatParticipants(final long sessionRowId, final String sessionId) {
        PwCommandBody msgCmd = new PwCommandBody("chat_action_participants");
        final String actionId = "CP_" + sessionId;
        msgCmd.getAction().addProperty("actionid", actionId);
        msgCmd.getAction().addProperty("session_id", sessionId);
        msgCmd.setActionId(actionId);

        // The body is built even when there is no connection; the method then returns.
        if (pwConnection == null)
            return;
        PwCommand pwCommand = pwConnection.createTypedRequest(msgCmd, ChatListItem.class);
        pwCommand.send(new PwCommand.PwCommandCallback<ChatListItem>() {
            @Override
            public void onCompleted(ChatListItem chatListItem) {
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

    /**
     * The bitrate is kept for the next stats sample.
     */
    @Override
    public void onBitrateChanged(int newBitrate) {
        Logger.info(TAG, "onBitrateChanged newBitrate=" + newBitrate);
        bitrate = newBitrate;
        eventBus.post(new BitrateChanged(newBitrate));
    }

    /**
     * Remembers the call so that, if it later ends with an abnormal status other than Decline,
     * onCallState neither logs it nor shows a missed-call notification.
     */
    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.info(TAG, "onCallCompletedElsewhere callId=" + callId);
        elsewhereCallId = callId;
    }

    /**
     * Media state changes are only logged.
     */
    @Override
    public void onCallMediaState(int callId, CallInfo callInfo) {
        Logger.info(TAG, "onCallMediaState callId=" + callId + " callInfo=" + callInfo);
    }

    /**
     * Handles every pjsip call-state change. It records the remote number by Call-ID, notifies
     * listeners on the main thread, updates notifications, and starts stats on confirm. On
     * disconnect it tears down recording, audio and stats and logs the call. It ends with the
     * wake-lock and ringing checks.
     */
    @Override
    public void onCallState(int callId, final CallInfo callInfo) {
        Logger.error("TEMPORARY_NAME", "onCallState callId=" + callId + " callInfo=" + callInfo);

        // The normalized remote number is stored by SIP Call-ID, so later server events can map
        // the call to its uid.
        String ext = AppUtils.normalizeNumber(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.info(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            App.getInstance().pwNotifier.getSipLookup().put(callInfo.getCallId(), ext);
        }
        Logger.info(TAG, "informing " + callStateListeners.size() + " listeners..");
        // Listeners run on the main thread in registration order, with the CallInfo from this
        // callback.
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
            // Calling and connecting states refresh the call notification.
            NotificationHelper.getInstance(this).showCallNotification(callInfo);
        } else if (callInfo.getInvState() == 5) {

            // A confirmed call starts stats, but the timer exists only once, for the first such
            // call.
            startCallStatsCollecting(callInfo);

            NotificationHelper.getInstance(this).showCallNotification(callInfo);
            EventBus.getDefault().post(new CallStateChangedEvent());
        } else if (callInfo.getInvState() == 6) {
            // A disconnected call is dropped from the conference lookup and stops being the active
            // call.
            App.getInstance().pwNotifier.getConferenceLookup().remove(callInfo.getCallId());
            Logger.info(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");
            activeCallId = -1;
            // Only the call that owns the audio route turns Bluetooth audio off.
            if (callInfo.getId() == audioRouteCallId) {
                CallAudioController.getInstance(this).setBluetoothOn(false);
                audioRouteCallId = -1;
            }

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
            eventBus.post(new CallStateChangedEvent());
            eventBus.post(new CallClearedEvent());
        }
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
            for (CallInfo ci : getCalls()) {
                boolean isConfCall = App.getInstance().pwNotifier.getConferenceLookup().get(ci.getCallId()) != null;
                if (ci.isIncoming() || (ci.isEarly() && isConfCall)) {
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

    private VolumeSettingsObserver volumeSettingsObserver;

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

        lastNetworkType = getActiveNetworkType();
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
            App.getInstance().serviceOne.setSipStatus(false, accountId, e.getMessage());
        }

        // is SIP enabled and can we connect?
        if (!App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isOnMobileData()) {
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
                App.getInstance().serviceOne.setSipStatus(false, accountId, e.getMessage());
            }
        }
        if (PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE) &&
                telephonyManager != null) {
            phoneStateListener = new PhoneStateCallListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        restartPeriodicTask();
        lifecycleRegistry.onServicePreSuperOnCreate();
        lifecycleRegistry.onServicePreSuperOnStart();

        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(CallManager.WORK_NAME).observe(this, new Observer<List<WorkInfo>>() {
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
        if (handler != null) {
            handler.removeCallbacks(periodicTask);
        }
        lifecycleRegistry.onServicePreSuperOnDestroy();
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
                        App.getInstance().serviceOne.setPwStatus(false, -1, "Service destroyed");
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
        App.getInstance().serviceOne.setSipStatus(false, 0, getString(R.string.network_disconnected));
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
        boolean sipDisabledOnMobile = !App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isOnMobileData();
        if (sipDisabledOnMobile) {
            Logger.w( TAG, "SIP disabled on mobile data, no-op");
            App.getInstance().serviceOne.setSipStatus( false, 0, getString(R.string.sip_disabled_on_mobile));
        }
        else if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("onStartCommand");
            }
            catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.getInstance().serviceOne.setSipStatus(false, accountId, e.getMessage());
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
           App.getInstance().pwNotifier.getUidLookup().put(nrm, extensionId);
           if (callInfo != null) {
               App.getInstance().pwNotifier.getSipToUidLookup().put(callInfo.getCallId(), extensionId);
           }
        }
        App.getInstance().pwNotifier.getRemoteLookup().put(callInfo.getCallId(), callInfo.getRemoteInfo());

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
                App.getInstance().getAppExecutors().getNetworkIoExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<Extension> extensions = App.getInstance().roomDb.getExtensionDao().findByUserIds(participantIds);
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
                    App.getInstance().getAppExecutors().getDiskIoExecutor().execute(new Runnable() {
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

    void registerConnectivityReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "onReceive " + ConnectivityManager.CONNECTIVITY_ACTION);
                if (destroyed) {
                    Logger.warn(TAG, "PwService destroyed, not handling network change");
                    disableAudioRoute();
                    return;
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                ConnectivityChanged connectivityChanged = new ConnectivityChanged();
                connectivityChanged.setWifi();
                if (activeNetworkInfo != null) {
                    // connected to the internet
                    Logger.info(TAG, "currentNetworkType: " + callStateType + "  activeNetwork type: " + activeNetworkInfo.getType());
                    if (callStateType != activeNetworkInfo.getType()) {
                        callStateType = activeNetworkInfo.getType();

                        if (!App.getInstance().profile.isLoggedOut()) {
                            Logger.debug("TAG", "onReceive:Create and connect network changed");
                            connect();
                        }
                        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            connectivityChanged.setMobile();
                        } else {
                            connectivityChanged.setWifi();
                        }
                        eventBus.post(connectivityChanged);
                    }

                } else {
                    // no connection to internet
                    callStateType = -1;
                    App.getInstance().pwRegistration.setPwStatus(false, 0, "Network not available");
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
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void registerVolumeObserver() {
        Context context = getBaseContext();
        if (context != null && volumeSettingsObserver != null) {
            if (volumeSettingsObserver.isSuppressed())
                return;
            Logger.debug(TAG, "printLooper: registerVolumeClickListener: registring ...");
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeSettingsObserver);
            volumeSettingsObserver.setSuppressed(true);
        }
    }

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
        activeCallId = callId;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.NewSmsMessageNotify event) {
        NotificationHelper.getInstance(this).loadSmsThreadAvatar(event.smsSession, event.smsMessage);
    }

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
        if (App.getInstance().pwRegistration.isPwConnected()) {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetEditions event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitiateCallback event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        placeCallbackCall(event.number);
    }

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
                eventBus.post(new PwEvents.GotMobilePhones(error.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetPhoneNumbers event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        JsonArray phones = new JsonArray();
        for (CallbackNumber pn : event.phoneNumbers) {
            String number = pn.getNumber();
            if (App.getInstance().preferences.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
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
        if (!stopAllEvents) return;

        PwCommandBody cmd = new PwCommandBody("cmd_start_stop_events");
        cmd.getAction().addProperty("start", stopAllEvents ? 0 : 1);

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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckForUpdates event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DownloadAvatars event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.BlockCallerId event) {
        Logger.debug(TAG, "onEvent " + event.getClass().getSimpleName());
        PwCommandBody cmd = new PwCommandBody("cmd_block_callerid");
        if (event.persist) cmd.getAction().addProperty("block", 2);
        else cmd.getAction().addProperty("block", event.blocked ? 1 : 0);

        PwCommand call = pwConnection.createTypedRequest(cmd, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onCompleted: " + response);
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
        if (!TextUtils.isEmpty(event.forwardingNumber)) {
            cmd.getAction().addProperty("cf_number", event.forwardingNumber);
        }
        PwCommand call = pwConnection.createTypedRequest(cmd, PwResponse.class);
        call.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.debug(TAG, "ACTION_CALL_FORWARDING call.enqueue onCompleted: " + response);

                if (response.isSuccessful()) {
                    // The number the server took is the dashboard's from now on, so a later render
                    // (the server's forwarding event) shows it in its field.
                    if (!TextUtils.isEmpty(event.forwardingNumber)) {
                        App.getInstance().dashboard.setCallForwardingNumber(event.forwardingNumber);
                    }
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
    BroadcastReceiver receiver;

    private int count;
    int lastState = -1;




    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference joinConference) {
        Logger.debug(TAG, "onEvent " + joinConference);

        PwCommandBody pwAction = new PwCommandBody("start_conf");
        JsonObject action = pwAction.getAction();
        action.addProperty("actionid", "ACTION_JOIN_CONFERENCE");
        action.addProperty("device", 3);
        action.addProperty("number", joinConference.getCallUid());

        String dynamicConferenceId = joinConference.getDynamicConferenceId();
        if (dynamicConferenceId != null) {
            action.addProperty("dynamic-meetme", 1);
            action.addProperty("join-dynamic-meetme-id", dynamicConferenceId);
            String log = "JOINING DYNAMIC CONFERENCE: " + dynamicConferenceId;
            Logger.debug(TAG, log);
        }

        JsonArray numbersJsonArray = new JsonArray();
        for (String number : joinConference.getParticipantNumbers()) {
            numbersJsonArray.add(number);
        }
        action.add("numbers", numbersJsonArray);

        pwAction.setActionId("ACTION_JOIN_CONFERENCE");

        PwCommand<JsonObject> call = pwConnection.createTypedRequest(pwAction, JsonObject.class);
        call.send(new PwCommand.PwCommandCallback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject response) {
                Logger.debug(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickParticipant event) {
        Logger.debug(TAG, "onEvent " + event);

        PwCommandBody pwAction = new PwCommandBody("kick");
        pwAction.getAction().addProperty("actionid", "ACTION_KICK_PARTICIPANT");
        pwAction.getAction().addProperty("bridge_uid", event.getCallUid());
        pwAction.getAction().addProperty("participant_uid", event.getParticipantNumber());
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant event) {
        Logger.debug(TAG, "onEvent " + event);

        PwCommandBody pwAction = new PwCommandBody("mute");
        pwAction.getAction().addProperty("actionid", "ACTION_MUTE_PARTICIPANT");
        pwAction.getAction().addProperty("bridge_uid", event.getCallUid());
        pwAction.getAction().addProperty("participant_uid", event.getParticipantNumber());
        pwAction.getAction().addProperty("mute", event.isMuted() ? "1" : "0");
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall event) {
        Logger.debug(TAG, "onEvent " + event);

        PwCommandBody pwAction = new PwCommandBody("add_into_call");
        pwAction.getAction().addProperty("actionid", "ACTION_ADD_TO_CALL");
        pwAction.getAction().addProperty("call_id", event.getCallUid());

        JsonArray numbersJsonArray = new JsonArray();
        for (String number : event.getParticipantNumbers()) {
            numbersJsonArray.add(PhoneNumbers.normalize(number));
        }
        pwAction.getAction().add("numbers", numbersJsonArray);


        pwAction.setActionId("ACTION_ADD_TO_CALL");
        Logger.debug(TAG, "ACTION_ADD_TO_CALL pwAction: " + pwAction);

        PwCommand<AddToCallResponse> call = pwConnection.createTypedRequest(pwAction, AddToCallResponse.class);
        call.send(new PwCommand.PwCommandCallback<AddToCallResponse>() {
            @Override
            public void onCompleted(AddToCallResponse response) {
                Logger.debug(TAG, "ACTION_ADD_TO_CALL call.enqueue onCompleted: " + response);

                PwEvents.AddToCallResponse event = new PwEvents.AddToCallResponse();
                if (response.isSuccessful()) {
                    event.setSuccessful(true);
                    event.setConferenceNumber(response.getConfNumber());
                }
                else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }

                eventBus.post(event);
            }

            @Override
            public void onError(Throwable t) {
                Logger.debug(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + t);
            }
        });


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartSession sessionEvent) {
        Logger.debug(TAG, "onEvent"+ sessionEvent);
        Logger.debug(TAG, "The request to create session has been sent");

        PwCommandBody pwAction = new PwCommandBody("chat_action_create_session");
        pwAction.setActionId("ACTION_START_SESSION");
        pwAction.getAction().addProperty("remote", sessionEvent.getParticipantUid());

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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartGroupSession startGroupSessionEvent) {
        List<String> userUidsList = startGroupSessionEvent.getParticipantUids();

        JsonArray participantsArray = new JsonArray();
        for(String uid : userUidsList) {
            participantsArray.add(uid);
        }

        PwCommandBody pwAction = new PwCommandBody("chat_action_create_group");
        pwAction.getAction().addProperty("actionid", "ACTION_CREATE_GROUP");
        pwAction.getAction().addProperty("name", "Group");
        pwAction.getAction().add("participants", participantsArray);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RenameGroupSession renameGroupSessionEvent) {
        Logger.debug(TAG, "onEvent" + renameGroupSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_rename_group");
        pwAction.getAction().addProperty("actionid","ACTION_RENAME_GROUP");
        pwAction.getAction().addProperty("session_id", renameGroupSessionEvent.getSessionUid());
        pwAction.getAction().addProperty("name", renameGroupSessionEvent.getNewName());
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LeaveChatSession chatSessionEvent) {
        Logger.debug(TAG, "onEvent" + chatSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_leave_group");
        pwAction.getAction().addProperty("actionid", "CHAT_ACTION_LEAVE_GROUP");
        pwAction.getAction().addProperty("session_id", chatSessionEvent.getSessionUid());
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickChatParticipant participantEvent) {
        Logger.debug(TAG,"onEvent: " + participantEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_kick_participant");
        pwAction.getAction().addProperty("actionid", "CHAT_ACTION_KICK_PARTICIPANT");
        pwAction.getAction().addProperty("session_id", participantEvent.getSessionUid());
        pwAction.getAction().addProperty("participant", participantEvent.getParticipantUid());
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

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.DeleteChatSession chatSessionEvent) {
        Logger.debug(TAG, "onEvent" + chatSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_sessions_delete");
        pwAction.getAction().addProperty("actionid", "DELETE_SESS_" + chatSessionEvent.getSessionUid());
        JsonArray sessionArray = new JsonArray(1);
        sessionArray.add(chatSessionEvent.getSessionUid());
        pwAction.getAction().add("sessions", sessionArray);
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

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.MuteChatSession mutePwEvent) {
        Logger.debug(TAG, "onEvent" + mutePwEvent);

        String CHAT_MUTE_ACTION = "chat_action_mute";
        PwCommandBody pwAction = new PwCommandBody(CHAT_MUTE_ACTION);
        pwAction.getAction().addProperty("actionid", "ACTION_MUTE");
        pwAction.getAction().addProperty("session_id", mutePwEvent.sessionUid);
        pwAction.getAction().addProperty( "muted", mutePwEvent.muted);
        pwAction.setActionId("ACTION_MUTE");

        Logger.debug(TAG, "onEvent: " + pwAction.toString());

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

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.PinChatSession chatSessionEvent) {
        Logger.debug(TAG, "onEvent" + chatSessionEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_pin_session");
        pwAction.getAction().addProperty("actionid", "ACTION_PIN_SESSION_" + chatSessionEvent.sessionUid);
        pwAction.getAction().addProperty("session_id", chatSessionEvent.sessionUid);

        if (chatSessionEvent.position != null)
            pwAction.getAction().addProperty("timestamp", chatSessionEvent.position);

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

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.UnpinChatSession pwEvent) {
        Logger.debug(TAG, "onEvent" + pwEvent);

        PwCommandBody pwAction = new PwCommandBody("chat_action_unpin_session");
        pwAction.getAction().addProperty("actionid", "ACTION_UNPIN_SESSION_" + pwEvent.sessionUid);
        pwAction.getAction().addProperty("session_id", pwEvent.sessionUid);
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

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.PinReorderChatSession event) {
        Logger.debug(TAG, "onEvent" + event);

        PwCommandBody pwAction = new PwCommandBody("chat_action_pin_reorder_session");
        pwAction.getAction().addProperty("session_id", event.sessionUid);
        pwAction.getAction().addProperty("timestamp", event.position);
        pwAction.setActionId("ACTION_PIN_REORDER_SESSION_" + event.position);

        Logger.debug(TAG, "onEvent" + pwAction.toString());

        if (pwConnection != null) {
            PwCommand<PwResponse> call = pwConnection.createTypedRequest(pwAction, PwResponse.class);
            call.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {
                    Logger.debug(TAG, "onCompleted: response: " + response);
                    PwResponse reorderChatResponse = new PinReorderChatSessionResponse();
                    reorderChatResponse.setErrorCode(response.getErrorCode());
                    reorderChatResponse.setErrorMessage(response.getErrorMessage());
                    reorderChatResponse.setSuccess(response.getSuccess());
                    reorderChatResponse.setAction(response.getAction());
                    reorderChatResponse.setActionId(response.getActionId());

                    eventBus.post(reorderChatResponse);
                }

                @Override
                public void onError(Throwable t) {
                    Logger.debug(TAG, "onError: Message: " + t.getMessage());
                    PwResponse reorderChatResponse = new PinReorderChatSessionResponse();
                    reorderChatResponse.setErrorCode(-1);
                    reorderChatResponse.setSuccess(-1);
                    reorderChatResponse.setErrorMessage(t.getMessage());
                    eventBus.post(reorderChatResponse);
                }
            });
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.DeleteChatMessage deleteChatMessage) {
        Logger.debug(TAG, "onEvent" + deleteChatMessage);

        PwCommandBody pwAction = new PwCommandBody("chat_action_msgs_delete");
        List<String> uids = new ArrayList<>();
        uids.add(deleteChatMessage.messageUid);

        pwAction.getAction().addProperty("actionid", "CHAT_ACTION_DELETE_MESSAGES_" + deleteChatMessage.messageUid);
        pwAction.getAction().addProperty("session_id", deleteChatMessage.sessionUid);
        pwAction.getAction().addProperty( "everyone", deleteChatMessage.forEveryone);

        pwAction.getAction().add("msg_ids", App.getInstance().gson.toJsonTree(uids).getAsJsonArray());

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

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(PwEvents.PinChatMessage pinChatMessage) {
        Logger.debug(TAG, "onEvent" + pinChatMessage);

        PwCommandBody pwAction = new PwCommandBody("chat_action_pin_message");
        pwAction.getAction().addProperty("actionid", "ACTION_PIN_MESSAGE_" + pinChatMessage.messageUid);
        pwAction.getAction().addProperty("session_id", pinChatMessage.sessionUid);
        pwAction.getAction().addProperty("msg_id", pinChatMessage.messageUid);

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


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.UnpinChatMessage messageEvent) {

        Logger.log(TAG, "onEvent" + messageEvent);
        String action = "chat_action_unpin_message";

        PwCommandBody cmdBody = new PwCommandBody(action);
        cmdBody.getAction().addProperty("actionid", "ACTION_UNPIN_MESSAGE_" + messageEvent.messageUid);
        cmdBody.getAction().addProperty("session_id", messageEvent.messageUid);
        cmdBody.setActionId("ACTION_UNPIN_MESSAGE_" + messageEvent.messageUid);
        Logger.log(TAG, "onEvent: " + cmdBody.toString());

        if (pwConnection != null) {

            PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

            pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {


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

        cmdBody.getAction().addProperty("status_code", message.getPresence());

        if (!message.getNote().isEmpty())
            cmdBody.getAction().addProperty("status_message", message.getNote());

        cmdBody.getAction().addProperty("expiration", message.getExpiry());

        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.log(TAG, "PRESENCE_ACTION_CHANGE_PRESENCE call.enqueue onCompleted: " + pwResponse);

            }

            @Override
            public void onError(Throwable t) {

                Toast.makeText(getApplicationContext(), R.string.failed_to_update_presence, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchParticipants message) {

        if (message != null)
            fetchChatParticipants(message.getSessionId(), message.getSessionUid());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddParticipants messageEvent) {

        List<String> participants = messageEvent.getParticipants();

        JsonArray jsonArray = new JsonArray();

        for (String number : participants) {
            jsonArray.add(number);
        }

        PwCommandBody cmdBody = new PwCommandBody("chat_action_add_participants");
        cmdBody.getAction().addProperty("actionid", "ACTION_ADD_PARTICIPANTS");
        cmdBody.getAction().addProperty("session_id", messageEvent.getSessionUid());
        cmdBody.getAction().add("participants", jsonArray);

        cmdBody.setActionId("ACTION_ADD_PARTICIPANTS");

        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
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
            if(sendSms.getRecipients().isEmpty()){
                cmdBody.getAction().addProperty("type", "SMS");
            }else{
                cmdBody.getAction().addProperty("type", "MMS");
                List<MessageAttachment> attachments = sendSms.getRecipients();
                JsonArray fileArray = new JsonArray();
                for (MessageAttachment content : attachments){
                    fileArray.add(JsonParser.parseString(content.getContent()));
                }
                cmdBody.getAction().add("files", fileArray);
            }

            PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
            pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onError(Throwable t) {
                    Logger.log(TAG, "pwSendSmsMessage: Response was not successful");
                }

                @Override
                public void onCompleted(PwResponse response) {
                    if (response.isSuccessful()) {
                        App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> {
                            if (response.isSuccessful()) {
                                App.getInstance().roomDb.getSmsStore().updateStatus(1, smsMessage.getId());
                            } else {
                                App.getInstance().roomDb.getSmsStore().updateStatus(4, smsMessage.getId());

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
        if (messageEvent.isDelivered()) cmdBody.getAction().addProperty("for_event", messageEvent.isDelivered());
        cmdBody.setActionId("ACTION_DELIVERED");

        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {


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

        JsonArray msgArray = App.getInstance().gson.toJsonTree(messageEvent.getMessageUids()).getAsJsonArray();
        cmdBody.getAction().add("msg_ids", msgArray);

        cmdBody.setActionId("ACTION_LIST_DELIVERED");

        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {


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
        if (messageEvent.isSeen()) {
            cmdBody.getAction().addProperty("session_read", true);
        }
        cmdBody.setActionId("ACTION_SEEN");

        final PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {


            @Override
            public void onCompleted(PwResponse response) {
                ChatSyncManager.getInstance().updateLastSeenMessage(messageEvent.getSessionUid(), messageEvent.getMessageUid());
                ChatSyncManager.getInstance().markMessagesSeen(messageEvent.getSessionUid(), messageEvent.getMessageUid());

                if (messageEvent.isSeen()) {
                    ChatSyncManager.getInstance().setSessionMarkedUnread(messageEvent.getSessionUid(), false);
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

        // The preference defaults to true. The phone-number branch is taken only on mobile data
        // and when the user has turned this preference off.
        boolean sipOverMobile = App.getInstance().preferences.getBoolean("sipOverMobile", true);

        boolean viaPhoneNumber = App.getInstance().isOnMobileData() && !sipOverMobile;

        PwCommandBody cmdBody = new PwCommandBody("start_conf");

        cmdBody.getAction().addProperty("actionid", "ACTION_START_CONFERENCE");


        if (viaPhoneNumber) {
            String fromNumber = App.getInstance().profile.getPhoneNumber();
            if (App.getInstance().preferences.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                fromNumber = PhoneNumbers.formatNumber(fromNumber, App.getInstance().profile.getCountryCode());
            }
            cmdBody.getAction().addProperty("from_number", fromNumber);
        } else {
            // Outside the phone-number branch no from_number is sent; device 3 is sent instead.
            cmdBody.getAction().addProperty("device", 3);
        }
        long dynamicConferenceNumber = System.currentTimeMillis();


        if (event.isVideoEnabled() || TextUtils.isEmpty(event.getConferenceNumber())) {
            cmdBody.getAction().addProperty("dynamic-meetme", 1);
            cmdBody.getAction().addProperty("number", dynamicConferenceNumber);
            App.getInstance().pwEventRouter.addDynamicConference(String.valueOf(dynamicConferenceNumber));
        } else {
            cmdBody.getAction().addProperty("number", event.getConferenceNumber());
        }

        JsonArray jsonArray = new JsonArray();

        for (String participant : event.getParticipantNumbers()) {
            jsonArray.add(PhoneNumbers.normalizeNumber(participant));
        }

        cmdBody.getAction().add("numbers", jsonArray);

        cmdBody.setActionId("ACTION_START_CONFERENCE");

        Logger.log(TAG, "pwAction=" + cmdBody);
        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {

                Logger.log(TAG, "ACTION_START_CONFERENCE call.enqueue onCompleted: " + response);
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
                Logger.log(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + t);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SendTyping messageEvent) {
        PwCommandBody cmdBody = new PwCommandBody("chat_action_typing");

        cmdBody.getAction().addProperty("actionid", "ACTION_TYPING" + messageEvent.getSessionUid());
        cmdBody.getAction().addProperty("session_id", messageEvent.getSessionUid());
        cmdBody.setActionId("ACTION_TYPING" + messageEvent.getSessionUid());

        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);
        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {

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

        if (event.deviceId != null) {
            cmdBody.getAction().addProperty("device", event.deviceId);
        } else if (event.deviceName != null) {
            cmdBody.getAction().addProperty("gsm_number", event.deviceName);
        }
        cmdBody.setActionId("ACTION_SWITCH_DEVICE");

        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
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
        if (FirebaseApp.getApps(this).isEmpty()) {
            Logger.w(TAG, "No Firebase app, no push token to delete");
            return;
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {

                if (pwConnection == null) return;

                final String token = instanceIdResult.getToken();
                PwCommandBody cmdBody = new PwCommandBody("cmd_pns_delete_token");
                cmdBody.getAction().addProperty("token", token);
                cmdBody.setActionId("ACTION_DELETE_TOKEN");

                PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

                pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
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
        if (FirebaseApp.getApps(this).isEmpty()) {
            Logger.w(TAG, "No Firebase app, no push token to stop");
            return;
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {

                final String token = instanceIdResult.getToken();
                PwCommandBody cmdBody = new PwCommandBody("cmd_pns_stop_notifications");
                cmdBody.getAction().addProperty("token", token);
                cmdBody.setActionId("ACTION_STOP_NOTIFICATION");

                PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

                pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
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

        PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

        pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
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

        if (cmdBody != null) {
            cmdBody.getAction().addProperty("call_id", event.callUid);
            cmdBody.setActionId("ACTION_CHANGE_CALL_RECORDING_STATE");

            PwCommand<PwResponse> pwTypedCommand = pwConnection.createTypedRequest(cmdBody, PwResponse.class);

            pwTypedCommand.send(new PwCommand.PwCommandCallback<PwResponse>() {
                @Override
                public void onCompleted(PwResponse response) {

                    Logger.log(TAG, "Call recording state change command executed " + response);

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
                    pwResponse.setErrorCode(-1);
                    pwResponse.setErrorMessage(t.getMessage());

                    eventBus.post(pwResponse);
                }
            });
        }
    }
  private int lastStartId;
  private int lastNetworkType = -1;

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.MarkSessionAsUnread chatSessionEvent) {
    PwCommandBody command = new PwCommandBody("chat_action_unread_session");
    command.getAction().addProperty("session_id", chatSessionEvent.sessionUid);
    command.setActionId("ACTION_UNREAD_SESSION");
    if (pwConnection != null) {
      pwConnection.createTypedRequest(command, PwResponse.class).send(
          new PwCommand.PwCommandCallback<PwResponse>() {
            @Override public void onCompleted(PwResponse response) {
              Logger.d(TAG, "Marking session as unread successful " + response);
              PwResponse unreadResponse = new MarkAsUnreadResponse();
              unreadResponse.setErrorCode(response.getErrorCode());
              unreadResponse.setErrorMessage(response.getErrorMessage());
              unreadResponse.setSuccess(response.getSuccess());
              unreadResponse.setAction(response.getAction());
              eventBus.post(unreadResponse);
            }

            @Override public void onError(Throwable ex) {
              Logger.d(TAG, "Marking session as unread unsuccessful " + ex);
              PwResponse errorResponse = new MarkAsUnreadResponse();
              errorResponse.setErrorCode(-1);
              errorResponse.setErrorMessage(ex.getMessage());
              eventBus.post(errorResponse);
            }
          });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.DeleteCallHistory deleteCallHistory) {
    Logger.d(TAG, "onEvent: deleteCallHistory");
    PwCommandBody commandBody = new PwCommandBody("cmd_clear_call_history");
    commandBody.setActionId("ACTION_CLEAR_CALL_HISTORY");
    if (pwConnection != null) {
      pwConnection.createTypedRequest(commandBody, PwResponse.class).send(
          new PwCommand.PwCommandCallback<PwResponse>() {
            @Override public void onCompleted(PwResponse response) {
              Logger.d(TAG, "onCompleted: ");
              if (response.isSuccessful()) {
                Logger.d(TAG, "response: " + response);
              }
            }

            @Override public void onError(Throwable ex) {
              Logger.d(TAG, "onError: " + ex);
            }
          });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.MarkMissedCallSeen markMissedCallSeen) {
    Logger.d(TAG, "onEvent: markMissedCallSeen");
    PwCommandBody commandBody = new PwCommandBody("cmd_call_history_seen");
    commandBody.setActionId("ACTION_CALL_HISTORY_SEEN");
    if (pwConnection != null) {
      pwConnection.createTypedRequest(commandBody, PwResponse.class).send(
          new PwCommand.PwCommandCallback<PwResponse>() {
            @Override public void onCompleted(PwResponse response) {
              Logger.d(TAG, "onCompleted: MarkMissedCallSeen");
              if (response.isSuccessful()) {
                Logger.d(TAG, "response: " + response);
              }
            }

            @Override public void onError(Throwable ex) {
              Logger.d(TAG, "onError: " + ex);
            }
          });
    }
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(PwEvents.ResolveDnsEvent resolveDnsEvent) {
    Logger.d(TAG, "onEvent " + resolveDnsEvent.getClass().getSimpleName());
    resolveDnsSrv(resolveDnsEvent.hostname, new DnsResolveListener() {
      @Override public void onError() {
        // On failure, notify subscribers
        PwEvents.DnsResolutionDone done = new PwEvents.DnsResolutionDone();
        done.success = false;
        eventBus.post(done);
      }

      @Override public void onResolved(String serverAddress, int serverPort) {
        Profile profile = App.getInstance().profile;
        profile.setServerAddress(serverAddress);
        // Persist profile object
        profile.saveToPreferences();
        // Notify subscribers
        eventBus.post(new PwEvents.DnsResolutionDone());
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PwEvents.TokenUpdated tokenUpdated) {
    Logger.d(TAG, "onEvent " + tokenUpdated.getClass().getSimpleName());
    if (pwConnection != null && pwConnection.isStateAtLeast(4)) {
      registerPushToken(tokenUpdated.getToken(), App.getInstance().profile.getPublicKey());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DisconnectEvent disconnectEvent) {
    Logger.d(TAG, "onEvent " + disconnectEvent.getClass().getSimpleName());
    pwConnection.disconnect(new PwConnection.DisconnectCallback() {
      @Override public void onDisconnected() {
        Logger.d(TAG, "PwConnection.DisconnectCallback onDisconnected");
        eventBus.unregister(PwService.this);
        try {
          unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
          Logger.w(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
        }

        App.getInstance().connectionStatus.setPwStatus(false, 0, "Disconnected");

        if (App.getInstance().profile.isLoggedOut()) {
          Profile profile = App.getInstance().profile;
          profile.reset();
          profile.saveToPreferences();
          App.getInstance().clearDatabaseCache();
          clearAvatarsAndVoicemailFiles();
          GroupChatIconUtils.INSTANCE.clearIcons(getApplicationContext());
          // Disable biometric auth
          App.getInstance().preferences.edit().putBoolean("BIOMETRIC_AUTHENTICATION", false).apply();
        } else {
          keepAlive = false;
          stopSelf(retryCount);
        }
      }
    });
  }

  private class ConnectivityChangeReceiver extends BroadcastReceiver {
    private void logIntent(Intent intent, String tag) {
      Logger.i(tag, "action: " + intent.getAction());
      Logger.i(tag, "component: " + intent.getComponent());
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          Logger.i(tag, "key [" + key + "]: " + extras.get(key));
        }
      } else {
        Logger.i(tag, "no extras");
      }
    }

    @Override public void onReceive(Context context, Intent intent) {
      Logger.d(TAG, "ConnectivityChangeReceiver onReceive");

      logIntent(intent, TAG + " ConnectivityChangeReceiver");
      if (getCallCount() > 0) {
        mainHandler.post(new Runnable() {
          @Override public void run() {
            Logger.d(TAG, "ConnectivityChangeReceiver onReceive has calls play tone");
            CallAudioController.getInstance(App.getInstance()).playInCallTone(6);
          }
        });
      }

      boolean noData;
      final int activeName = getActiveNetworkType();

      if (activeName != -1) {
        boolean sipOverMobile = App.getInstance().preferences.getBoolean("sipOverMobile", true);
        noData = (App.getInstance().isOnMobileData() && !sipOverMobile);

        if (noData) {
          Logger.w(TAG, "SIP disabled on mobile data, no-op");
        } else {
          if (pjsua.accountGetCount() == 0) {
            try {
              addAccount("ConnectivityChangeReceiver onReceive");
            } catch (PjSipException e) {
              Logger.w(TAG, "Couldn't add account " + e);
              e.printStackTrace();
            }
          } else {
            if (activeName != lastNetworkType) {
              lastNetworkType = activeName;
              handleNetworkChange();
            }
          }
          eventBus.post(new ToggleEvent(true));
        }
      } else {
        if (getCallCount() > 0) {
          // Calls active, but the network disconnected.
          eventBus.post(new ToggleEvent(false));
        }
      }
    }
  }

  private class PhoneStateCallListener extends PhoneStateListener {
    @Override public void onCallStateChanged(int state, String phoneNumber) {
      super.onCallStateChanged(state, phoneNumber);
      switch (state) {
        case TelephonyManager.CALL_STATE_OFFHOOK:
          Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_OFFHOOK");
          eventBus.post("CALL_STATE_OFFHOOK");
          try {
            holdCallsExcept(-2);
          } catch (PjSipException e) {
            Logger.w(TAG, "Error putting calls on hold in CALL_STATE_OFFHOOK");
            e.printStackTrace();
          }
          break;

        case TelephonyManager.CALL_STATE_RINGING:
          Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_RINGING");
          if (getCallCount() > 0) {
            // Disable the ringer and play the in-call tone after a 1s delay
            mainHandler.postDelayed(new Runnable() {
              @Override public void run() {
                disableRinger();
                CallAudioController.getInstance(App.getInstance()).playInCallTone(1);
              }
            }, 1000);
          }
          break;

        case TelephonyManager.CALL_STATE_IDLE:
          Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");
          if (savedRingerMode > -1) {
            restoreRinger();
          }
          int active = 0;
          try {
            active = countActiveCalls();
          } catch (PjSipException e) {
            Logger.w(TAG, "Couldn't get groupActive calls count");
            e.printStackTrace();
          }
          if (active == 1) {
            try {
              reinviteCurrentCall();
            } catch (PjSipException e) {
              Logger.w(TAG, "Couldn't reinvite current call");
              e.printStackTrace();
            }
          }
          eventBus.post("CALL_STATE_IDLE");
          break;
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(TransferEvent transfer) {
    Logger.d(TAG, "onEvent Events.TransferActiveCall");
    int id = transfer.getCallId();
    int[] activeCalls = pjsua.enumCalls();

    if (id != -1 && activeCalls != null && activeCalls.length > 0) {
      try {
        pjsua.callGetInfo(id);
        pjsua.transferCall(id,
            "sip:" + transfer.getDestination() + "@" + App.getInstance().profile.getServerAddress());
        hangupCall(id);
      } catch (PjSipException e) {
        Logger.w(TAG, "Couldn't transfer call: " + e);
        e.printStackTrace();
      }
    }
  }

  /**
   * Connected and logged in to the phone-system server (connection state 4, authenticated, or
   * later).
   */
  public boolean isConnected() {
    return pwConnection != null && pwConnection.isStateAtLeast(4);
  }

  /**
   * Tells the status observers (drawer, banners) to read the connection status again.
   */
  public void refreshStatus() {
    App.getInstance().serviceOne.notifyChanged();
  }

  /**
   * The call on screen; it owns the audio route until it ends.
   */
  public void setActiveCallId(int callId) {
    activeCallId = callId;
    audioRouteCallId = callId;
  }

  public void hangupAllCalls(boolean includeHeld) throws PjSipException {
    for (CallInfo callInfo : getCalls()) {
      if (includeHeld || !callInfo.isLocalHold()) {
        hangupCall(callInfo.getId());
      }
    }
  }

  /**
   * Other apps' audio pauses while the ringtone plays: the ring takes the audio focus.
   */
  public void pausePlayback() {
    ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_RING,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
  }

  public void resumePlayback() {
    ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(null);
  }

  /**
   * The server refused this login (error 102): handled as a logout request from the server.
   */
  public void handleLoginRejected() {
    onMessage(new PwEvents.LogoutRequest());
  }
}
