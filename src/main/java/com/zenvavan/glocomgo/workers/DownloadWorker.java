/*
 * Downloads a file message's attachment into a shared external folder for its media type, named
 * after the app. doWork parses the message body into file info and marks the transfer with
 * updateFileTransfer. It then streams the response into the target file while reporting percent
 * progress, saves the local path and triggers a media scan. On failure, cancelDownload reports to
 * CallManager and deletes the partial file. onStopped does the same when the download had not
 * finished, and doWork skips that cleanup when stopped so it happens only once.
 */
package com.zenvavan.glocomgo.workers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.ApiClient;
import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.ui.chat.CallManager;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DownloadWorker extends Worker {
    private static final String TAG = "DownloadWorker";

    public DownloadWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    /**
     * Null when the media type has no matching public directory. doWork turns that into an
     * IOException.
     */
    private File getDownloadFile(ChatMessage chatMessage) {
        File downloadPath = getDownloadDirectory(chatMessage);
        if (downloadPath == null)
            return null;
        // Keep only word characters and dots, and at most the last 64 characters of the name
        String srcFilename = chatMessage.fileInfo.getName();
        // For example, "my photo (1).jpg" becomes "myphoto1.jpg". Truncation keeps the tail, so a
        // 70-character name loses its first 6 characters but keeps its extension.
        srcFilename = srcFilename.replaceAll("[^\\w\\.]", "");
        final int max_filename_size = 64;
        if (srcFilename.length() > max_filename_size) {
            srcFilename = srcFilename.substring(srcFilename.length() - max_filename_size);
        }

        // The message uid makes the name unique per message, so cancelDownload can rebuild the
        // same path to delete it.
        String outputName = CallManager.FILE_PREFIX
                + chatMessage.uid
                + "_" + srcFilename;
        return new File(downloadPath, outputName);
    }

    private File getDownloadDirectory(ChatMessage chatMessage) {
        String pdt = getPublicDirectoryType(chatMessage);
        if (pdt == null)
            return null;

        final String folderName = App.getInstance().getString(R.string.app_name);
        File directory = new File(Environment.getExternalStoragePublicDirectory(pdt), folderName);
        // The mkdirs result is ignored, so a directory that could not be created only shows up
        // when the file is opened for writing.
        directory.mkdirs();
        return directory;
    }

    private String getPublicDirectoryType(ChatMessage chatMessage) {

        String mediaType = chatMessage.fileInfo.getType();
        String directoryType = null;

        // Types not listed leave the result null, and such files cannot be downloaded.
        switch (mediaType) {
            case "image":
            case "gif":
                directoryType = Environment.DIRECTORY_PICTURES;
                break;
            case "video":
                directoryType = Environment.DIRECTORY_MOVIES;
                break;
            case "audio":
                directoryType = Environment.DIRECTORY_MUSIC;
                break;

            case "other":
            case "pdf":
                directoryType = Environment.DIRECTORY_DOWNLOADS;
                break;
        }
        return directoryType;
    }

    private void cancelDownload(ChatMessage chat, String errorMsg) {
        // The failure is reported first, so the report happens even when the file info cannot be
        // rebuilt to find the file.
        CallManager.getInstance().onDownloadFailed(chat.uid, errorMsg);
        if (chat.fileInfo == null) {
            if (chat.body != null) {
                FileUploadResponse fileInfo = null;
                try {
                    fileInfo = App.getInstance().gson.fromJson(chat.body, FileUploadResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                chat.fileInfo = fileInfo;
                if (chat.fileInfo == null
                    || chat.fileInfo.getType() == null
                ) {
                    // File info could not be deserialized
                    return;
                }
            }
        }
        if (chat.fileInfo == null)
            return;

        File delFile = getDownloadFile(chat);
        Logger.e(TAG, "F:" + (delFile != null ? delFile.getName() : null));
        if (delFile != null && delFile.exists())
            delFile.delete();
    }

    private void scanMediaFile(File file) {
        Uri fileUri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        // The media-scanner broadcast makes the new file visible to other apps, such as the
        // gallery.
        App.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onStopped() {
        super.onStopped();

        Data data = getInputData();
        if (data == null) {
            Logger.e(TAG, "STOPPING NON EXISTING WORK :(");
        } else {
            String msguid = data.getString("chatmsguid");
            if (msguid != null) {
                ChatMessage chat = App.getInstance().roomDb.getMessageDao().findById(msguid);
                // A non-null localPath means the download already completed, so a late stop does
                // not delete the finished file.
                if ((chat != null && !"failed".equals(chat.status))
                    && chat.localPath == null
                ) {
                    cancelDownload(chat, "Worker stopped");
                }
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        if (data == null)
            return Result.failure();

        String msgUid = data.getString("chatmsguid");
        if (msgUid == null)
            return Result.failure();

        ChatMessage chat = App.getInstance().roomDb.getMessageDao().findById(msgUid);
        FileUploadResponse fileInfo = null;

        try {
            fileInfo = App.getInstance().gson.fromJson(chat.body, FileUploadResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (chat == null || chat.deleted) {
            return Result.failure();
        }

        if (!chat.type.equals("file") || chat.body == null) {
            cancelDownload(chat, "Empty body!");
            return Result.failure();
        }

        chat.fileInfo = fileInfo;
        if (fileInfo == null || fileInfo.getSize() == 0) {
            cancelDownload(chat, "Bad file provided");
            return Result.failure();
        }

        // The row is marked as transferring before the request, and the 410 path below resets it.
        App.getInstance().roomDb.getMessageDao().updateFileTransfer(chat.uid, 1);
        String attachmentFileUrl = ApiClient.getInstance().getFileUrl(chat.fileInfo.getId());
        OkHttpClient okHttpClient = ApiClient.getInstance().getHttpClient();
        Request request = new Request.Builder().url(attachmentFileUrl).build();

        BufferedSource source = null;
        BufferedSink bufferedSink = null;
        try {
            File downloadedFile = getDownloadFile(chat);
            if (downloadedFile == null)
                throw new IOException("Failed to create download file on external media!");
            Response response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                // 410 means the file has expired on the server
                if (response.code() == 410) {
                    App.getInstance().roomDb.getMessageDao().resetFileTransfer(chat.uid);
                    App.getInstance().roomDb.getMessageDao().updateField(chat.uid, null);
                }
                response.close();
                return Result.failure();
            }
            ResponseBody responseBody = response.body();
            long downloadedBytes = 0;
            // contentLength is -1 when unknown, and then no progress is reported.
            long totalBytes = responseBody.contentLength();
            source = responseBody.source();

            bufferedSink = Okio.buffer(Okio.sink(downloadedFile));
            Buffer sinkBuffer = bufferedSink.buffer();

            long bytesRead = 0;
            // Each read moves up to 8192 bytes into the sink's own buffer, and emit writes them to
            // the file, so memory stays bounded. The stop check runs after a read, so at most one
            // more chunk arrives after a stop.
            while ((bytesRead = source.read(sinkBuffer, 8192)) != -1) {
                if (isStopped())
                    throw new Exception("Download aborted");

                bufferedSink.emit();
                downloadedBytes += bytesRead;
                if (totalBytes > 0) {
                    // For example, 4096 of 16384 bytes gives 409600 / 16384 = 25. The
                    // multiplication is done in long, so large files do not overflow.
                    int downloadedPerc = (int) (((downloadedBytes * 100) / totalBytes));
                    CallManager.getInstance().onDownloadProgress(chat.uid, downloadedPerc);
                }
            }

            bufferedSink.flush();
            bufferedSink.close();
            source.close();
            App.getInstance().roomDb.getMessageDao().updateLocalPath(chat.uid, downloadedFile.getAbsolutePath());

            scanMediaFile(downloadedFile);
            return Result.success();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On success both streams are already closed, so isOpen keeps this from closing them
            // twice.
            if (source != null && source.isOpen()) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
            if (bufferedSink != null && bufferedSink.isOpen()) {
                try {
                    bufferedSink.close();
                } catch (IOException e) {
                }
            }
        }

        // When stopped, onStopped handles the cleanup, so it is skipped here to avoid a second
        // failure report.
        if (!isStopped())
            cancelDownload(chat, "Download failed");
        return Result.failure();
    }
}
