package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to cmd_vm_get_file (and to the voicemail move and delete commands): the file as base64
 * data, with its name and folder.
 */
public class VoicemailFileResponse extends PwResponse {
    @SerializedName("data")
    private String data;
    @SerializedName("file")
    private String fileName;
    @SerializedName("folder")
    private String folder;

    public String getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFolder() {
        return folder;
    }
}
