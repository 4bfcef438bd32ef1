/*
 * Response model holding the API version as a number, plus the license and server version strings,
 * read from the "api_version", "license" and "pbxware_version" keys.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SysInfo extends PwResponse {
    @SerializedName("api_version")
    private double apiVersion;
    @SerializedName("license")
    private String license;
    @SerializedName("pbxware_version")
    private String pbxwareVersion;

    /**
     * Returns 0.0 when the api_version key was absent, since the field is a primitive double.
     */
    public double getApiVersion() { return apiVersion; }

    public String getLicense() {
        return license;
    }

    public String getPbxwareVersion() {
        return pbxwareVersion;
    }

    @Override
    public String toString() {
        return "SysInfo{" +
                "apiVersion=" + apiVersion +
                ", license='" + license + '\'' +
                ", pbxwareVersion='" + pbxwareVersion + '\'' +
                '}';
    }
}
