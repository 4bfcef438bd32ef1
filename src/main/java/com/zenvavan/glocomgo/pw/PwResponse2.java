/*
 * Gson target for a generic PW reply, holding the error code, message, action id, success flag and
 * action name.
 */
package com.zenvavan.glocomgo.pw;

import com.google.gson.annotations.SerializedName;

public class PwResponse2 {

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("message")
    private String errorMessage;

    @SerializedName("actionid")
    private String actionId;

    @SerializedName("success")
    private int success;

    @SerializedName("action")
    private String action;


    /**
     * Only a success value of exactly 1 counts; 0, any other number and an absent field (left at
     * 0) give false.
     */
    public boolean isSuccess() {
        return success == 1;
    }

    @Override
    public String toString() {
        return "PwResponse{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                ", actionId='" + actionId + '\'' +
                ", success=" + success +
                ", action='" + action + '\'' +
                '}';
    }
}
