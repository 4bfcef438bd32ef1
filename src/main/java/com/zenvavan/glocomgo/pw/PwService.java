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
import com.zenvavan.glocomgo.BrandInfo;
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

/**
 * This bound service receives connection messages and state, SIP callbacks and lifecycle queries.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, LifecycleOwner {

    public final static String TAG = PwService.class.getSimpleName();
    private static String glocomIdHeader = "x-glocom-id";
    private static String answerAfterHeader = "answer-after=0";
    public int callRecordingState;
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private PwConnection pwConnection;
    private Pjsua pjsua;
    /**
     * -1 in savedRingerMode and elsewhereCallId means no value has been set.
     */
    private int retryCount, savedRingerMode = -1, elsewhereCallId = -1;
    private SysInfo sysInfo;
    private PbxwareConfig pbxwareConfig;
    private SysFeaturesResponse sysFeatures;
    private CallAudioController callNotifier;
    private ConnectivityChangeReceiver connectivityReceiver;
    private TelephonyManager telephonyManager;
    private PhoneStateCallListener phoneStateListener;
    private ConnectivityManager connectivityManager;
    private boolean callStatsEnabled;
    private Map<String, CallStatsReport> callStatsByCallId = new HashMap<>();
    private int bitrate = 0;
    private int recorderId = -1;
    /**
     * The call, recorder and account ids below use -1 for none.
     */
    private int activeCallId = -1;
    private int accountId = -1;
    private List<CodecPriorityActivity.CodecInfo> codecPriorities = null;
    private List<CodecPriorityActivity.CodecInfo> codecPriorities2 = null;
    private boolean keepAlive;

    public class LocalBinder extends Binder {
        public PwService getService() {
            return PwService.this;
        }
    }

    /**
     * Binding returns this same service instance through LocalBinder.
     */
    private IBinder binder = new LocalBinder();
    int callStateType = -1;
    EventBus eventBus = EventBus.getDefault();
    private boolean destroyed = false;
    /**
     * Two worker threads parse the larger responses off the calling thread.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private boolean connected = false;
    /**
     * A copy-on-write list lets listeners be added or removed while callbacks iterate over it.
     */
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();
    /**
     * Posts work to the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastCallId = -1;
    private int heldCallId = -1;
    private Timer timer;

    public interface CallStateListener {
        void onCallInfo(final CallInfo callInfo);
    }

    boolean started;

    private boolean active;

    Handler refreshHandler;

    BroadcastReceiver broadcastReceiver;

    SharedPreferences preferences;

    private VoiceQualityService voiceQualityService;

    // Runs once a minute for as long as refreshHandler is set
    Runnable periodicRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            ChatSyncManager.getInstance().refresh();
            PwService.this.requestPeriodicUpdate();
            PwService service = PwService.this;
            Handler handler = service.refreshHandler;
            if (handler != null) {
                // The runnable re-posts itself after 60000 ms = 60 s. Setting refreshHandler to
                // null ends the chain after the current run.
                handler.postDelayed(service.periodicRefreshRunnable, 60000L);
            }
        }
    };

    /**
     * This sets the ringer to whatever savedRingerMode holds. "audio" is the system service name
     * for AudioManager.
     */
    private void restoreRinger() {
        Logger.debug(TAG, "restoreRinger");
        ((AudioManager) getSystemService("audio")).setRingerMode(savedRingerMode);
    }

    /**
     * All numbers are converted first, then written in a single insertAll.
     */
    private void savePhoneNumbers(List<PhoneNumber> phoneNumbers) {
        List entities = new ArrayList<>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            entities.add(phoneNumber.toEntity(getBaseContext()));
        }
        App.getInstance().roomDb.phoneNumberDao().insertAll(entities);
    }

    /**
     * Returns a ConnectivityManager type constant, or -1 when there is no active network.
     */
    private int getActiveNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    /**
     * Nothing happens while offline. Pending rows are read again on each call, and every one is
     * handed on as a SendSms event.
     */
    private void sendPendingSms() {
        if (App.getInstance().networkMonitor.isOnline()) {
            for (SmsMessage message : App.getInstance().roomDb.smsDao().getPendingMessages()) {
                EventBus.getDefault().post(new PwEvents.SendSms(message));
            }
        }
    }

    /**
     * The "notifiable" field follows PUSH_NOTIFICATIONS_ENABLED, which defaults to true. The
     * outcome is only logged.
     */
    private void registerPushToken(String token, String publicKey) {
        final PwCommandBody cmd = new PwCommandBody("cmd_pns_register_token");
        cmd.getAction().addProperty("token", token);
        cmd.getAction().addProperty("app_id", "YOUR_APP_ID");
        cmd.getAction().addProperty("public_key", publicKey);
        cmd.getAction().addProperty("version", "6.4+build.240");
        cmd.getAction().addProperty("os", "android");
        cmd.getAction().addProperty(
                "notifiable",
                App.getInstance().preferences.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)
        );
        pwConnection.createTypedRequest(cmd, PwResponse.class).enqueue(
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
     * The report is built before the throttle check, so sysInfo must already be set.
     * LAST_REPORT_TIME defaults to 0, so the first call always passes the check.
     */
    private void sendUsageReport() {
        Logger.debug(TAG, "sendUsageReport");
        long time = preferences.getLong("LAST_REPORT_TIME", 0L);
        JsonObject report = new JsonObject();
        report.addProperty("brand", BrandInfo.BRAND_ID);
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

        Logger.info(TAG, "report: " + report.toString());

        // report usage every 23 hours
        if ((System.currentTimeMillis() - time) < 82800000L) {
            Logger.warn(TAG, "usage report timeout not expired");
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Logger.debug(TAG, "SEND REPORT:");
        ApiProvider.getUploadApi().postReport("https://reports.vendor.example/counter/v2/usage.json", headers, report).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(com.zenvavan.glocomgo.pw.model.Call<JsonObject> call, Response<JsonObject> response) {
                Logger.debug(TAG, "sendReport onResponse " + String.valueOf(response.a()));
                try {
                    response.h().a().close();
                } catch (Exception ex) {
                    // closing is best effort
                }
            }

            @Override
            public void onFailure(com.zenvavan.glocomgo.pw.model.Call<JsonObject> call, Throwable t) {
                Logger.debug(TAG, "sendReport onFailure " + t);
            }
        });

        // The time is stored right after enqueueing, not in the callback. A failed post therefore
        // still delays the next attempt by 23 hours.
        preferences.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * Returns the trimmed text after ':' on the first line that contains the key, or "" if none does.
     */
    private String findValueByKey(String src, String key) {
        String[] rows = src.split("\n");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].contains(key)) {
                // Only the text between the first and second ':' is returned. Matching is by
                // substring, so key "port" also hits "sip_port: 5060" and yields "5060".
                return rows[i].split(":")[1].trim();
            }
        }
        return "";
    }

    /**
     * The list is filled only while null, so later calls keep the existing list. The third
     * argument falls from 128 to 125, giving each codec a distinct rank with Opus highest.
     */
    private void initPrimaryCodecs() {
        if (codecPriorities == null) {
            codecPriorities = new ArrayList<>();
            codecPriorities.add(new CodecPriorityActivity.CodecInfo("Opus", "opus/48000/2", 128));
            codecPriorities.add(new CodecPriorityActivity.CodecInfo("G.722", "G722/16000/1", 127));
            codecPriorities.add(
                    new CodecPriorityActivity.CodecInfo("G.711 ulaw", "PCMU/8000/1", 126));
            codecPriorities.add(
                    new CodecPriorityActivity.CodecInfo("G.711 alaw", "PCMA/8000/1", 125));
        }
    }

    /**
     * Voicemails are stored only on a successful response. Errors are only logged.
     */
    private void getVoicemailList() {
        Logger.debug(TAG, "getVoicemailList");
        PwCommandBody cmd = new PwCommandBody("cmd_vm_list");
        pwConnection.createTypedRequest(cmd, VoicemailResponse.class).enqueue(
                new PwCommand.PwCommandCallback<VoicemailResponse>() {
                    @Override
                    public void onCompleted(VoicemailResponse response) {
                        Logger.debug(TAG, "JSON_FIELD_VOICEMAIL_LIST" +
                                " call.enqueue onCompleted: " +
                                response);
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
     * The list is filled only while null. Every entry here has 0 as its third argument.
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

    private void sendCallsEvents(List<Call> calls) {
        for (Call call : calls) {
            sendCallRecordingEvent(call);
        }
    }

    /**
     * One recording-state event is posted per call, whether or not the state changed.
     */
    private void sendCallRecordingEvent(Call call) {
        Logger.debug(TAG,
                 "Sending call recording state update event for call: " +
                         call.getCallUid()
        );
        PwEvents.CallRecordingStateUpdatedEvent ev = new PwEvents.CallRecordingStateUpdatedEvent();
        ev.state = call.getRecordingState();
        ev.callUid = call.getCallUid();
        eventBus.post(ev);
    }

    /**
     * Type 1 conferences are matched by number, renamed to the localized dynamic name, and added
     * when unknown. Other conferences are matched by id and only updated, never added.
     */
    private void syncConferences(CopyOnWriteArrayList<Conference> confList) {
        for (Conference conf : confList) {
            if (conf.getType() == 1) {
                // dynamic conf
                Logger.debug(TAG, "dynamic conf: " + conf);
                conf.setName(getString(R.string.dynamic_conference));
                Conference matchingConf = App.getInstance().pwEventRouter.findByNumber(conf.getNumber());
                if (matchingConf == null) {
                    App.getInstance().pwEventRouter.addConference(conf);
                } else {
                    matchingConf.setParticipants(conf.getParticipants());
                }
            } else {
                // static conf
                Conference matchingConf =
                        App.getInstance().pwEventRouter.findById(conf.getId());
                Logger.debug(TAG, "static conf: " + matchingConf);
                if (matchingConf != null) {
                    matchingConf.setNumber(conf.getNumber());
                    matchingConf.setParticipants(conf.getParticipants());
                }
            }
        }
    }

    /**
     * Dispatches each server response by its "action" field. Entries without "action", or with an
     * action not listed here, are skipped. "extensions" and "cmd_vm_list" are parsed on the
     * executor and the rest on the calling thread, so InitDone below can be posted before those
     * two finish.
     */
    private void handleResponses(List<JsonObject> responses) {
        final Gson gson = App.getInstance().gson;
        for (final JsonObject response : responses) {
            if (response.has("action")) {
                String action = response.get("action").getAsString();
                switch (action) {
                    case "extensions":
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                ExtensionsResponse extensionsResponse = gson.fromJson(
                                        response, ExtensionsResponse.class);
                                processExtensionsResponse(extensionsResponse);
                            }
                        });
                        break;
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
                    case "cmd_get_dashboard_data":
                        Logger.debug(TAG, "ACTION_DASHBOARD: " + response);
                        App.getInstance().dashboard =
                                gson.fromJson(response, DashboardResponse.class);
                        PwEvents.DashboardDataFetched dashboardEvent =
                                new PwEvents.DashboardDataFetched();
                        dashboardEvent.withDashboardResponse(App.getInstance().dashboard);
                        eventBus.post(dashboardEvent);
                        break;
                    case "cmd_calls":
                        CallsResponse callsResponse = gson.fromJson(response, CallsResponse.class);
                        Logger.debug(TAG, "ACTION_CALLS response: " + response);
                        // The order matters here: clear runs before syncConferences below fills
                        // the router from this response.
                        App.getInstance().pwEventRouter.clear();
                        App.getInstance().pwNotifier.updateCalls(
                                callsResponse.getCalls()
                        );
                        syncConferences(callsResponse.getConferences());
                        sendCallsEvents(callsResponse.getCalls());
                        break;
                    case "cmd_get_call_history":
                        // The flag checked here is set by "cmd_sys_features". If that response
                        // comes later in the same batch, this check still sees the previous value.
                        if (App.getInstance().profile.isCallHistoryEnabled()) {
                            try {
                                final CallHistoryResponse callHistoryResponse = gson.fromJson(
                                        response, CallHistoryResponse.class
                                );
                                callHistoryResponse.applyToProfile();
                                int missedCallsCount = callHistoryResponse.getMissedCallsCount();
                                EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(missedCallsCount));
                                // The database insert runs on the disk executor, so the
                                // missed-call count is posted before the rows are stored.
                                App.getInstance().getAppExecutors().diskIO().execute(
                                        () -> {
                                            App.getInstance().roomDb.callHistoryDao().insertAll(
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
                        App.getInstance().pwEventRouter.setMeetmeConferences(meetmeList.getConferences());
                        break;
                    case "cmd_pbxware_config":
                        pbxwareConfig = gson.fromJson(response, PbxwareConfig.class);
                        pbxwareConfig.loadConfigValues();
                        String sipProxy, cmdVoicemail, cmdVmTransfer, cmdMonitoring, cmdCidList,
                         musicOnHold;
                        int sipPort, tcpPort, tlsPort;
                        // 5060 is kept when there is no SIP block and "sip_port" is missing or not
                        // a number.
                        sipPort = 5060;
                        sipProxy = pbxwareConfig.getConfigValue("glocom_sip_proxy");
                        PbxwareConfig.SipConfig sip = pbxwareConfig.getSipConfig();
                        if (sip == null) {
                            // -1 stands for the TCP and TLS ports when the config has no SIP
                            // block.
                            tcpPort = tlsPort = -1;
                            String port = pbxwareConfig.getConfigValue("sip_port");
                            if (port != "") {
                                try {
                                    sipPort = Integer.parseInt(port);
                                } catch (NumberFormatException e) {
                                    Logger.warn(TAG, "handleInitResponses: failed to parse SIP port:" + port);
                                }
                            }
                        } else {
                            sipProxy = sip.getServer();
                            tcpPort = sip.getTcpPort();
                            tlsPort = sip.getTlsPort();
                        }
                        // TLS uses the next port up, so a SIP port of 5060 gives 5061. The TLS
                        // flag read here is the stored one, because setSipTls below runs later.
                        int effectivePort = App.getInstance().profile.isSipTls() ? sipPort + 1 : sipPort;
                        // This must be computed before the setters below overwrite the profile.
                        // Any change in the effective, TCP or TLS port triggers a re-add of the
                        // account after the profile is saved.
                        boolean reRegister = App.getInstance().profile.getEffectiveSipPort() != effectivePort ||
                                App.getInstance().profile.getTcpPort() != tcpPort ||
                                App.getInstance().profile.getTlsPort() != tlsPort;
                        if (reRegister) {
                            Logger.debug(TAG, "CUSTOM SIP PORT, retry register: " +
                                    App.getInstance().profile.getEffectiveSipPort() + " == " + sipPort + "     " +
                                    App.getInstance().profile.getTcpPort() + " == " + tcpPort + "     " +
                                    App.getInstance().profile.getTlsPort() + " == " + tlsPort);
                        }

                        cmdVoicemail = pbxwareConfig.getConfigValue("cmd_voicemail"); // default 123
                        cmdVmTransfer = pbxwareConfig.getConfigValue("cmd_vm_transfer"); // default 125
                        cmdMonitoring = pbxwareConfig.getConfigValue("cmd_monitoring"); // default 199
                        cmdCidList = pbxwareConfig.getConfigValue("cmd_cidlist"); // default 65
                        musicOnHold = pbxwareConfig.getConfigValue("cmd_music_on_hold"); // default 388

                        boolean disableChat = false;
                        // The value is a comma list, and chat is off when any entry is exactly
                        // "9". For example, "3,9" disables chat. Entries are not trimmed.
                        String disableApps[] = pbxwareConfig.getConfigValue("glocom_disable_chat")
                                .split(",");
                        for (String disableApp : disableApps) {
                            if (disableApp.equals("9")) {
                                disableChat = true;
                            }
                        }
                        // The entry is removed from the main items first and otherwise from the
                        // overflow items. NAV_SETTINGS is saved and ChatDisabled posted only when
                        // an entry was removed.
                        if (disableChat) {
                            NavItem navItem = findType8NavItem(
                                    App.getInstance().navSettings.getMainItems()
                            );
                            if (navItem != null) {
                                App.getInstance().navSettings.getMainItems().remove(navItem);
                                App.getInstance().preferences.edit().putString(
                                        "NAV_SETTINGS",
                                        gson.toJson(
                                                App.getInstance().navSettings)
                                ).apply();
                                EventBus.getDefault().post(new PwEvents.ChatDisabled());
                            } else {
                                NavItem navItemOverflow = findType8NavItem(
                                        App.getInstance().navSettings.getOverflowItems()
                                );
                                if (navItemOverflow != null) {
                                    App.getInstance().navSettings.getOverflowItems()
                                            .remove(navItemOverflow);
                                    App.getInstance().preferences.edit().putString(
                                            "NAV_SETTINGS", gson.toJson(
                                                    App.getInstance().navSettings)
                                    ).apply();
                                    EventBus.getDefault().post(new PwEvents.ChatDisabled());
                                }
                            }
                        } else {
                            // The entry is added back only if it is in neither list. The main list
                            // takes it while it has fewer than 5 items, otherwise it goes to
                            // overflow.
                            if (findType8NavItem(App.getInstance().navSettings.getMainItems()) == null
                                    && findType8NavItem(App.getInstance().navSettings.getOverflowItems()) == null) {
                                if (App.getInstance().navSettings.getMainItems().size() < 5) {
                                    App.getInstance().navSettings.getMainItems()
                                            .add(new NavItem(8, "sht_ic_chat"));
                                    App.getInstance().preferences.edit().putString(
                                            "NAV_SETTINGS", gson.toJson(
                                                    App.getInstance().navSettings)
                                    ).apply();
                                    EventBus.getDefault().post(new PwEvents.ChatDisabled());
                                } else {
                                    App.getInstance().navSettings.getOverflowItems()
                                            .add(new NavItem(8, "sht_ic_chat"));
                                    App.getInstance().preferences.edit().putString(
                                            "NAV_SETTINGS", gson.toJson(
                                                    App.getInstance().navSettings)
                                    ).apply();
                                    EventBus.getDefault().post(new PwEvents.ChatDisabled());
                                }
                            }
                        }

                        // An empty config value counts as missing and gets its default. The
                        // setters below prefix "*", so "123" is stored as "*123".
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
                        String uploadLimit = pbxwareConfig.getConfigValue("glocom_upload_limit");
                        int maxFileSize = 0;
                        if (uploadLimit != "") {
                            try {
                                maxFileSize = Integer.parseInt(uploadLimit);
                            } catch (NumberFormatException e) {
                                // invalid limit, the default below applies
                            }
                        }
                        // A missing, unparsable, zero or negative limit becomes 50.
                        if (maxFileSize <= 0) {
                            maxFileSize = 50;
                        }
                        Profile profile = App.getInstance().profile;
                        profile.setMusicOnHoldCommand("*" + musicOnHold);
                        profile.setVoicemailCommand("*" + cmdVoicemail);
                        profile.setVmTransferCommand("*" + cmdVmTransfer);
                        profile.setCidListCommand("*" + cmdCidList);
                        profile.setMonitoringCommand("*" + cmdMonitoring);
                        profile.setInternational(
                                pbxwareConfig.getConfigValue("international")
                        );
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
                        // The profile is saved before the account is re-added.
                        profile.saveToPreferences();
                        if (reRegister) {
                            try {
                                if (!App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isWifiConnected()) {
                                    Logger.warn(TAG, "Sip over mobile disabled");
                                } else {
                                    reAddAccount();
                                }
                            } catch (PjSipException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "sys_info":
                        sysInfo = gson.fromJson(response, SysInfo.class);
                        Profile pm = App.getInstance().profile;
                        pm.setPasswordProxyApiVersion(String.valueOf(sysInfo.getApiVersion()));
                        pm.setLicense(sysInfo.getLicense());
                        pm.saveToPreferences();
                        // sendUsageReport reads the sysInfo assigned just above, so it must stay
                        // after that line.
                        sendUsageReport();
                        checkForUpdates(true);
                        fetchBrandingInfo();
                        break;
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
                    case "cmd_sys_features":
                        sysFeatures = gson.fromJson(response, SysFeaturesResponse.class);
                        // Each flag is an exact match in the features list. A feature absent from
                        // this response sets its flag to false, overwriting earlier values.
                        boolean allowE164 = sysFeatures.getFeatures().contains("MN_ALLOW_E164");
                        boolean deviceSwitch = sysFeatures.getFeatures().contains("GLOCOM_DEVICE_SWITCH");
                        boolean callHistoryEnabled = sysFeatures.getFeatures().contains("PWP_CALL_HISTORY_SYNC");
                        boolean mmsEnabled = sysFeatures.getFeatures().contains(
                                "PWP_MMS"
                        );
                        Profile p = App.getInstance().profile;
                        p.setAllowE164(allowE164);
                        p.setDeviceSwitch(deviceSwitch);
                        p.setCallHistoryEnabled(callHistoryEnabled);
                        p.setMmsEnabled(mmsEnabled);
                        p.saveToPreferences();
                        break;
                    case "cmd_get_sms_permissions":
                        SmsResponse sResp = gson.fromJson(response, SmsResponse.class);
                        if (sResp.isSuccessful()) {
                            Logger.debug(TAG, "SmsResponse successful: " + sResp);
                            // Only permission value 2 enables SMS, and any other value disables
                            // it. An unsuccessful response leaves the profile and navigation
                            // unchanged.
                            boolean enabled = sResp.getPermission() == 2;
                            App.getInstance().profile.setSmsPermissionsEnabled(enabled);
                            App.getInstance().profile.setFiledSmsNumber(sResp.getSmsNumber());
                            if (enabled) addSmsNavEntry();
                            else removeSmsNavEntry();
                        }
                        break;
                    case "cmd_get_mobile_phones":
                        handleMobilePhonesResponse(gson.fromJson(
                                response, MobilePhonesResponse.class));
                        break;
                }
            }
        }

        // These steps run after every batch, even an empty one or one where every entry was
        // skipped.
        startFileSync();

        // This reads the profile flag as left by this batch or an earlier one.
        if (App.getInstance().profile.isSmsPermissionsEnabled()) {
            fetchNewSms();
        }

        eventBus.post(new PwEvents.InitDone());

        fetchPresence();
    }

}
