/*
 * Gson model of a call state change that extends BaseEvent and turns its fields into a Call
 * through toCall. The mapping matches CallInfoEvent, but this class has no incoming or time field
 * and takes event from the base class.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

public class CallStateEvent extends BaseEvent {

    @SerializedName("pbx_user")
    private int pbxUser;

    @SerializedName("state")
    private int state;

    @SerializedName("callrecord")
    private int callRecord;
    
    @SerializedName("ctype")
    private int ctype;
    
    @SerializedName("uid")
    private String uid;

    @SerializedName("sip_call_id")
    private String sipCallId;
    
    @SerializedName("connectedNum")
    private String connectedNum;
    
    @SerializedName("connectedName")
    private String connectedName;
    
    @SerializedName("number")
    private String number;
    
    @SerializedName("cdr_uid")
    private String cdrUid;


    /**
     * Creates a new Call on every invocation and sets all ten fields held here on it; the event
     * keeps no reference to the returned object.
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

    @Override
    public String toString() {
        // Some output names differ from the JSON keys: connectedNum prints as connectedNumber and
        // ctype as callType. String fields are single-quoted, so a null prints as 'null'.
        return "CallStateEvent{" +
                "callRecord=" + callRecord +
                ", cdrUid='" + cdrUid + '\'' +
                ", connectedName='" + connectedName + '\'' +
                ", connectedNumber='" + connectedNum + '\'' +
                ", callType=" + ctype +
                ", number='" + number + '\'' +
                ", pbxUser=" + pbxUser +
                ", state=" + state +
                ", uid='" + uid + '\'' +
                ", sipCallId='" + sipCallId + '\'' +
                '}';
    }
}
