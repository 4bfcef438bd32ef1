/*
 * Compresses a message's image or video attachment with shared state kept in the database. doWork
 * loads the message and, through the duplicate DAO, its duplicate group. It validates the
 * attachment JSON, marks the rows as sending unless they are "scheduled", and then compresses. An
 * image is handled inline and a video through compressVideo and applyCompressedVideo. A result is
 * written back to each affected row's message info with updateField. Every failure path goes
 * through failUpload, which notifies CallManager and deletes the compressed output. onStopped
 * applies the same failure handling to rows not already "failed".
 */
package com.zenvavan.glocomgo.workers;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.chat.Attachment;
import com.zenvavan.glocomgo.ui.chat.CallManager;
import com.zenvavan.glocomgo.utils.ImageCompressor;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.UriUtils;
import com.zenvavan.glocomgo.utils.video.VideoCompressor;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Compresses the image or video attachment of the message given by "chatmsguid" into
 * filesDir/compressed and rewrites its message info JSON. With KEY_CHAT_MESSAGE_DUPLICATES, every
 * message in the duplicate group gets the same result. A compression that fails without throwing
 * still reports success, so the original file is used.
 */
public class CompressWorker extends Worker {
    /**
     * Log tag; it is public, so other code can refer to it.
     */
    public static final String TAG = "CompressWorker";

    public CompressWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    /**
     * The profile limit is in millions of bytes. A limit of 25 gives 25000000, and the comparison
     * is strict, so a file of exactly 25000000 bytes is over the limit. A null file is treated as
     * over the limit.
     */
    private boolean isFileWithinLimit(File file) {
        if (file != null) {
            long maxLength = App.getInstance().profile.getFssMaxFileSize() * 1000000L;
            return file.length() < maxLength;
        }
        return false;
    }

    /**
     * Reports the failure first. It then rebuilds the attachment from the message info if needed, so the
     * compressed file name can be built. If the message info is present but deserializes to null, the
     * compressed output is left in place.
     */
    private void failUpload(ChatMessage chat, String errorMsg) {
        Logger.w(TAG, "Chat File Upload Failed: " + errorMsg);

        // The failure is reported before any cleanup, so the report happens even when no
        // compressed file can be located.
        CallManager.getInstance().onUploadFailed(chat, errorMsg);
        if (chat.attachment == null) {
            if (chat.messageInfo != null) {
                chat.attachment = App.getInstance().gson.fromJson(chat.messageInfo, Attachment.class);
                if (chat.attachment == null) {
                    // Attachment info could not be deserialized
                    return;
                }
            }
        }
        // The compressed file name is built from the attachment, which is why it must be non-null
        // here.
        deleteCompressedOutput(chat);
    }

    private void clearDuplicateGroup(List<ChatMessage> duplicates) {
        // The group is keyed by the first duplicate's databaseId, so the list must come from that
        // group. A null or empty list is a no-op.
        if (duplicates == null || duplicates.size() <= 0) return;
        App.roomDb.getDuplicateMessageDao().deleteByMessage(duplicates.get(0).databaseId);
    }

    private void applyCompressedVideo(ChatMessage chat,
                                      String compressedFolder,
                                      String compressedPath,
                                      boolean createDuplicateGroup,
                                      List<ChatMessage> duplicates) throws Exception {
        // compressedPath is only the file name returned by prepareVideoOutput, so it is joined to
        // the folder here.
        File compressedFile = new File(compressedFolder, compressedPath);
        if (compressedFile.exists()) {
            // A missing or empty output skips all updates without throwing, so the caller reports
            // success and the original file stays in the message info.
            if (compressedFile.length() > 0) {

                if (!isFileWithinLimit(compressedFile)) {
                    // Compressed video exceeds the upload limit
                    if (createDuplicateGroup) {
                        for (ChatMessage dupci : duplicates) {
                            failUpload(dupci, getApplicationContext().getString(R.string.video_is_too_long));
                            NotificationHelper.getInstance(getApplicationContext()).loadChatMessageNotification(dupci);
                        }
                        clearDuplicateGroup(duplicates);
                    } else {
                        failUpload(chat, getApplicationContext().getString(R.string.video_is_too_long));
                        NotificationHelper.getInstance(getApplicationContext()).loadChatMessageNotification(chat);
                    }
                    // The exception reaches doWork's catch, which deletes the compressed output
                    // and returns failure. The messages have already been failed above.
                    throw new Exception(getApplicationContext().getString(R.string.video_is_too_long));
                }

                // The message info is rebuilt from the attachment, so the stored JSON carries the new path,
                // name and size. Each duplicate row gets the same JSON.
                chat.attachment.setPath(compressedFile.getPath());
                // For example, if the name is clip.mov and the built video name ends in mp4, the
                // two extensions differ and the attachment is renamed clip.mp4.
                String oldAttachmentExt = UriUtils.getFileExtension(chat.attachment.getName());
                String newAttachmentExt = UriUtils.getFileExtension(chat.buildVideoFileName());
                if (!oldAttachmentExt.equals(newAttachmentExt)) {
                    // Use the compressor's extension if it differs
                    String baseName = UriUtils.getFileNameWithoutExtension(chat.attachment.getName());
                    chat.attachment.setName(baseName + "." + newAttachmentExt);
                }
                chat.attachment.setSize(compressedFile.length());
                chat.messageInfo = App.getInstance().gson.toJson(chat.attachment);
                if (createDuplicateGroup) {
                    for (ChatMessage dupci : duplicates) {
                        App.getInstance().roomDb.getMessageDao().updateField(dupci.uid, chat.messageInfo);
                    }
                } else
                    App.getInstance().roomDb.getMessageDao().updateField(chat.uid, chat.messageInfo);
            }
        }
    }

    /**
     * Only URISyntaxException and SecurityException are swallowed here and treated as a failed
     * compression. Any other exception, including the size-limit one from applyCompressedVideo,
     * propagates to doWork.
     */
    private void compressVideo(ChatMessage chat, Uri videoURI, boolean createDuplicateGroup, List<ChatMessage> duplicates) throws Exception {
        boolean compressed = false;

        // A "scheduled" message keeps its status, so compressing it early does not mark it as
        // sending.
        if (!chat.status.equals("scheduled")) {
            if (createDuplicateGroup) {
                for (ChatMessage dupci : duplicates)
                    App.getInstance().roomDb.getMessageDao().updateSendingFile(dupci.uid);
            } else
                App.getInstance().roomDb.getMessageDao().updateSendingFile(chat.uid);
        }

        String compressedFolder = getCompressedDir();
        String compressedPath = prepareVideoOutput(chat, compressedFolder);
        // No output location means the video is left uncompressed and doWork still returns
        // success.
        if (compressedPath == null)
            return;

        try {
            VideoCompressor compressor = VideoCompressor.getInstance(getApplicationContext());
            compressed = compressor.compress(videoURI, compressedFolder, compressedPath, this);
        } catch (URISyntaxException | SecurityException e) {
            e.printStackTrace();
        }
        if (compressed) {
            applyCompressedVideo(chat, compressedFolder, compressedPath, createDuplicateGroup, duplicates);
        } else {
            Logger.w(TAG, "Compression failed return success to try without compression");
        }
    }

    private void deleteCompressedOutput(ChatMessage chat) {
        // Anything that is not a video is treated as an image, so the name is rebuilt with the
        // same builder that produced it.
        if (!chat.isVideo()) {
            deleteCompressedImage(chat);
        } else {
            deleteCompressedVideo(chat);
        }
    }

    private void deleteCompressedImage(ChatMessage chat) {
        String fileName = chat.buildImageFileName();
        if (fileName != null) {
            // This is the same directory as createImageOutputPath, so it deletes exactly the file
            // that was written.
            String filePath = getApplicationContext().getFilesDir() + "/compressed";
            File compressedFile = new File(filePath, fileName);
            if (compressedFile.exists()) {
                Logger.d(TAG, "Delete compressed:" + compressedFile.getName());
                compressedFile.delete();
            }
        }
    }

    private void deleteCompressedVideo(ChatMessage chat) {
        String fileName = chat.buildVideoFileName();
        if (fileName != null) {
            String filePath = getCompressedDir();
            File compressedFile = new File(filePath, fileName);
            if (compressedFile.exists()) {
                Logger.d(TAG, "Delete compressed video:" + compressedFile.getName());
                compressedFile.delete();
            }
        }
    }

    private String getCompressedDir() {
        return getApplicationContext().getFilesDir() + "/compressed";
    }

    /**
     * Returns an absolute path, unlike prepareVideoOutput, which returns only the name. Null means
     * either no name could be built or the directory could not be created.
     */
    private String createImageOutputPath(ChatMessage chat) {
        String fileName = chat.buildImageFileName();
        if (fileName == null)
            return null;

        String filePath = getApplicationContext().getFilesDir() + "/compressed";
        File compressedFile = new File(filePath);
        if (!compressedFile.exists())
            compressedFile.mkdirs();
        if (!compressedFile.exists())
            return null;

        // The file itself is not created here; the compressor writes it.
        return (new File(compressedFile, fileName)).getAbsolutePath();
    }

    private String prepareVideoOutput(ChatMessage chat, String path) {
        String fileName = chat.buildVideoFileName();
        if (fileName == null)
            return null;

        File file = new File(path);
        // mkdir creates only the final level, so this relies on filesDir already existing.
        if (!file.exists())
            file.mkdir();
        if (!file.exists())
            return null;

        return fileName;
    }

    @Override
    public void onStopped() {
        super.onStopped();

        Data data = getInputData();
        if (data == null) {
            Logger.e(TAG, "STOPPING NON EXISTING WORK :(");
        } else {
            String msguid = data.getString("chatmsguid");
            boolean createDuplicateGroup = data.getBoolean("KEY_CHAT_MESSAGE_DUPLICATES", false);
            if (msguid != null) {
                ChatMessage chat = App.getInstance().roomDb.getMessageDao().findById(msguid);
                // For a group, every member is failed and the group is cleared. Members already
                // "failed" are skipped so they are not reported twice.
                if (createDuplicateGroup && chat != null) {
                    long[] duplicateIds = App.roomDb.getDuplicateMessageDao().getDuplicateIds(chat.databaseId);
                    List<ChatMessage> duplicates = App.getInstance().roomDb.getMessageDao().findAllByIds(duplicateIds);
                    for (ChatMessage dupci : duplicates) {
                        if (dupci != null && !"failed".equals(dupci.status)) {
                            failUpload(dupci, "Worker stopped");
                        }
                    }
                    clearDuplicateGroup(duplicates);
                } else if (chat != null && !"failed".equals(chat.status)) {
                    failUpload(chat, "Worker stopped");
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

        String chatMsgUid = data.getString("chatmsguid");
        if (chatMsgUid == null)
            return Result.failure();

        boolean createDuplicateGroup = data.getBoolean("KEY_CHAT_MESSAGE_DUPLICATES", false);
        ChatMessage chat = App.getInstance().roomDb.getMessageDao().findById(chatMsgUid);
        if (chat == null)
            return Result.failure();
        // The duplicate rows are loaded even without the duplicate flag, but they are used only
        // when the flag is set.
        long[] duplicateIds = App.roomDb.getDuplicateMessageDao().getDuplicateIds(chat.databaseId);
        List<ChatMessage> duplicates = App.getInstance().roomDb.getMessageDao().findAllByIds(duplicateIds);

        Attachment attachment;
        if (createDuplicateGroup) {
            if (chat == null)
                return Result.failure();
            // Only "file" messages with message info can be compressed; otherwise the whole group
            // fails and is cleared.
            if (!chat.type.equals("file") || chat.messageInfo == null) {
                for (ChatMessage dupci : duplicates) {
                    failUpload(dupci, getApplicationContext().getString(R.string.failed_to_open_file));
                }
                clearDuplicateGroup(duplicates);
                return Result.failure();
            }

            attachment = App.getInstance().gson.fromJson(chat.messageInfo, Attachment.class);
            // A zero size is treated like an unparsable attachment, and the message fails to open.
            if (attachment == null || attachment.getSize() == 0) {
                for (ChatMessage dupci : duplicates) {
                    failUpload(dupci, getApplicationContext().getString(R.string.failed_to_open_file));
                }
                clearDuplicateGroup(duplicates);
                return Result.failure();
            }
        } else {
            if (chat == null)
                return Result.failure();
            if (!chat.type.equals("file") || chat.messageInfo == null) {
                failUpload(chat, getApplicationContext().getString(R.string.failed_to_open_file));
                return Result.failure();
            }

            attachment = App.getInstance().gson.fromJson(chat.messageInfo, Attachment.class);
            if (attachment == null || attachment.getSize() == 0) {
                failUpload(chat, getApplicationContext().getString(R.string.failed_to_open_file));
                return Result.failure();
            }
        }

        // The attachment is attached before compression, because the rename, size update and
        // failUpload all read chat.attachment.
        chat.attachment = attachment;

        // Compression reads from the attachment's original URI. Only the written-back path points
        // at the compressed copy.
        Uri fileUri = Uri.parse(attachment.getUri());

        // Image compression
        if ("image".equals(attachment.getType())
                && attachment.isCompressible()
        ) {
            final File file;
            boolean compressed = false;

            if (!chat.status.equals("scheduled")) {
                if (createDuplicateGroup) {
                    for (ChatMessage dupci : duplicates)
                        App.getInstance().roomDb.getMessageDao().updateSendingFile(dupci.uid);
                } else
                    App.getInstance().roomDb.getMessageDao().updateSendingFile(chat.uid);
            }

            String compressedPath = createImageOutputPath(chat);
            // Without an output path the image is sent as it is and no row is updated.
            if (compressedPath != null) {
                compressed = ImageCompressor.compress(
                        fileUri, compressedPath,
                        getApplicationContext()
                );
                if (compressed) {
                    file = new File(compressedPath);
                    // An empty or missing output leaves the attachment pointing at the original,
                    // yet the message info is still rewritten from it.
                    if (file.exists() && file.length() > 0) {
                        chat.attachment.setPath(compressedPath);
                        String oldAttachmentExt = UriUtils.getFileExtension(chat.attachment.getName());
                        String newAttachmentExt = UriUtils.getFileExtension(chat.buildImageFileName());
                        if (!oldAttachmentExt.equals(newAttachmentExt)) {
                            // Use the compressor's extension if it differs
                            String baseName = UriUtils.getFileNameWithoutExtension(chat.attachment.getName());
                            chat.attachment.setName(baseName + "." + newAttachmentExt);
                        }
                        chat.attachment.setSize(file.length());
                    }
                    chat.messageInfo = App.getInstance().gson.toJson(chat.attachment);
                    if (createDuplicateGroup) {
                        for (ChatMessage dupci : duplicates) {
                            App.getInstance().roomDb.getMessageDao().updateField(dupci.uid, chat.messageInfo);
                        }
                    } else
                        App.getInstance().roomDb.getMessageDao().updateField(chat.uid, chat.messageInfo);
                } else {
                    Logger.w(TAG, "Compression failed return success to try without compression");
                }
            }
        }

        // Video compression
        if ("video".equals(attachment.getType())
                && attachment.isCompressible()
        ) {
            try {
                compressVideo(chat, fileUri, createDuplicateGroup, duplicates);
            } catch (Exception e) {
                e.printStackTrace();
                // Cleanup covers any exception from compressVideo, including a partly written
                // file.
                deleteCompressedOutput(chat);
                return Result.failure();
            }
        }

        // A stop after compression still discards the output and fails. onStopped has already
        // reported the failure to the messages.
        if (isStopped()) {
            deleteCompressedOutput(chat);
            return Result.failure();
        }

        return Result.success();
    }
}
