/*
 * Gson-decoded list of extensions split into active and archived lists, plus a checksum and a
 * checksum result code; the checksum defaults to empty and the result to 0 when their keys are
 * absent, while the lists stay null.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.roomdb.Extension;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExtensionsResponse extends PwResponse {

    @SerializedName("checksum")
    private String checksum = "";

    @SerializedName("checksum_result")
    private int checksumResult = 0;

    @SerializedName("extensions")
    private List<Extension> extensions;

    @SerializedName("archived")
    private List<Extension> archived;

    public List<Extension> getArchived() {
        return archived;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getChecksumResult() {
        return checksumResult;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

}
