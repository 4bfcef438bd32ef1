/*
 * Gson-mapped conference participant state built on BaseEvent, carrying names, numbers and ids,
 * with mute and talking exposed both as raw values and as booleans.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ConferenceParticipantEvent extends BaseEvent {
    @SerializedName("participant_uid")
    private String participantUid;
    @SerializedName("name")
    private String name;
    @SerializedName("num")
    private String number;
    @SerializedName("uid")
    private String uid;
    @SerializedName("mute")
    private int mute;
    @SerializedName("talking")
    private String talking;

    public int getMute() {
        return mute;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getParticipantUid() {
        return participantUid;
    }

    public String getTalking() {
        return talking;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Only the value 1 counts as muted; 0, a missing key (which also leaves 0) or any other number
     * such as 2 gives false.
     */
    public boolean isMuted() {
        return mute == 1;
    }

    /**
     * Case-sensitive: only the exact string "on" counts, so "On" or null gives false.
     */
    public boolean isTalking() {
        return talking != null && talking.equals("on");
    }

    @Override
    public String toString() {
        return "ConferenceParticipantEvent{" +
                "participantUid='" + participantUid + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", uid='" + uid + '\'' +
                ", mute=" + mute +
                '}';
    }
}
