/*
 * Holds the JSON body of an update check, with Gson filling the private fields from the keys named
 * in each SerializedName. Only code is readable by callers, and toString prints every field for
 * logging.
 */
package com.zenvavan.glocomgo.service;

import com.google.gson.annotations.SerializedName;

public class CheckUpdateResponse {

    @SerializedName("message")
    private String message;

    /**
     * Stays 0 when the key is absent, because Gson leaves an unmapped primitive at its default.
     */
    @SerializedName("code")
    private int code;

    @SerializedName("version")
    private String version;

    @SerializedName("link")
    private String link;

    @SerializedName("change_log")
    private String changeLog;

    @SerializedName("cl_link")
    private String changeLogLink;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CheckUpdateResponse{" +
                "message='" + message + '\'' +
                ", code=" + code +
                ", version='" + version + '\'' +
                ", link='" + link + '\'' +
                ", changeLog='" + changeLog + '\'' +
                ", changeLogLink='" + changeLogLink + '\'' +
                '}';
    }
}
