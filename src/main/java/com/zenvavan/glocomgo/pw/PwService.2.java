package com.zenvavan.glocomgo.pw;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.f0;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.calllog.CallStatsReport;
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.model.FetchSMSEventsResponse;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.sip.service.CallAudioController;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.Account;
import org.pjsip.Credentials;
import org.pjsip.LoggingConfig;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaConfig;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

/**
 * Bound service that holds the SIP stack (Pjsua) and the PW connection, and relays their results
 * to the UI over the default EventBus.
 */
public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener,
        PjsuaListener, androidx.lifecycle.q {
    public static final String TAG = PwService.class.getSimpleName();
    Handler handler;
    private final f0 lifecycleRegistry = new f0(this);
    EventBus eventBus = EventBus.getDefault();
    private PwConnection pwConnection;
    private boolean connected = false;
    private TelephonyManager telephonyManager;
    private Pjsua pjsua;
    /**
     * -1 means no call id is held; the same convention applies to elsewhereCallId, recorderId and
     * lastConfPort.
     */
    private int lastCallId = -1;
    private int elsewhereCallId = -1;
    private int retryCount;
    private Timer timer;
    /**
     * Written from the "stats" timer thread, which is not the thread that creates this map.
     */
    private Map<String, CallStatsReport> callStatsByCallId = new HashMap<>();
    private boolean active;

    private SysInfo sysInfo;
    private static String answerAfterHeader = "answer-after=0";
    private static String glocomIdHeader = "x-glocom-id";
    private int bitrate = 0;

    private int recorderId = -1;
    private int lastConfPort = -1;
    private boolean callStatsEnabled;
    private CallAudioController callNotifier;
    private SysFeaturesResponse sysFeatures;

    /**
     * Looks the message up by server id first and falls back to glocom id. A null event, neither
     * id, or no matching row does nothing.
     */
    private void notifyFailedSms(SmsFailedEvent event) {
        if (event == null) {
            return;
        }
        SmsMessage sms = null;
        if (event.getServerId() != null) {
            sms = App.roomDb.smsMessageDao().getByServerId(event.getServerId());
        } else if (event.getGlocomId() != null) {
            sms = App.roomDb.smsMessageDao().getByGlocomId(event.getGlocomId());
        }
        if (sms == null) {
            return;
        }
        // The event goes to the UI when a subscriber is registered, otherwise a system
        // notification is shown, never both.
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedSmsMessageNotify.class)) {
            EventBus.getDefault().post(new PwEvents.FailedSmsMessageNotify(sms));
        } else {
            NotificationHelper.getInstance(App.getInstance()).loadSmsNotification(sms);
        }
    }

    private void handleMobilePhonesResponse(MobilePhonesResponse body) {
        if (body.isSuccessful()) {
            List<PhoneNumber> phones = new ArrayList<>();
            for (int i = 0; i < body.getPhones().size(); i++) {
                // Each phones element is a map, and every entry in it becomes one PhoneNumber. An
                // empty list saves and posts an empty list.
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
            saveNavSettings(phones);
            eventBus.post(new PwEvents.GotMobilePhones(phones));
        } else {
            eventBus.post(new PwEvents.GotMobilePhones(body.getErrorMessage()));
        }
    }

    /**
     * startForegroundService is only reached off the legacy branch, so the API 26 annotation
     * covers that call.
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

    private void handleNetworkChange() {
        Logger.debug(TAG, "handleNetworkChange");
        if (!App.getInstance().preferences.getBoolean("sipOverMobile", true) && App.getInstance().isWifiConnected()) {
            try {
                pjsua.accountDelete(0);
                App.getInstance().serviceOne.setSipRegistrationState(false, 0, getString(R.string.sip_disabled_on_mobile));
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            return;
        }

        // With no registered account a fresh one is added. Otherwise the existing account is kept
        // and Pjsua rebinds it to the new network.
        if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("handleNetworkChange");
            } catch (PjSipException e) {
                Logger.warn(TAG, "Couldn't add account " + e);
                e.printStackTrace();
            }
        } else {
            try {
                pjsua.handleIpChange(new IpChangeParam());
            } catch (PjSipException e) {
                Logger.warn(TAG, "Couldn't handle IP change " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * At most one stats timer runs. Later calls return while timer is non-null.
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
                    if (!callStatsEnabled) {
                        return;
                    }
                    CallStats stats = pjsua.getCallStats(callInfo.getId());
                    Logger.debug(TAG, "stats=" + stats);
                    // Called on every tick, but the active flag lets only the first tick create a
                    // recorder.
                    startRecording(callInfo, stats);
                    if (!callStatsByCallId.containsKey(callInfo.getCallId())) {
                        callStatsByCallId.put(callInfo.getCallId(), new CallStatsReport(callInfo.getRemoteContact()));
                    }
                    // The title is overwritten on each tick with the current codec, and one sample
                    // is appended per tick.
                    callStatsByCallId.get(callInfo.getCallId()).setTitle(stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz");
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
                    eventBus.post(callInfo);
                } catch (PjSipException e) {
                    Logger.warn(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();
                    // The timer field is not reset here, so a later startCallStatsCollecting still
                    // sees it as set and returns early.
                    timer.cancel();
                }
            }
        };
        // First run after 500 ms, then every 2000 ms at a fixed rate.
        timer.scheduleAtFixedRate(statsTimerTask, 500, 2000);
    }

    private void storeVoicemails(final VoicemailResponse body) {
        // Runs on the disk executor because saveVoicemails writes to the database.
        App.getInstance().getAppExecutors().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                // Folder 0 holds new messages and folder 1 holds old ones. Old ones are marked
                // seen. Tagging must happen before saveVoicemails.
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

                // The count reflects only the new messages in this response.
                App.getInstance().profile.setVoicemailCount(body.getNewMessages().size());
                eventBus.post(new PwEvents.VoicemailListFetched(voicemails));
            }
        });
    }

    /**
     * Re-posts itself every 60 s while handler is non-null. Nulling handler ends the chain after
     * the current run.
     */
    Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            ChatSyncManager.getInstance().fetchPendingMessages();
            markExpiredFailedSms();
            if (handler != null) {
                handler.postDelayed(periodicTask, 60_000);
            }
        }
    };

    private void restartPeriodicTask() {
        // Dropping the pending run first keeps a single chain alive. The next run then happens
        // immediately instead of after the delay.
        handler.removeCallbacks(periodicTask);
        handler.post(periodicTask);
    }

    /**
     * Order matters: createPjsua, then initPjsua with configs, then transports, then startPjsua,
     * and codec settings only after the stack is started.
     */
    private void startPjsua() throws PjSipException {
        Logger.debug(TAG, "startPjsua");
        pjsua = new Pjsua();
        pjsua.createPjsua();

        String userAgent = AppUtils.getUserAgent();
        Logger.debug(TAG, "SIP user agent: " + userAgent);
        PjsuaConfig pjsuaConfig = new PjsuaConfig();
        pjsuaConfig.setThreadCount(1);
        pjsuaConfig.setUserAgent(userAgent);
        boolean useStun = App.getInstance().preferences.getBoolean("STUN_ENABLED", false);
        Logger.debug(TAG, "useStun=" + useStun);
        if (useStun) {
            String savedStunServers = App.getInstance().preferences.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.debug(TAG, "stunServers=" + savedStunServers);
            List<String> stunServers = new ArrayList<>();
            // STUN_SERVERS is a comma-separated list, e.g. "a:3478,b:3478" gives two servers. An
            // empty string gives an empty list.
            if (savedStunServers.contains(",")) {
                stunServers.addAll(Arrays.asList(savedStunServers.split(",")));
            } else if (!TextUtils.isEmpty(savedStunServers)) {
                stunServers.add(savedStunServers);
            }
            pjsuaConfig.setStunServers(stunServers);
        }
        pjsuaConfig.setPjsuaListener(this);

        LoggingConfig loggingConfig = new LoggingConfig();
        loggingConfig.setLevel(6);
        loggingConfig.setConsoleLevel(6);

        MediaConfig mediaConfig = new MediaConfig();
        // Conference and sound device both run at 16 kHz mono, so no resampling occurs between
        // them.
        mediaConfig.setClockRate(16000);
        mediaConfig.setSndClockRate(16000);
        mediaConfig.setChannelCount(1);
        mediaConfig.setJbInit(120);
        // Packet time in milliseconds, default 20.
        int ptime = App.getInstance().preferences.getInt("MEDIA_PTIME", 20);
        mediaConfig.setPtime(ptime);
        int txDrop = App.getInstance().preferences.getInt("MEDIA_TX_DROP", 0);
        int rxDrop = App.getInstance().preferences.getInt("MEDIA_RX_DROP", 0);
        // Both drop percentages default to 0, which means no simulated loss.
        mediaConfig.setTxDropPercentage(txDrop);
        mediaConfig.setRxDropPercentage(rxDrop);

        boolean webRtcEnabled = App.getInstance().preferences.getBoolean("WEB_RTC_EC", false);
        Logger.debug(TAG, "webRtcEnabled=" + webRtcEnabled);
        if (webRtcEnabled) {
            mediaConfig.setEcOptions(3);
            int tail = App.getInstance().preferences.getInt("WEB_RTC_EC_TAIL", 30);
            Logger.debug(TAG, "tail=" + tail);
            mediaConfig.setEcTailLength(tail);
        }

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
        final int[] transportIds = pjsua.enumTransports();
        Logger.debug(TAG, "transportIds: " + Arrays.toString(transportIds));

        for (int i = 0; i < transportIds.length; i++) {
            Logger.debug(TAG, "transport info: " + pjsua.transportGetInfo(transportIds[i]));
        }

        List<?> audioDevices = pjsua.enumAudioDevices();
        Logger.debug(TAG, "audio devices: " + audioDevices);
        pjsua.startPjsua();

        Logger.debug(TAG, "codecsInfo=" + Arrays.toString(pjsua.getCodecsInfo()));
        Logger.debug(TAG, "codecsInfo after updating priority: " + Arrays.toString(pjsua.getCodecsInfo()));

        int opusSampleRate = App.getInstance().preferences.getInt("OPUS_SAMPLE_RATE", 16000);
        int opusBitrate = App.getInstance().preferences.getInt("OPUS_BITRATE", 48000);
        int opusComplexity = App.getInstance().preferences.getInt("OPUS_COMPLEXITY", 10);
        int opusPacketLoss = App.getInstance().preferences.getInt("OPUS_PACKET_LOSS", 1);
        boolean opusVbr = App.getInstance().preferences.getBoolean("OPUS_VBR", true);
        int opusInitialBitrate = App.getInstance().preferences.getInt("OPUS_INITIAL_BITRATE", 8000);
        // Caps the stored bitrate, so a saved 600000 is sent as 500000.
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
     * Registers account 0 from the current profile. The from value is used only for logging.
     */
    private void addAccount(String from) throws PjSipException {
        Logger.debug(TAG, "addAccount from=" + from);
        Account account = new Account();
        Credentials creds = new Credentials();
        if (App.getInstance().profile.isSipTls()) {
            account.setSrtpUse(2);
            account.setSrtpSecureSignaling(0);
        }
        account.setId(App.getInstance().profile.getSipUriWithUser());
        account.setRegUri(App.getInstance().profile.getSipUri());
        account.getProxies().add(App.getInstance().profile.getSipUri());
        // Integer division gives whole seconds, so each registration gets a distinct contact
        // parameter.
        account.setContactUriParams(";x-glocom-android-" + System.currentTimeMillis() / 1000);
        boolean qosVoice = App.getInstance().preferences.getBoolean("QOS_ENABLED", false);
        Logger.debug(TAG, "qosVoice=" + qosVoice);
        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(24);
            account.setRtpConfig(new TransportConfig());
        }
        creds.setUsername(App.getInstance().profile.getTenantExtension());
        creds.setData(App.getInstance().profile.getSecret());
        // "*" lets the credentials answer a challenge from any realm.
        creds.setRealm("*");
        creds.setScheme("digest");
        account.setCredentials(creds);

        // All values are in seconds. The keep-alive runs every 90 s, registration expires after 60
        // s and is refreshed 30 s before expiry, and a failed registration is retried after 10 s.
        account.setKeepAliveInterval(90);
        account.setRegTimeout(60);
        account.setRegDelayBeforeRefresh(30);
        account.setRegRetryInterval(10);
        account.setUseRfc5626(true);
        // A new random instance id is generated on each call, so a re-added account registers as a
        // new instance.
        account.setRfc5626InstanceId("<urn:uuid:" + UUID.randomUUID().toString() + ">");
        account.setRfc5626RegId("1");
        account.setContactUseSrcPort(false);


        int accountId = pjsua.addAccount(account, true);
        Logger.debug(TAG, "accountInfo=" + pjsua.accountGetInfo(accountId));

        // Runs after the account exists so the priorities apply to its calls.
        updateCodecPriorities();
    }

    private void startRecording(CallInfo callInfo, CallStats stats) {
        Logger.debug(TAG, "startRecording alreadyRecording=" + active);
        if (active || !App.getInstance().preferences.getBoolean("RECORD_CALLS", false)) {
            return;
        }
        // Set before the try, so a failed attempt is not retried for the rest of the call.
        active = true;
        // Produces names such as day_month_hh:mm:ss with no year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd'_'MM'_'HH:mm:ss");
        Logger.debug(TAG, "startRecording");
        try {
            String currentTime = sdf.format(new Date());
            String remoteInfo = AppUtils.extractNumber(callInfo.getRemoteInfo()).replace("*", "");
            String networkType = App.getInstance().isWifiConnected() ? App.getInstance().getNetworkTypeName() : "WiFi";
            String codec;
            if (stats != null && !TextUtils.isEmpty(stats.getCodecName())) {
                codec = stats.getCodecName() + "_" + stats.getCodecClockRate();
            } else {
                codec = "unknown";
            }
            // Saved under the app's external Downloads folder as remote_time_network_codec.wav.
            String fileName = App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + remoteInfo + "_" + currentTime + "_" + networkType + "_" + codec + ".wav";
            Logger.debug(TAG, "fileName=" + fileName);
            recorderId = pjsua.recorderCreate(fileName, 0, null, -1, 0);
            Logger.debug(TAG, "recId=" + recorderId);
            int recPort = pjsua.recorderGetConfPort(recorderId);
            // Only the first media entry of the call is recorded.
            int audioConfPort = callInfo.getMedia().get(0).getStream().getAudio().getConfPort();
            Logger.debug(TAG, "recPort=" + recPort + " audioConfPort=" + audioConfPort);

            // The call's audio port and port 0, the sound device in the Pjsua conference bridge,
            // both feed the recorder, so both sides are captured.
            pjsua.confConnect(audioConfPort, recPort);
            pjsua.confConnect(0, recPort);
            Logger.debug(TAG, "conf connected");
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each level is set in its own try, so a mic failure does not skip the speaker. Both default
     * to 1.0.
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
     * Puts every call Pjsua reports on hold, including any active one. A failure on one call stops
     * the loop for the rest.
     */
    private void holdExistingCalls() throws PjSipException {
        Logger.debug(TAG, "holdExistingCalls");
        int[] calls = pjsua.enumCalls();
        for (int i = 0; i < calls.length; i++) {
            pjsua.callSetHold(calls[i], null);
        }
    }

    private void fetchNewSms() {
        PwCommandBody action = new PwCommandBody("cmd_get_sms");
        action.getAction().v("actionid", "ACTION_FETCH_SMS");
        action.setActionId("ACTION_FETCH_SMS");

        pwConnection.createTypedRequest(action, FetchSMSEventsResponse.class).send(new PwCommand.PwCommandCallback<FetchSMSEventsResponse>() {
            @Override
            public void onCompleted(FetchSMSEventsResponse body) {
                if (body.isSuccessful()) {
                    // Processing moves off the callback thread. Pending SMS are sent only after
                    // the server events have been applied.
                    App.getInstance().getAppExecutors().networkIO().execute(() -> {
                        body.processEvents();
                        sendPendingSms();
                    });
                }
            }

            @Override
            public void onError(Throwable jSONException) {
                // Guards against a null throwable or a null message so the log call cannot fail.
                String message = jSONException != null && jSONException.getMessage() != null ? jSONException.getMessage() : "";
                Logger.error(TAG, "Failed to fetch new SMS messages" + message);
            }
        });
    }

    private void archiveVoicemails(final PwEvents.ArchiveVoicemail archiveVoicemail) {
        Logger.debug(TAG, "archiveVoicemails " + archiveVoicemail);
        // Local copies are deleted before the server request is sent, whatever its outcome.
        for (String fileName : archiveVoicemail.getFileNames()) {
            File file = new File(getFilesDir() + "/voicemail/" + archiveVoicemail.getOriginalFolder() + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }
        PwCommandBody action = new PwCommandBody("cmd_vm_move_to_folder");
        action.getAction().v("from_folder", archiveVoicemail.getOriginalFolder());
        action.getAction().v("to_folder", archiveVoicemail.getDestinationFolder());
        f.d.c.i_2 files = new f.d.c.i_2();
        for (String fileName : archiveVoicemail.getFileNames()) {
            files.t(fileName);
        }
        action.getAction().r("files", files);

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
     * Only the first character of the version is parsed, e.g. "7.2" gives 7 and returns true, and
     * "6.9" gives 6. A null, empty or non-digit version counts as 0 and returns false.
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
}
