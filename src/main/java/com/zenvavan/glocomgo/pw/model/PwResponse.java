/*
 * Maps a JSON reply from the server onto fields through Gson's SerializedName keys: action,
 * actionid, error_code, message, success and msg_timestamp. The message key is exposed as
 * getErrorMessage and setErrorMessage. Success arrives as an int and isSuccessful turns it into a
 * boolean.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class PwResponse {
    @SerializedName("action")
    private String action;

    @SerializedName("actionid")
    private String actionId;

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("message")
    private String message;

    @SerializedName("success")
    private int success;
    /**
     * Server time of a sent chat message, in the reply to chat_action_send_msg.
     */
    @SerializedName("msg_timestamp")
    private long msgTimestamp;

    public String getAction() {
        return action;
    }

    public String getActionId() {
        return actionId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return message;
    }

    public long getMsgTimestamp() {
        return msgTimestamp;
    }

    public int getSuccess() {
        return success;
    }

    /**
     * Only exactly 1 counts; 0, 2 or a missing key, which Gson leaves at the int default 0, all
     * return false.
     */
    public boolean isSuccessful(){
        return success == 1;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String message) {
        this.message = message;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "PwResponse{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + message + '\'' +
                ", actionId='" + actionId + '\'' +
                ", success=" + success +
                ", action='" + action + '\'' +
                '}';
    }
}
