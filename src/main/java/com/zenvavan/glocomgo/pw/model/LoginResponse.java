/*
 * Login reply decoded by Gson, carrying the chat user id, extension, server version, protocol
 * version, secret and tenant code; editions, license and pin are decoded but reachable only
 * through toString.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends PwResponse {

    @SerializedName("editions")
    private String editions;

    @SerializedName("chat_user_id")
    private String chatUserId;

    @SerializedName("extension")
    private String extension;

    @SerializedName("license")
    private String license;

    @SerializedName("pbxware_version")
    private String pbxwareVersion;

    @SerializedName("pin")
    private String pin;

    /**
     * Decoded as a double, so a fractional protocol number keeps its decimal part.
     */
    @SerializedName("protocol_version")
    private double protocolVersion;

    @SerializedName("secret")
    private String secret;

    /**
     * Defaults to empty so getTenantCode returns empty rather than null when the key is absent.
     */
    @SerializedName("tenant_code")
    private String tenantCode = "";

    public String getChatUserId() {
        return chatUserId;
    }

    public String getExtension() {
        return extension;
    }

    public String getPbxwareVersion() {
        // Unlike the other string getters, this one turns a null value into an empty string.
        return pbxwareVersion == null ? "" : pbxwareVersion;
    }

    public double getProtocolVersion() {
        return protocolVersion;
    }

    public String getSecret() {
        return secret;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "editions='" + editions + '\'' +
                ", extension='" + extension + '\'' +
                ", license='" + license + '\'' +
                ", pbxwareVersion='" + pbxwareVersion + '\'' +
                ", pin='" + pin + '\'' +
                ", protocolVersion=" + protocolVersion +
                ", secret='" + secret + '\'' +
                ", tenantCode='" + tenantCode + '\'' +
                '}';
    }
}
