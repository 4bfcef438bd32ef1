package com.zenvavan.glocomgo.ui.chat;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.NameHolder;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.workers.CompressWorker;
import com.zenvavan.glocomgo.workers.DownloadWorker;
import com.zenvavan.glocomgo.workers.UploadWorker;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the file transfers of chat messages. An outgoing file is compressed (when its attachment
 * asks for it) and uploaded, an incoming one downloaded, by workers queued one after another
 * under WORK_NAME, each tagged with its message uid. Progress is kept per message uid and every
 * change is posted on EventBus as a NameHolder carrying that uid.
 */
public final class CallManager {
    public static final String WORK_NAME = "CHAT_FILE_TRANSFER";
    /** Starts the name of a downloaded file, followed by the message uid and "_". */
    public static final String FILE_PREFIX = "chat_";
    public static final String FILE_NAME_PREFIX = FILE_PREFIX;

    private static final String TAG = "CallManager";
    private static final CallManager instance = new CallManager();

    private final ConcurrentHashMap<String, Integer> progressByUid = new ConcurrentHashMap<>();

    private CallManager() {}

    public static CallManager getInstance() {
        return instance;
    }

    public void sendMessage(ChatMessage message) {
        upload(message);
    }

    public void uploadFile(ChatMessage message) {
        upload(message);
    }

    public void upload(ChatMessage message) {
        enqueueUpload(message, false);
    }

    /** Uploads once for every message in the duplicate group of the given one. */
    public void uploadWithDuplicates(ChatMessage message) {
        enqueueUpload(message, true);
    }

    private void enqueueUpload(ChatMessage message, boolean duplicates) {
        setProgress(message.uid, 0);
        Data data = new Data.Builder()
                .putString("chatmsguid", message.uid)
                .putBoolean("KEY_CHAT_MESSAGE_DUPLICATES", duplicates)
                .build();
        OneTimeWorkRequest upload = request(UploadWorker.class, data, message.uid);
        WorkContinuation work;
        if (message.attachment != null && message.attachment.isCompressed()) {
            work = WorkManager.getInstance(App.getInstance())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE,
                            request(CompressWorker.class, data, message.uid))
                    .then(upload);
        } else {
            work = WorkManager.getInstance(App.getInstance())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, upload);
        }
        work.enqueue();
    }

    public void downloadFile(String uid) {
        setProgress(uid, 0);
        Data data = new Data.Builder().putString("chatmsguid", uid).build();
        WorkManager.getInstance(App.getInstance()).enqueueUniqueWork(WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE, request(DownloadWorker.class, data, uid));
    }

    /** The stopped workers report the failure themselves. */
    public void cancelTransfer(String uid) {
        WorkManager.getInstance(App.getInstance()).cancelAllWorkByTag(uid);
    }

    private static OneTimeWorkRequest request(Class<? extends androidx.work.ListenableWorker> worker, Data data, String uid) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        return new OneTimeWorkRequest.Builder(worker)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag(uid)
                .build();
    }

    /** Told by the service whether a transfer is running; once none is, no progress is left. */
    public void setActive(boolean active) {
        if (!active) {
            for (String uid : progressByUid.keySet()) {
                clear(uid);
            }
        }
    }

    public void updateProgress(String uid, int progress) {
        setProgress(uid, progress);
    }

    public void onDownloadProgress(String uid, int progress) {
        setProgress(uid, progress);
    }

    public void onUploadFailed(ChatMessage message, String error) {
        Logger.w(TAG, "Upload of " + message.uid + " failed: " + error);
        App.getInstance().roomDb.getMessageDao().updateFailed(message.uid);
        clear(message.uid);
    }

    public void onDownloadFailed(String uid, String error) {
        Logger.w(TAG, "Download of " + uid + " failed: " + error);
        App.getInstance().roomDb.getMessageDao().resetFileTransfer(uid);
        clear(uid);
    }

    /**
     * The progress of a transfer in percent, or -1 while the message has none running.
     */
    public int getProgress(String uid) {
        Integer progress = uid == null ? null : progressByUid.get(uid);
        return progress != null ? progress : -1;
    }

    private void setProgress(String uid, int progress) {
        progressByUid.put(uid, progress);
        EventBus.getDefault().post(new NameHolder(uid));
    }

    private void clear(String uid) {
        if (progressByUid.remove(uid) != null) {
            EventBus.getDefault().post(new NameHolder(uid));
        }
    }
}
