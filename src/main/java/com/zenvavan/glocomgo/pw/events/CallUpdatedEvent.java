/*
 * Gson model of a call update, exposed as a flat read-only view through getters. Unlike
 * CallStateEvent it has no toCall, and it adds a conference id read from "confid".
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class CallUpdatedEvent {
    @SerializedName("callrecord")
    private int callRecord;
    @SerializedName("cdr_uid")
    private String cdrUid;
    @SerializedName("confid")
    private String confId;
    @SerializedName("connectedName")
    private String connectedName;
    @SerializedName("connectedNum")
    private String connectedNum;
    /**
     * ctype is kept as the raw int from the JSON and returned unchanged by getCtype.
     */
    @SerializedName("ctype")
    private int ctype;
    @SerializedName("event")
    private String event;
    @SerializedName("incoming")
    private int incoming;
    @SerializedName("number")
    private String number;
    @SerializedName("pbx_user")
    private int pbxUser;
    @SerializedName("sip_call_id")
    private String sipCallId;
    @SerializedName("state")
    private int state;
    /**
     * time is read as a long; this class does no unit conversion on it.
     */
    @SerializedName("time")
    private long time;
    @SerializedName("type")
    private String type;
    @SerializedName("uid")
    private String uid;

    /**
     * Getters cover ten of the fifteen fields. cdrUid, incoming, pbxUser, time and type can be
     * read only through toString.
     */
    public int getCallRecord() {
        return callRecord;
    }

    public int getCtype() {
        return ctype;
    }

    public String getConfId() {
        return confId;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public String getConnectedNum() {
        return connectedNum;
    }

    public String getEvent() {
        return event;
    }

    public String getNumber() {
        return number;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public int getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // Prints all fifteen fields, with ctype shown as callType and event as eventName. Strings
        // are single-quoted, so nulls show as 'null'.
        return "CallUpdatedEvent{" +
                "callRecord=" + callRecord +
                ", cdrUid='" + cdrUid + '\'' +
                ", confId='" + confId + '\'' +
                ", callType=" + ctype +
                ", eventName='" + event + '\'' +
                ", incoming=" + incoming +
                ", number='" + number + '\'' +
                ", pbxUser=" + pbxUser +
                ", sipCallId='" + sipCallId + '\'' +
                ", state=" + state +
                ", time=" + time +
                ", type='" + type + '\'' +
                ", uid='" + uid + '\'' +
                ", connectedName='" + connectedName + '\'' +
                ", connectedNum='" + connectedNum + '\'' +
                '}';
    }
}
