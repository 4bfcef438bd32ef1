/*
 * Uploads the file of one chat message, named by the chatmsguid input. On success it stores the
 * server response as the message body and posts a SendMessage event. When the
 * KEY_CHAT_MESSAGE_DUPLICATES flag is set, one upload serves a group of duplicate messages found
 * through the duplicate-message table: sending status, progress, body and failure apply to each
 * duplicate, and the group's duplicate rows are deleted on failure. Once the message has been
 * found, failures go through handleUploadFailure, which notifies CallManager and deletes any
 * compressed copy. onStopped does the same when WorkManager stops the work, which is why doWork
 * skips it once isStopped is true.
 */
package com.zenvavan.glocomgo.workers;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.ApiClient;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.network.UploadRequestBody;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.ui.chat.Attachment;
import com.zenvavan.glocomgo.ui.chat.CallManager;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class UploadWorker extends Worker implements UploadRequestBody.ProgressListener {
    public static final String TAG = UploadWorker.class.getSimpleName();

    public UploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Compressed copies live in the compressed folder under the app's files directory and are
     * named by the message. Videos and everything else use different name builders, and a null
     * name deletes nothing.
     */
    private void deleteCompressedFileIfExists(ChatMessage chatMessage) {
        Logger.d(TAG, "deleteCompressedFileIfExists: ");
        if (!chatMessage.isVideo()) {
            deleteCompressedImage(chatMessage);
        } else {
            deleteCompressedVideo(chatMessage);
        }
    }

    private void deleteCompressedImage(ChatMessage chatMessage) {
        String fileName = chatMessage.buildImageFileName();
        if (fileName != null) {
            String compressedImagePath = getApplicationContext().getFilesDir() + "/compressed";
            File compressedImage = new File(compressedImagePath, fileName);
            if (compressedImage.exists()) {
                Logger.d(TAG, "Delete compressed image:" + compressedImage.getName());
                compressedImage.delete();
            }
        }
    }

    private void deleteCompressedVideo(ChatMessage chatMessage) {
        String fileName = chatMessage.buildVideoFileName();
        if (fileName != null) {
            File compressedVideo = new File(getCompressedDirectory(), fileName);
            if (compressedVideo.exists()) {
                Logger.d(TAG, "Delete compressed video:" + compressedVideo.getName());
                compressedVideo.delete();
            }
        }
    }

    private String getCompressedDirectory() {
        return getApplicationContext().getFilesDir() + "/compressed";
    }

    /**
     * CallManager is told first, so the notification happens even when cleanup is skipped. An
     * attachment not yet parsed is read from the messageInfo JSON; if that yields null, no file is
     * deleted. A message with neither an attachment nor messageInfo still goes on to deletion.
     */
    private void handleUploadFailure(ChatMessage chatMessage, String message) {
        Logger.e(TAG, "Chat File Upload Failed: " + message);
        CallManager.getInstance().onUploadFailed(chatMessage, message);
        if (chatMessage.attachment == null && chatMessage.messageInfo != null) {
            chatMessage.attachment = App.getInstance().GSON.fromJson(chatMessage.messageInfo, Attachment.class);
            if (chatMessage.attachment == null) {
                return;
            }
        }
        deleteCompressedFileIfExists(chatMessage);
    }

    /**
     * A single delete keyed by the first message's databaseId clears the group; a null or empty
     * list does nothing.
     */
    private void cleanUpDuplicates(List<ChatMessage> duplicateChatMessages) {
        if (duplicateChatMessages != null && duplicateChatMessages.size() > 0) {
            App.roomDb.getDuplicateMessageDao().deleteByMessage(duplicateChatMessages.get(0).databaseId);
        }
    }

    /**
     * Progress is reported per message uid; in doWork the request body is built with the chat
     * message uid.
     */
    @Override
    public void onProgress(String msgUid, int newProgress) {
        if (!isStopped()) {
            // The flag is reread on each callback. With duplicates, the ids are looked up each
            // time and every duplicate not already failed gets the same progress.
            boolean hasDuplicates = getInputData().getBoolean("KEY_CHAT_MESSAGE_DUPLICATES", false);
            if (hasDuplicates) {
                long[] duplicateIds = App.roomDb.getDuplicateMessageDao().getDuplicateIdsByUid(msgUid);
                List<ChatMessage> duplicateChatMessages = App.getInstance().roomDb.getMessageDao().findAllByIds(duplicateIds);
                for (ChatMessage duplicateChatMessage : duplicateChatMessages) {
                    if (duplicateChatMessage == null) {
                        continue;
                    }
                    if (!duplicateChatMessage.status.equals("failed")) {
                        CallManager.getInstance().updateProgress(duplicateChatMessage.uid, newProgress);
                    }
                }
            } else {
                CallManager.getInstance().updateProgress(msgUid, newProgress);
            }
        }
    }

    /**
     * WorkManager calls this when the work is stopped or cancelled. Messages already marked failed
     * are skipped, and the constant-first equals also tolerates a null status.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        Data inputData = getInputData();
        if (inputData != null) {
            String msgUid = inputData.getString("chatmsguid");
            boolean hasDuplicates = inputData.getBoolean("KEY_CHAT_MESSAGE_DUPLICATES", false);

            if (msgUid != null) {
                ChatMessage chatMessage = App.getInstance().roomDb.getMessageDao().findById(msgUid);

                if (hasDuplicates && chatMessage != null) {
                    // Duplicate rows are deleted even when every duplicate was already failed.
                    long[] duplicateIds = App.roomDb.getDuplicateMessageDao().getDuplicateIds(chatMessage.databaseId);
                    List<ChatMessage> duplicateChatMessages = App.getInstance().roomDb.getMessageDao().findAllByIds(duplicateIds);
                    for (ChatMessage duplicateChatMessage : duplicateChatMessages) {
                        if (duplicateChatMessage == null) {
                            continue;
                        }
                        if (!"failed".equals(duplicateChatMessage.status)) {
                            handleUploadFailure(duplicateChatMessage, "Worker stopped");
                        }
                    }
                    cleanUpDuplicates(duplicateChatMessages);
                } else {
                    if (chatMessage != null) {
                        if (!"failed".equals(chatMessage.status)) {
                            handleUploadFailure(chatMessage, "Worker stopped");
                        }
                    }
                }
            }
        } else {
            Logger.w(TAG, "STOPPING NON EXISTING WORK :(");
        }
    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();
        if (inputData == null) {
            return Result.failure();
        }

        String msgUid = inputData.getString("chatmsguid");
        if (msgUid == null) {
            return Result.failure();
        }
        boolean hasDuplicates = inputData.getBoolean("KEY_CHAT_MESSAGE_DUPLICATES", false);
        ChatMessage chatMessage = App.getInstance().roomDb.getMessageDao().findById(msgUid);
        if (chatMessage == null) {
            return Result.failure();
        }
        // Duplicate ids are looked up before the flag is checked; they are only used on the paths
        // where the flag is set.
        long[] duplicateIds = App.roomDb.getDuplicateMessageDao().getDuplicateIds(chatMessage.databaseId);
        List<ChatMessage> duplicateChatMessages = App.getInstance().roomDb.getMessageDao().findAllByIds(duplicateIds);

        Attachment attachment;
        if (hasDuplicates) {
            if (chatMessage == null) {
                return Result.failure();
            }

            // A message that is not of type file, or that has no messageInfo, cannot be uploaded.
            // With duplicates, every duplicate is failed and the group is cleaned up before
            // failure is returned.
            if (!chatMessage.type.equals("file") || chatMessage.messageInfo == null) {
                for (ChatMessage duplicateChatMessage : duplicateChatMessages) {
                    handleUploadFailure(duplicateChatMessage, getApplicationContext().getString(R.string.failed_to_open_file));
                }
                cleanUpDuplicates(duplicateChatMessages);
                return Result.failure();
            }

            attachment = App.getInstance().GSON.fromJson(chatMessage.messageInfo, Attachment.class);
            // A zero file size is treated the same as an attachment that could not be parsed.
            if (attachment == null || attachment.getFileSize() == 0) {
                for (ChatMessage duplicateChatMessage : duplicateChatMessages) {
                    handleUploadFailure(duplicateChatMessage, getApplicationContext().getString(R.string.failed_to_open_file));
                }
                cleanUpDuplicates(duplicateChatMessages);
                return Result.failure();
            }
        } else {
            if (chatMessage == null) {
                return Result.failure();
            }

            if (!chatMessage.type.equals("file") || chatMessage.messageInfo == null) {
                handleUploadFailure(chatMessage, getApplicationContext().getString(R.string.failed_to_open_file));
                return Result.failure();
            }

            attachment = App.getInstance().GSON.fromJson(chatMessage.messageInfo, Attachment.class);
            if (attachment == null || attachment.getFileSize() == 0) {
                handleUploadFailure(chatMessage, getApplicationContext().getString(R.string.failed_to_open_file));
                return Result.failure();
            }
        }

        // Keeping the parsed attachment on the message means later failure handling does not parse
        // messageInfo again.
        chatMessage.attachment = attachment;

        // A compressed copy is uploaded when its path is set and the file exists. It is exposed
        // through the FileProvider authority formed by the package name plus ".provider", so
        // com.example gives com.example.provider; otherwise the original uri is used.
        Uri uri = Uri.parse(attachment.getUri());
        if (attachment.isCompressed() && attachment.getCompressedPath() != null) {
            File compressedFile = new File(attachment.getCompressedPath());
            if (compressedFile.exists()) {
                uri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider", compressedFile);
            }
        }

        String failureMessage = null;
        try {
            // The stream is opened before any message is marked as sending. A missing file
            // therefore raises FileNotFoundException and is reported with failed_to_open_file.
            InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
            if (hasDuplicates) {
                for (ChatMessage duplicateChatMessage : duplicateChatMessages) {
                    if (!duplicateChatMessage.status.equals("failed")) {
                        App.getInstance().roomDb.getMessageDao().updateSendingFile(duplicateChatMessage.uid);
                    }
                }
            } else {
                App.getInstance().roomDb.getMessageDao().updateSendingFile(chatMessage.uid);
            }

            // The chat message uid and the attachment's file size are passed to the body, and this
            // worker, a ProgressListener, fills both trailing arguments.
            UploadRequestBody requestBody = new UploadRequestBody(chatMessage.uid, inputStream, attachment.getFileSize(),
                    this, this);

            Call<FileUploadResponse> apiCall = ApiClient.getInstance().getApi().uploadFile(attachment.getName(), requestBody);
            requestBody.setCall(apiCall);
            // execute blocks this background thread until the response arrives or the call fails
            // with an IOException.
            Response<FileUploadResponse> apiResponse = apiCall.execute();

            // If the work was stopped during the upload, the result is discarded. The thrown
            // Exception lands in the generic catch, and the isStopped check below then leaves
            // failure handling to onStopped.
            if (isStopped()) {
                inputStream.close();
                throw new Exception("Worker stopped!");
            }

            // On success, every duplicate, or else the single message, gets the serialized
            // response as its body. Duplicates are reread from the database, so each posted
            // SendMessage carries the updated body.
            if (apiResponse.isSuccessful() && apiResponse.body() != null) {
                chatMessage.body = App.getInstance().GSON.toJson(apiResponse.body());

                if (hasDuplicates) {
                    App.getInstance().roomDb.getMessageDao().updateBody(duplicateIds, chatMessage.body);
                    App.getInstance().roomDb.getLastMessageDao().updateStatusByIds(duplicateIds, chatMessage.body);

                    List<ChatMessage> duplicateChatMessagesToSend = App.getInstance().roomDb.getMessageDao().findAllIn(duplicateIds);
                    for (ChatMessage duplicateChatMessageToSend: duplicateChatMessagesToSend) {
                        PwEvents.SendMessage sendMessageEvent = duplicateChatMessageToSend.toSendMessage();
                        EventBus.getDefault().post(sendMessageEvent);
                    }
                } else {
                    App.getInstance().roomDb.getMessageDao().updateBody(chatMessage.uid, chatMessage.body);
                    App.getInstance().roomDb.getLastMessageDao().deleteByChatAndSession(chatMessage.uid, chatMessage.body);

                    PwEvents.SendMessage sendMessageEvent = chatMessage.toSendMessage();
                    EventBus.getDefault().post(sendMessageEvent);
                }

                deleteCompressedFileIfExists(chatMessage);
                // Waits 1500 ms before reporting success. An interruption here is caught by the
                // generic catch and treated as an upload failure if the work is not stopped.
                Thread.sleep(1500);
                return Result.success();
            }

            // A failed response uses its error body text as the message; with no error body,
            // failureMessage stays null.
            if (apiResponse.errorBody() != null) {
                failureMessage = apiResponse.errorBody().string();
            }
        } catch (FileNotFoundException fnfException) {
            failureMessage = getApplicationContext().getString(R.string.failed_to_open_file);
            fnfException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            failureMessage = getApplicationContext().getString(R.string.failed_to_send_file);
        } catch (Exception e) {
            e.printStackTrace();
            failureMessage = "Upload failed";
        }

        // Every failure path reaches this point; when the work is stopped, onStopped does this
        // handling instead. Result.failure tells WorkManager not to retry.
        if (!isStopped()) {
            if (hasDuplicates) {
                for (ChatMessage duplicateChatMessage : duplicateChatMessages) {
                    handleUploadFailure(duplicateChatMessage, failureMessage);
                }
                cleanUpDuplicates(duplicateChatMessages);
            } else {
                handleUploadFailure(chatMessage, failureMessage);
            }
        }
        return Result.failure();
    }
}
