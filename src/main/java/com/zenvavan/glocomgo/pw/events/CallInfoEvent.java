/*
 * Gson model of a call information message whose toCall copies the call fields into a new Call
 * model object. It does not extend BaseEvent, so it declares its own event and type fields.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

public class CallInfoEvent {

    @SerializedName("state")
    private int state;

    @SerializedName("event")
    private String event;

    @SerializedName("sip_call_id")
    private String sipCallId;

    @SerializedName("uid")
    private String uid;

    @SerializedName("callrecord")
    private int callRecord;

    @SerializedName("connectedName")
    private String connectedName;

    @SerializedName("connectedNum")
    private String connectedNum;

    @SerializedName("number")
    private String number;

    @SerializedName("cdr_uid")
    private String cdrUid;

    /**
     * incoming is kept as the raw int from the JSON and has no getter; it is also left out of
     * toCall.
     */
    @SerializedName("incoming")
    private int incoming;

    @SerializedName("time")
    private long time;

    @SerializedName("type")
    private String type;

    @SerializedName("pbx_user")
    private int pbxUser;

    @SerializedName("ctype")
    private int ctype;

    /**
     * Builds a fresh Call on every invocation. The incoming, time, type and event fields are not
     * copied, so code that needs them must read them from this event directly.
     */
    public Call toCall() {
        Call call = new Call();
        call.setCallRecord(callRecord);
        call.setCallType(ctype);
        call.setCdrUid(cdrUid);
        call.setConnectedName(connectedName);
        call.setConnectedNumber(connectedNum);
        call.setNumber(number);
        call.setPbxUser(pbxUser);
        call.setState(state);
        call.setSipCallId(sipCallId);
        call.setUid(uid);
        return call;
    }


    public String getEvent() {
        return event;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public String getUid() {
        return uid;
    }
}
