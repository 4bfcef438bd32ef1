/*
 * Represents one active call as read from the server, with setters for building or updating one
 * locally. Identity rests on cdr_uid alone. Two Call objects with the same cdrUid are equal in
 * lists, sets and maps even when their state, numbers or names differ. Two calls whose cdrUid are
 * both null are also equal.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class Call extends AbstractCall {
    @SerializedName("callrecord")
    private int callRecord;
    @SerializedName("cdr_uid")
    private String cdrUid;
    @SerializedName("connectedName")
    private String connectedName;
    @SerializedName("connectedNum")
    private String connectedNumber;
    @SerializedName("ctype")
    private int callType;
    @SerializedName("number")
    private String number;
    @SerializedName("pbx_user")
    private int pbxUser;
    /**
     * sipCallId and conferenceId default to "" so their getters give empty text when the keys are
     * absent.
     */
    @SerializedName("sip_call_id")
    private String sipCallId = "";
    @SerializedName("state")
    private int state;
    @SerializedName("uid")
    private String uid;
    @SerializedName("confid")
    private String conferenceId = "";

    public int getCallRecord() {
        return callRecord;
    }

    public int getCallType() {
        return callType;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public String getConnectedNumber() {
        return connectedNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Call call = (Call) o;

        // Only cdrUid is compared. For example, two calls with cdrUid "x" and states 1 and 3 are
        // equal.
        return cdrUid != null ? cdrUid.equals(call.cdrUid) : call.cdrUid == null;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public String getUid() {
        return uid;
    }

    /**
     * A callType of 2 marks a conference; any other value returns false.
     */
    public boolean isConference() {
        return callType == 2;
    }

    @Override
    public int hashCode() {
        // Hashes only cdrUid, and gives 0 for null, to match equals.
        return cdrUid != null ? cdrUid.hashCode() : 0;
    }

    public void setCallRecord(int callRecord) {
        this.callRecord = callRecord;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setCdrUid(String cdrUid) {
        this.cdrUid = cdrUid;
    }

    public void setConferenceId(String value) {
        this.conferenceId = value;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPbxUser(int pbxUser) {
        this.pbxUser = pbxUser;
    }

    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "Call{" +
                "callRecord=" + callRecord +
                ", cdrUid='" + cdrUid + '\'' +
                ", connectedName='" + connectedName + '\'' +
                ", connectedNumber='" + connectedNumber + '\'' +
                ", callType=" + callType +
                ", number='" + number + '\'' +
                ", pbxUser=" + pbxUser +
                ", sipCallId='" + sipCallId + '\'' +
                ", state=" + state +
                ", uid='" + uid + '\'' +
                ", conferenceId='" + conferenceId + '\'' +
                '}';
    }
}
