/*
 * Represents a conference call and its participants. It is built by Gson from a server snapshot or
 * by fromData from a dynamic-conference event, and its participants then change in place.
 * Participants are matched by cid in findParticipant, hasParticipant and the first pass of
 * addParticipant. They are matched by uid in Participant.equals and hashCode, in contains and
 * remove, and in the mute and talking setters. A participant therefore needs both cid and uid set
 * to be found everywhere. Conference equality compares dynamicConf, number and the stored uid.
 */
package com.zenvavan.glocomgo.pw.model;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantDynamicEvent;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.annotations.SerializedName;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Objects;

public class Conference extends AbstractCall {
    public static final String TAG = Conference.class.getSimpleName();

    @SerializedName("dynamic_conf")
    private int dynamicConf;
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;
    @SerializedName("uid")
    private String uid;
    @SerializedName("participants")
    private ArrayList<Participant> participants = new ArrayList<>();

    /**
     * Copies the event's fields. A dynamic conference (dynamicConf == 1) then gets the localized
     * name in place of the event's name.
     */
    public static Conference fromData(ParticipantDynamicEvent event) {
        Conference conference = new Conference();
        conference.setUid(event.getUid());
        conference.setDynamicConf(event.getDynamicConf());
        conference.setName(event.getName());
        conference.setNumber(event.getNumber());

        if (event.getDynamicConf() == 1) {
            conference.setName(App.getInstance().getBaseContext().getString(R.string.dynamic_conference));
        }

        return conference;
    }

    public int getDynamicConf() {
        return dynamicConf;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the list for the first participant whose cid equals the argument, and returns null
     * when none matches.
     */
    public Participant findParticipant(String cid) {
        for (Participant participant : participants) {
            if (participant.getCid().equals(cid))
                return participant;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Conference that = (Conference) o;
        // Reads the uid field directly, so it agrees with getUid only after getUid has filled an
        // empty uid from number.
        return dynamicConf == that.dynamicConf &&
                Objects.equals(number, that.number) &&
                Objects.equals(uid, that.uid);
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    /**
     * Replaces a null or empty uid with number and stores it, so later equals calls see it too.
     * For example, uid "" and number "800" return "800", and uid becomes "800".
     */
    public String getUid() {
        if (TextUtils.isEmpty(uid)) {
            uid = number;
        }

        return uid;
    }

    public boolean hasParticipant(String cid) {
        for (Participant participant : participants) {
            if (participant.getCid().equals(cid))
                return true;
        }
        return false;
    }

    /**
     * The first pass matches by cid: an existing entry is marked status 4, "Completed", and takes
     * the new uid, and nothing is added. The second pass matches by uid through equals: a new uid
     * is appended, and an existing one is marked 4, "Completed". For example, an entry with cid
     * "100" and uid "a", given a participant with cid "100" and uid "b", stays one entry with uid
     * "b" and status 4.
     */
    public void addParticipant(Participant participant) {
        for (Participant localParticipant : participants) {
            if (localParticipant.getCid().equals(participant.getCid())) {
                localParticipant.setStatus(4);
                localParticipant.setStatusText("Completed");
                localParticipant.setUid(participant.getUid());
                Logger.warn(TAG, participant + " is already in conf");
                return;
            }
        }

        if (!participants.contains(participant)) {
            participants.add(participant);
        } else {
            participants.get(participants.indexOf(participant)).setStatus(4);
            participants.get(participants.indexOf(participant)).setStatusText("Completed");
            Logger.warn(TAG, participant + " is already in conf");
        }
    }

    /**
     * Removes the first entry whose uid equals the given participant's, and only logs when none
     * does.
     */
    public void removeParticipant(Participant participant) {
        if (participants.contains(participant)) {
            participants.remove(participant);
        } else {
            Logger.warn(TAG, participant + " is not in conf");
        }
    }

    public void setDynamicConf(int dynamicConf) {
        this.dynamicConf = dynamicConf;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Sets muted to 1 or 0 on every participant whose uid equals the given one; participants with
     * a null uid are skipped.
     */
    public void setMutedByUid(String uid, boolean mute) {
        for (Participant participant : participants) {
            if (participant.getUid() != null && participant.getUid().equals(uid)) {
                participant.setMuted(mute ? 1 : 0);
            }
        }
    }

    /**
     * Works like setMutedByUid but stores "on" or "off" in talking, and also skips participants
     * with an empty uid.
     */
    public void setTalkingByUid(String uid, boolean talking) {
        for (Participant participant : participants) {
            if ((!TextUtils.isEmpty(participant.getUid()) && (participant.getUid().equals(uid)))) {
                participant.setTalking(talking ? "on" : "off");
            }
        }
    }

    /**
     * Stores the caller's list itself, so later changes through either reference affect the same
     * list.
     */
    public void setParticipants(ArrayList<Participant> participants) {
        this.participants = participants;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "Conference{" +
                "dynamicConf=" + dynamicConf +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", uid='" + uid + '\'' +
                ", participants=" + participants +
                '}';
    }

    /**
     * Represents one party in a conference, identified for equality by uid. cid defaults to "".
     * addParticipant sets status and statusText.
     */
    public static class Participant {
        @SerializedName("cid")
        private String cid = "";
        @SerializedName("cid_name")
        private String cidName;
        @SerializedName("muted")
        private int muted;
        @SerializedName("uid")
        private String uid;
        @SerializedName("talking")
        private String talking;
        private int status;
        private String statusText;

        /**
         * Maps the event's number to cid, its name to cidName, and its participant uid, mute and
         * talking values across.
         */
        public static Participant fromData(ConferenceParticipantEvent value) {
            Participant participant = new Participant();
            participant.setCid(value.getNumber());
            participant.setCidName(value.getName());
            participant.setUid(value.getParticipantUid());
            participant.setMuted(value.getMute());
            participant.setTalking(value.getTalking());

            return participant;
        }

        public String getCid() {
            return cid;
        }

        public String getCidName() {
            return cidName;
        }

        public int getStatus() {
            return status;
        }

        public String getStatusText() {
            return statusText;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Participant that = (Participant) o;

            // Only uid is compared, and two participants with null uids are equal. hashCode hashes
            // the same field.
            return uid != null ? uid.equals(that.uid) : that.uid == null;
        }

        public String getUid() {
            return uid;
        }

        /**
         * Only the value 1 counts as muted.
         */
        public boolean isMuted() {
            return muted == 1;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        @Override
        public int hashCode() {
            return uid != null ? uid.hashCode() : 0;
        }

        public void setCidName(String cidName) {
            this.cidName = cidName;
        }

        public void setMuted(int muted) {
            this.muted = muted;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }

        public void setTalking(String talking) {
            this.talking = talking;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        @Override
        public String toString() {
            return "Participant{" +
                    "cid='" + cid + '\'' +
                    ", cidName='" + cidName + '\'' +
                    ", muted=" + muted +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }
}
