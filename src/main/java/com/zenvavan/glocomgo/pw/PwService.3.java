package com.zenvavan.glocomgo.pw;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.f0;
import androidx.lifecycle.q;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.ApiProvider;
import com.zenvavan.glocomgo.events.PwEventState;
import com.zenvavan.glocomgo.models.SmsAckEvent;
import com.zenvavan.glocomgo.pw.events.SmsFailedEvent;
import com.zenvavan.glocomgo.pw.events.SmsReceivedEvent;
import com.zenvavan.glocomgo.pw.model.BaseSMSEvent;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.roomdb.VoicemailDao;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.sms.SmsMessageWithSlide;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumbers;

import f.d.c.i_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.PjsuaListener;

import p.f_2;

public class PwService extends Service implements PwConnection.MessageHandler, PwConnection.PwConnectionListener, PjsuaListener, q {

    public static final String TAG = PwService.class.getSimpleName();
    private static String autoAnswerParam = "answer-after=0";
    private TelephonyManager telephonyManager;
    private boolean keepAlive;
    boolean started;
    Handler handler;
    private int retryCount;
    private PwConnection pwConnection;
    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private ConnectivityChangeReceiver connectivityReceiver;
    private final f0 lifecycleRegistry = new f0(this);

    private IBinder binder = new LocalBinder();

    public interface DnsResolveListener {
        void onResolved(String serverAddress, int serverPort);

        void onError();
    }

    EventBus eventBus = EventBus.getDefault();
    /**
     * At most two tasks run at once; further submissions queue.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private boolean connectionReady = false;
    private int previousMode = -1;
    /**
     * -1 is outside AudioManager's ringer modes, so it marks that no mode has been saved.
     */
    private int savedRingerMode = -1;

    private void updateRecentCallsAvatars2() {
        List<Recent> recents;

        recents = App.getInstance().roomDb.getRecentDao().getWithoutAvatar();
        Logger.i(TAG, "Updating recent calls without avatar after extensions are loaded" + recents);

        for (Recent r : recents) {
            Extension e = App.getInstance().extensions.get(r.getNumber());
            if (e != null) {
                // The avatar status is reset to 0 together with the new avatar, and only when an
                // extension matches.
                r.setAvatarStatus(0);
                r.setAvatar(e.getAvatar());
            }
            // Every recent without an avatar is written back, even when no extension matches its
            // number. In that case the row is unchanged.
            App.getInstance().roomDb.getRecentDao().update(r);
        }
    }

    private void handleEvent(Object event) {

        // SmsReceivedEvent is acknowledged with both the event id and the server id. Every other
        // event must be a BaseSMSEvent, or the cast throws ClassCastException.
        if (event instanceof SmsReceivedEvent) {
            SmsReceivedEvent smsReceivedEvent = (SmsReceivedEvent) event;
            smsReceivedEvent.isValid();
            EventBus.getDefault().post(new SmsAckEvent(smsReceivedEvent.getEventId(), smsReceivedEvent.getServerId()));
        } else {
            BaseSMSEvent sms = (BaseSMSEvent) event;
            sms.isValid();
            EventBus.getDefault().post(new SmsAckEvent(sms.getEventId()));
            // Failed-send events are acknowledged first and then also raise a notification.
            if (event instanceof SmsFailedEvent) {
                notifyFailedSms((SmsFailedEvent) event);
            }
        }
    }

    private void checkForUpdates(boolean force) {
        Logger.i(TAG, "checkForUpdates");
        Logger.i(TAG, "BRM updates disabled in config");
    }

    private List<Voicemail> saveVoicemails(VoicemailResponse voicemailResponse) {
        VoicemailDao dao = App.getInstance().roomDb.getVoicemailDao();
        List<Voicemail> voicemails;

        // addAll appends to the list returned by the response, so after this the response's
        // new-message list also holds the old messages.
        voicemails = voicemailResponse.getNewMessages();
        voicemails.addAll(voicemailResponse.getOldMessages());

        List<Voicemail> newVoicemails = new ArrayList<>();
        long ts = System.currentTimeMillis();
        // The same timestamp is stamped on every row and then passed to markAsRead. An empty
        // response still updates lastSync and still calls markAsRead.
        App.getInstance().profile.setLastSync(ts);
        for (Voicemail v : voicemails) {
            v.setSyncTime(ts);
            // A negative result is taken to mean the row already exists. The row is then updated
            // through the folder-specific DAO call rather than counted as new.
            long insertResult = dao.insert(v);
            if (insertResult < 0) {
                if (v.getFolder() == 1) {
                    dao.insertWithCaller(v.getFromExtension(), v.getTimestamp(), v.getFolder(), v.getFileName(), v.getReadTime());
                } else {
                    dao.insertFromExtension(v.getFromExtension(), v.getTimestamp(), v.getFolder(), v.getReadTime());
                }
            } else {
                // Only freshly inserted rows in folder 0 are returned, with their generated id
                // set. Folder 1 rows and existing rows are never in the result.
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

    private void clearAvatarsAndVoicemailFiles() {
        Logger.i(TAG, "clearAvatars");

        // Deletion runs on the service's two-thread executor, so it can overlap other work on that
        // executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(App.getInstance().getFilesDir() + "/avatars");
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        // Only entries directly in the folder are deleted. A non-empty
                        // subdirectory fails File.delete and stays.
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

                if (keepAlive) {
                    // Service.stopSelf(int) stops the service only if the id matches the most
                    // recent start id, so retryCount has to hold that id for this to stop it.
                    stopSelf(retryCount);
                }
            }
        });
    }

    private void decodeAndSaveVoicemail(String messageBase64, String fileName, boolean newVm) {
        Logger.i(TAG, "decodeAndSaveVoicemail fileName=" + fileName + " newVm=" + newVm);
        byte[] messageBytes = Base64.decode(messageBase64, Base64.DEFAULT);
        String folderString = newVm ? "new" : "old";
        try {
            File mediaFolder = new File(getFilesDir() + "/voicemail/" + folderString + "/");
            mediaFolder.mkdirs();

            File mediaFile = new File(getFilesDir() + "/voicemail/" + folderString + "/" + fileName);
            // The target is checked only after mkdirs, because canonical paths are resolved
            // against what exists on disk. A rejected name writes nothing.
            if (!isInsideFolder(mediaFolder, mediaFile)) {
                Logger.w(TAG, "decodeAndSaveVoicemail invalid fileName=" + fileName);
                return;
            }
            // Opening with append=false overwrites an existing file with the same name.
            FileOutputStream fos = new FileOutputStream(mediaFile, false);
            fos.write(messageBytes);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are canonicalised first, so ".." segments and symbolic links are resolved before
     * the prefix test. Appending the separator keeps a sibling such as "voicemail/newer/x" from
     * matching the base "voicemail/new". An IOException is reported as outside the folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void unregisterConnectivityChangeReceiver() {
        Logger.i(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityReceiver);
    }

    private void deleteVoicemails(final PwEvents.DeleteVoicemail request) {
        Logger.i(TAG, "deleteVoicemails " + request);
        List<String> fileNames = request.getFileNames();
        // First, delete them from local storage
        File vmRoot = new File(getFilesDir() + "/voicemail/");
        File vmFolder = new File(getFilesDir() + "/voicemail/" + request.getOriginalFolder() + "/");
        for (String fileName : fileNames) {
            File vmFile = new File(getFilesDir() + "/voicemail/" + request.getOriginalFolder() + "/" + fileName);
            // Two checks are needed. The first stops a folder value such as ".." from leaving the
            // voicemail root. The second stops a file name from leaving that folder. Names that
            // fail are skipped locally but are still listed in the server command below.
            if (!isInsideFolder(vmRoot, vmFolder) || !isInsideFolder(vmFolder, vmFile)) {
                Logger.w(TAG, "deleteVoicemails invalid fileName=" + fileName);
                continue;
            }
            if (vmFile.exists()) {
                vmFile.delete();
            }
        }

        // The server command lists every requested file name, including those skipped locally.
        PwCommandBody commandBody = new PwCommandBody("cmd_vm_delete");
        commandBody.getAction().v("from_folder", request.getOriginalFolder());
        i_2 files = new i_2();
        for (String fileName : request.getFileNames()) {
            files.t(fileName);
        }
        commandBody.getAction().r("files", files);

        pwConnection.createTypedRequest(commandBody, VoicemailFileResponse.class).send(new PwCommand.PwCommandCallback<VoicemailFileResponse>() {
            @Override
            public void onCompleted(VoicemailFileResponse response) {
                Logger.i(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onCompleted: " + response);
                if (response.isSuccess()) {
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

    private void disableRinger() {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, changing the ringer needs notification policy access. Without it the
            // method returns and leaves the ringer and savedRingerMode untouched. Below API 23 no
            // check is made.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Logger.w(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
                return;
            }

        }

        Logger.i(TAG, "disableRinger");
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The current mode is saved before silencing. A second call while silent overwrites the
        // saved value with RINGER_MODE_SILENT.
        savedRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Every path that returns, except an uncaught exception, posts exactly one listener call to
     * the handler: onError when false is returned, onResolved when true. The listener therefore
     * runs on the handler's thread, not the caller's.
     */
    private boolean resolveDnsSrv(String emailAddress, DnsResolveListener listener) {
        Logger.i(TAG, "doResolveDns emailAddress=" + emailAddress);
        m.b.q.w chosen = null;
        String serverAddress = null;
        int serverPort = -1;
        String domain = emailAddress.split("@")[1];
        String query = "_pwproxy._tcp." + domain;
        Logger.d(TAG, "looking up dns: query=" + query);
        try {

            m.b.n.c dnsMsg = m.b.n.a.e.d(query);

            if (dnsMsg == null || !dnsMsg.c()) {
                Logger.w(TAG, "No SRV records found for specified domain");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return false;
            }
            Set s = dnsMsg.a();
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

            // pick the record with the highest value of field g
            for (Object item : s) {
                m.b.q.w request = (m.b.q.w) item;
                // The strict ">" keeps the first record seen when values tie. Set iteration order
                // decides which record that is.
                if (chosen == null || request.g > chosen.g) chosen = request;
            }
            if (chosen != null && chosen.j != null && !chosen.j.toString().isEmpty()) {

                // A DNS name such as "pbx.example.com." becomes "pbx.example.com"; only one
                // trailing dot is removed.
                serverAddress = chosen.j.toString().replaceFirst("\\.$", ""); //remove trailing dot
                serverPort = chosen.i;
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

    private void connect() {
        // The service registers itself with App only if no instance is set, and never replaces an
        // existing one.
        if (App.getInstance().pwService == null) {
            App.getInstance().pwService = this;
        }
        // A new connection is built only when none exists. Only then are the connection tracker
        // and connectionReady reset, so reopening an existing connection keeps both. The port is
        // always 10009.
        if (pwConnection == null) {
            Logger.i(TAG, "Creating new PW connection");
            App.getInstance().connectionTracker.reset();
            connectionReady = false;
            pwConnection = new PwConnection(App.getInstance().profile.getServerAddress(), 10009, this, this, handler);
        } else {
            Logger.i(TAG, "Reusing existing PW connection");
        }
        pwConnection.open();
    }

    private String encodeAvatarBase64(String avatarUri) {
        Logger.i(TAG, "encodeAvatarBase64 avatarUri=" + avatarUri);
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, so compress
        // would throw. The URI must point to a readable image.
        Bitmap bm = BitmapFactory.decodeFile(Uri.parse(avatarUri).getPath());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the bitmap object
        byte[] imgBytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks every 76 output characters, so the result spans
        // several lines.
        return Base64.encodeToString(imgBytes, Base64.DEFAULT);
    }

    private void markExpiredFailedSms() {
        App.getInstance().getAppExecutors().diskIO().execute(() -> {
                    long now = System.currentTimeMillis();
                    // 10 * 60 * 1000 = 600,000 ms, so the cutoff is ten minutes before now.
                    long minuteAgo = now - (10 * 60 * 1000);

                    List<SmsMessageWithSlide> failedSmsList = App.getInstance().roomDb.getSmsDao().getUnsentMessages(minuteAgo);
                    for (SmsMessageWithSlide m : failedSmsList) {
                        if (m.getTimestamp() < minuteAgo) { // This should always be true but check for sure

                            // Status 4 is written for each unsent message older than the cutoff.
                            App.getInstance().roomDb.getSmsDao().updateStatus(m.getId(), 4);
                            Logger.i(TAG, "markExpiredFailedSmsMessages: notSuccessful");

                            // Only messages with direction 1 and send type 2 pass the
                            // "UNIQUE_SMS_<id>" name on.
                            if (m.getDirection() == 1 && m.getSendType() == 2) {
                                androidx.work.w.k(App.getInstance()).d("UNIQUE_SMS_" + m.getId());
                            }

                            if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
                                EventBus.getDefault().post(new PwEvents.FailedSmsMessageNotify(m.getSessionId()));
                            } else {
                                NotificationHelper.getInstance(App.getInstance()).showFailedSmsNotification(m.getSessionId());
                            }
                        }

                    }
                }
        );
    }

    public static class BitrateChanged {

        public BitrateChanged(int bitrate) {
        }
    }

    private void fetchBrandingInfo() {

        Map<String, String> headers = new HashMap<>();
        String ts = App.getInstance().preferences.getString("SOFTBRAND_TS", "0");
        Logger.i(TAG, "fetchBrandingInfo ts=" + ts);
        headers.put("User-Agent", "communicatorgo_6.4+build.240_android_3x");
        headers.put("If-None-Match", "0");

        String tenant = App.getInstance().profile.getTenant();

        // TextUtils.isEmpty covers both null and "", and either one selects the tenant-less
        // request. Both branches need sysInfo to be set.
        if (!TextUtils.isEmpty(tenant)) {
            ApiProvider.getApi().getBrandingInfoWithTenant(sysInfo.getBrandingUrl(), tenant, headers).V(new f_2<BrandingInfoResponse>() {
                @Override
                public void a(p.d_2<BrandingInfoResponse> call, p.t<BrandingInfoResponse> response) {
                    Logger.i(TAG, "fetchBrandingInfoWithTenant onResponse");
                    if (response.f()) {
                        BrandingInfoResponse infoResponse = response.a();
                        String etag = response.e().d("Etag");
                        String expires = response.e().d("Expires");
                        if (response.b() == 200) {

                            // The etag is stored before the branding check, so a response without
                            // a branding block still updates SOFTBRAND_TS. It also keeps the
                            // previously saved branding values.
                            App.getInstance().preferences.edit().putString("SOFTBRAND_TS", etag).apply();
                            if (infoResponse.getBranding() != null) {
                                App.getInstance().preferences.edit()
                                        .putString("SOFTBRAND_COMPANY", infoResponse.getBranding().getCompany())
                                        .putString("SOFTBRAND_COMPANY_URL", infoResponse.getBranding().getCompanyUrl())
                                        .putString("SOFTBRAND_LOGO", infoResponse.getBranding().getLogo())
                                        .putString("SOFTBRAND_HELP", infoResponse.getBranding().getHelp())
                                        .putString("SOFTBRAND_PRODUCT", infoResponse.getBranding().getProduct())
                                        .putString("SOFTBRAND_CHANGELOG", infoResponse.getBranding().getChangelog())
                                        .apply();
                            }
                        }
                        Logger.i(TAG, "infoResponse=" + infoResponse);
                        Logger.i(TAG, "etag=" + etag + " exp=" + expires);
                    } else {
                        Logger.w(TAG, "fetchBrandingInfoWithTenant error " + response.g());
                    }
                    // The body is closed whichever way the response went. Any failure while
                    // closing is ignored.
                    if (response != null) {
                        try {
                            response.h().a().close();
                        } catch (Throwable th) {
                        }
                    }
                }

                @Override
                public void b(p.d_2<BrandingInfoResponse> call, Throwable t) {
                    Logger.w(TAG, "fetchBrandingInfoWithTenant onFailure");
                }
            });

        } else {
            ApiProvider.getApi().getBrandingInfo(sysInfo.getBrandingUrl(), headers).V(new f_2<BrandingInfoResponse>() {
                @Override
                public void a(p.d_2<BrandingInfoResponse> call, p.t<BrandingInfoResponse> response) {
                    Logger.i(TAG, "fetchBrandingInfo onResponse");
                    if (response.f()) {
                        BrandingInfoResponse infoResponse = response.a();
                        String etag = response.e().d("Etag");
                        String expires = response.e().d("Expires");
                        if (response.b() == 200) {

                            // The etag is stored before the branding check, so a response without
                            // a branding block still updates SOFTBRAND_TS and keeps the earlier
                            // branding values.
                            App.getInstance().preferences.edit().putString("SOFTBRAND_TS", etag).apply();
                            if (infoResponse.getBranding() != null) {
                                App.getInstance().preferences.edit()
                                        .putString("SOFTBRAND_COMPANY", infoResponse.getBranding().getCompany())
                                        .putString("SOFTBRAND_COMPANY_URL", infoResponse.getBranding().getCompanyUrl())
                                        .putString("SOFTBRAND_LOGO", infoResponse.getBranding().getLogo())
                                        .putString("SOFTBRAND_HELP", infoResponse.getBranding().getHelp())
                                        .putString("SOFTBRAND_PRODUCT", infoResponse.getBranding().getProduct())
                                        .putString("SOFTBRAND_CHANGELOG", infoResponse.getBranding().getChangelog())
                                        .apply();
                            }
                        }
                        Logger.i(TAG, "infoResponse=" + infoResponse);
                        Logger.i(TAG, "etag=" + etag + " exp=" + expires);
                    } else {
                        Logger.w(TAG, "fetchBrandingInfo error " + response.g());
                    }
                    // The body is closed whichever way the response went. Any failure while
                    // closing is ignored.
                    if (response != null) {
                        try {
                            response.h().a().close();
                        } catch (Throwable th) {
                        }
                    }
                }

                @Override
                public void b(p.d_2<BrandingInfoResponse> call, Throwable t) {
                    Logger.w(TAG, "fetchBrandingInfo onFailure");
                }
            });
        }
    }

    private void enableAudioRoute() {
        if (App.getInstance().presenceObservable != null) {
            App.getInstance().presenceObservable.setActive(true);
        }
    }

    private void disableAudioRoute() {
        if (App.getInstance().presenceObservable != null) {
            App.getInstance().presenceObservable.setActive(false);
        }
    }

    private void enableSpeakerRoute() {
        if (App.getInstance().chatObservable != null) {
            App.getInstance().chatObservable.setActive(true);
        }
    }

    private void placeCallbackCall(final String numberTo) {
        PwCommandBody commandBody = new PwCommandBody("switch_device");
        commandBody.getAction().v("action", "call");
        commandBody.getAction().v("actionid", "ACTION_CALLBACK");
        // The action id goes both inside the action and on the command body.
        commandBody.setActionId("ACTION_CALLBACK");

        String caller = App.getInstance().profile.getPhoneNumber();

        boolean autoNumberFormattingEnabled = App.getInstance().preferences.getBoolean("AUTO_NUMBER_FORMATTING", false);
        // The caller number is reformatted only when AUTO_NUMBER_FORMATTING is set; it defaults to
        // false. The target number is always sent as given.
        if (autoNumberFormattingEnabled) {
            caller = PhoneNumbers.formatNumber(caller,
                    App.getInstance().profile.getCountryCode(), App.getInstance().profile.getAreaCode());
        }

        commandBody.getAction().v("from_number", caller);
        commandBody.getAction().v("number", numberTo);

        pwConnection.createTypedRequest(commandBody, PwResponse.class).send(new PwCommand.PwCommandCallback<PwResponse>() {

            @Override
            public void onCompleted(PwResponse response) {
                Logger.i(TAG, "ACTION_CALLBACK call.enqueue onCompleted: " + response);
                response.isSuccess();
            }

            @Override
            public void onError(Throwable e) {
                // Only a transport error is reported on the event bus, as a PwEventState with
                // success false and the error message.
                Logger.i(TAG, "ACTION_CALLBACK call.enqueue onError " + e);
                PwEventState eventState = new PwEventState();
                eventState.setSuccess(false);
                eventState.setMessage(e.getMessage());
                eventBus.post(eventState);
            }
        });

    }


}
