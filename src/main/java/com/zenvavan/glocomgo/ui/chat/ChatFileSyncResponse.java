/*
 * Gson-mapped chat file sync reply: extends PwResponse with the uploaded file's details under
 * "file" and a "timestamp", exposed through getters and printed by toString.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.zenvavan.glocomgo.network.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.google.gson.annotations.SerializedName;

public class ChatFileSyncResponse extends PwResponse {
    @SerializedName("file")
    private FileUploadResponse file;
    /**
     * A missing "timestamp" key leaves this primitive at 0.
     */
    @SerializedName("timestamp")
    private long timestamp;

    public FileUploadResponse getFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ChatFileSyncResponse{" +
                "file=" + file +
                ", timestamp=" + timestamp +
                '}';
    }
}
