/*
 * Holds the status of an asynchronous request as Gson reads it: its action and ids, the conference
 * and dialed number, a numeric state and its text, and a type. The class has getters only, so its
 * values come from deserialization alone. requestId and type have no getter and appear only in
 * toString.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class AsyncRequestStatus {
    @SerializedName("action")
    private String action;
    @SerializedName("actionid")
    private String actionId;
    @SerializedName("async_req_type")
    private int asyncRequestType;
    @SerializedName("conf_number")
    private String conferenceNumber;
    @SerializedName("event")
    private String event;
    @SerializedName("id")
    private String requestId;
    @SerializedName("number")
    private String number;
    @SerializedName("state")
    private int state;
    @SerializedName("state_text")
    private String stateText;
    @SerializedName("type")
    private String type;

    public String getAction() {
        return action;
    }

    public String getActionId() {
        return actionId;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public String getEvent() {
        return event;
    }

    public String getNumber() {
        return number;
    }

    public int getAsyncRequestType() {
        return asyncRequestType;
    }

    public int getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    /**
     * The log text labels asyncRequestType as "requestType" and requestId as "id", so logs show
     * those names rather than the field names.
     */
    @Override
    public String toString() {
        return "AsyncRequestStatus{" +
                "action='" + action + '\'' +
                ", actionId='" + actionId + '\'' +
                ", requestType=" + asyncRequestType +
                ", conferenceNumber='" + conferenceNumber + '\'' +
                ", event='" + event + '\'' +
                ", id='" + requestId + '\'' +
                ", number='" + number + '\'' +
                ", state=" + state +
                ", stateText='" + stateText + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
