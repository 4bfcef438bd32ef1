/*
 * Schedules MMS downloads and SMS uploads as WorkManager jobs, cancels them, and tracks transfer
 * progress. Progress lives in a static concurrent map keyed by a string id. Each setProgress posts
 * a NameHolder with that key on the default EventBus, and listeners then read the value through
 * getProgress. Jobs are unique by name, "UNIQUE_MMS_" or "UNIQUE_SMS_" plus the id, need a
 * connected network, and share one tag. Failure and cancellation clear a key by posting 0 and then
 * removing it.
 */
package com.zenvavan.glocomgo.ui.sms;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.models.NameHolder;
import com.zenvavan.glocomgo.roomdb.MessageAttachment;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.workers.SmsDownloadWorker;
import com.zenvavan.glocomgo.workers.SmsUploadWorker;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ConcurrentHashMap;

public final class SmsUploadDownloadManager {

    /**
     * Single shared instance; the constructor is private, and the progress map is static, so every
     * caller sees the same entries.
     */
    public static final SmsUploadDownloadManager instance = new SmsUploadDownloadManager();

    private static final ConcurrentHashMap<String, Integer> progressByKey = new ConcurrentHashMap<>();

    private SmsUploadDownloadManager() {}

    public final void enqueueMmsDownload(int uid) {
        // Progress is reset to 0 and announced before the job is queued. With KEEP, a second call
        // for an id whose job is still pending or running leaves that job in place, and only the
        // reset to 0 happens again.
        setProgress(String.valueOf(uid), 0);
        Data data = new Data.Builder()
                .putString("KEY_MMS_SLIDE_UID", String.valueOf(uid))
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest uploadWorkRequest = 
                (OneTimeWorkRequest) new OneTimeWorkRequest.Builder(SmsDownloadWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag("SMS_WORKER_TAG")
                .build();
        WorkManager.getInstance(App.getInstance()).enqueueUniqueWork("UNIQUE_MMS_" + uid,
                ExistingWorkPolicy.KEEP,
                uploadWorkRequest);
    }

    public final void enqueueSmsUpload(int uid) {
        Data data = new Data.Builder()
                .putInt("KEY_SMS_UID", uid)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest uploadWorkRequest =
                (OneTimeWorkRequest) new OneTimeWorkRequest.Builder(SmsUploadWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag("SMS_WORKER_TAG")
                .build();
        // REPLACE cancels any unfinished job for the same uid and queues this one instead, so
        // queueing again restarts the upload from the beginning.
        WorkManager.getInstance(App.getInstance())
                .enqueueUniqueWork("UNIQUE_SMS_" + uid,
                        ExistingWorkPolicy.REPLACE,
                        uploadWorkRequest);
    }

    /**
     * A key that is not a number is logged and ignored before any database or WorkManager change.
     * For a numeric key, each attachment of that message is reported through onMmsUploadFailed,
     * which clears its progress entry. The message status is then set to 4 and the unique upload
     * job is cancelled. Both cancel methods are synchronized on the instance, so they do not
     * interleave with each other.
     */
    public final synchronized void cancelSms(String uniqueKey) {
        int requestId;
        try {
            requestId = Integer.parseInt(uniqueKey);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Iterable attachments = App.roomDb.getMmsSlideDao().getSlides(requestId);
        if (attachments != null) {
            for (MessageAttachment attachment : (Iterable<MessageAttachment>) attachments) {
                if (attachment.getFileSize() != 2) {
                    App.roomDb.getMmsSlideDao().markDeleted(attachment.getTransferState());
                }

                instance.onMmsUploadFailed(attachment, "Canceled by user");
            }
        }

        App.roomDb.getSmsStore().updateStatus(4, requestId);
        WorkManager.getInstance(App.getInstance())
                .cancelUniqueWork("UNIQUE_SMS_" + uniqueKey);
    }

    /**
     * The parse only checks the key. The string form is used for the progress entry and the work
     * name, while the parsed number is passed to markDeleted.
     */
    public final synchronized void cancelMms(String uniqueKey) {
        int requestId;
        try {
            requestId = Integer.parseInt(uniqueKey);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        onMmsDownloadFailed(uniqueKey, "Canceled by the user");
        App.roomDb.getMmsSlideDao().markDeleted(requestId);
        WorkManager.getInstance(App.getInstance()).
                cancelUniqueWork("UNIQUE_MMS_" + uniqueKey);
    }

    /**
     * A key that is unknown or was cleared reads as 0, the same as a transfer that has just
     * started.
     */
    public final int getProgress(String messageKey) {
        Integer value = progressByKey.get(messageKey);
        return value != null ? value.intValue() : 0;
    }

    public final void onMmsDownloadFailed(String mmsSlideId,
                                           String error) {
        Logger.log("SmsUploadDownloadManage", "MMS Slide download failed: " + error);
        clearKey(mmsSlideId);
    }

    public final void onMmsUploadFailed(MessageAttachment mmsSlide,
                                         String error) {
        Logger.log("SmsUploadDownloadManage", "MMS Slide upload failed: " + error);
        // Upload progress for an attachment is keyed by its getTransferState value written as a
        // string.
        clearKey(String.valueOf(mmsSlide.getTransferState()));
    }

    /**
     * Posting 0 before the entry is removed gives EventBus listeners a final reset. After removal,
     * getProgress still returns 0 through its default for a missing key.
     */
    private final void clearKey(String key) {
        setProgress(key, 0);
        progressByKey.remove(key);
    }

    /**
     * put overwrites any earlier value for the key. The event carries only the key, so subscribers
     * must call getProgress to get the number.
     */
    public final void setProgress(String messageKey, int progress) {
        progressByKey.put(messageKey, progress);
        EventBus.getDefault().post(new NameHolder(messageKey));
    }

}
