/*
 * Uploads the file attachments of one stored SMS message, named by the KEY_SMS_UID input, one
 * after another through the API client, and saves each server response as that attachment's
 * content. Upload progress arrives in onProgress and is passed to SmsUploadDownloadManager while
 * the work runs. A failed response marks the slide and message as failed and returns at once. When
 * the loop completes, the message gets status 1 and a SendSms event with the message and its
 * attachments is posted on the default EventBus.
 */
package com.zenvavan.glocomgo.workers;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.ApiClient;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.network.UploadRequestBody;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.MessageAttachment;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.ui.sms.SmsUploadDownloadManager;
import com.zenvavan.glocomgo.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public final class SmsUploadWorker extends Worker implements UploadRequestBody.ProgressListener {
    public SmsUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    /**
     * Progress that arrives after the work has been stopped is only logged and is not forwarded.
     */
    @Override
    public void onProgress(String uuid, int newProgress) {
        Logger.d("SmsWorker", "uuid: " + uuid + ", newProgress: " + newProgress);
        if (!isStopped()) {
            SmsUploadDownloadManager.instance.setProgress(uuid, newProgress);
        }
    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();
        if (inputData == null)
            return Result.failure();

        // A missing key reads as the default -1, which fails the work at once.
        int smsUid = inputData.getInt("KEY_SMS_UID", -1);
        if (smsUid < 0) {
            return Result.failure();
        }

        // An empty list skips the loop, so the message goes straight to status 1 and the event is
        // still posted.
        List<MessageAttachment> attachments = App.roomDb.getMmsSlideDao().getFileSlides(smsUid);
        if (attachments == null) {
            return Result.failure();
        }

        try {
            for (MessageAttachment attachment : attachments) {
                // Attachments whose file size is 2 are neither uploaded nor changed, but they are
                // still included in the posted event.
                if (attachment.getFileSize() == 2) {
                    continue;
                }
                App.roomDb.getMmsSlideDao().setTransferring(attachment.getTransferState());
                Uri sendImageUri = Uri.parse(attachment.getLocalFilePath());
                Context workerContext = getApplicationContext();
                InputStream inputStream = workerContext.getContentResolver().openInputStream(sendImageUri);

                UploadRequestBody requestBody = new UploadRequestBody(String.valueOf(attachment.getTransferState()),
                        inputStream, attachment.getTimestamp(),
                        this, this);
                Call<FileUploadResponse> apiCall = ApiClient.getInstance()
                        .getApi()
                        .uploadFile(attachment.getFileName(), requestBody);
                requestBody.setCall(apiCall);
                Response<FileUploadResponse> apiResponse = apiCall.execute();

                // Success is returned even here, so WorkManager will not retry. The failure is
                // recorded as a failed slide and message status 4, and any remaining attachments
                // are not uploaded.
                if (!apiResponse.isSuccessful() || apiResponse.body() == null) {
                    App.roomDb.getMmsSlideDao().setTransferFailed(attachment.getTransferState());
                    App.roomDb.getSmsStore().updateStatus(4, smsUid);
                    return Result.success();
                }

                Logger.d("SmsWorker", "MMS_SLIDE_" + attachment.getTransferState() +
                        " " + apiResponse.body());


                // The response body is re-serialized with Gson and saved both on the in-memory
                // attachment, which travels in the event, and in the database.
                String content = App.getInstance().GSON.toJson(apiResponse.body());
                attachment.setContent(content);
                App.roomDb.getMmsSlideDao().updateContent(attachment.getTransferState(), attachment.getContent());
            }
        } catch (IOException e) {
            // doWork() may not declare checked exceptions; a thrown exception fails the work
            throw new RuntimeException(e);
        }

        App.roomDb.getSmsStore().updateStatus(1, smsUid);
        SmsMessage smsMsg = App.roomDb.getSmsStore().getRecordById(smsUid);

        PwEvents.SendSms sendSmsEvent = new PwEvents.SendSms(smsMsg, attachments);
        EventBus.getDefault().post(sendSmsEvent);
        return Result.success();
    }
}
