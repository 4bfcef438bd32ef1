/*
 * Tracks two groups of conferences: a static list assigned from outside, and a dynamic list held
 * in a MutableLiveData so it can be observed. Lookups scan the static list first and then the
 * dynamic one, matching either by uid or by number, and the first match wins. Changes to the
 * dynamic list edit the held list in place and then post that same list, so getDynamicConferences
 * sees them at once while observers are notified later on the main thread. Participant changes are
 * handed to the matching Conference. Two plain lists record dismissed uids and the numbers this
 * app started.
 */
package com.zenvavan.glocomgo.pw;

import androidx.lifecycle.LiveData;

import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConferenceManager {
    public static final String LOG_TAG = "m";
    private ArrayList<Conference> staticConferences  = new ArrayList<>();
    // NEW DYNAMIC CONFERENCES
    private androidx.lifecycle.MutableLiveData<ArrayList<Conference>> dynamicConferencesLive = new androidx.lifecycle.MutableLiveData<>(new ArrayList<>());
    /**
     * Filled by markDismissed with one entry per uid.
     */
    private List<String> dismissedUids  = new ArrayList<>();
    /**
     * addDynamicConference adds on every call, so a number can appear here more than once.
     */
    private List<String> startedByMe = new ArrayList<>();


    // DYNAMIC CONFERENCES

    public void addConference(Conference conference){
        // The held list is mutated and reposted rather than copied, so the new conference is
        // visible through getDynamicConferences before observers run. No duplicate check is made.
        ArrayList<Conference> dynamicConferences = dynamicConferencesLive.getValue();
        dynamicConferences.add(conference);
        dynamicConferencesLive.postValue(dynamicConferences);
    }

    /**
     * Registers a dynamic conference that this app is starting under this number.
     */
    public void addDynamicConference(String number) {
        startedByMe.add(number);
        Conference conference = new Conference();
        // Only the number and the dynamic flag are set here. upsertConference matches by number,
        // so a later pushed conference with this number fills in the uid and name on this same
        // object.
        conference.setNumber(number);
        conference.setDynamicConf(1);
        addConference(conference);
    }

    public void clearDynamicConferences() {
        // A fresh list is stored instead of clearing the old one, so lists handed out earlier keep
        // their entries.
        ArrayList<Conference> cleared = new ArrayList<>();
        // setValue must run on the main thread and replaces the held value at once. The postValue
        // after it queues a second dispatch of the same empty list.
        dynamicConferencesLive.setValue(cleared);
        dynamicConferencesLive.postValue(cleared);
    }

    public void removeConferenceByUid(String confUid) {
        Conference conference = null;
        for (Conference dc : getDynamicConferences()) {
            // Looks only in the dynamic list. A static conference with this uid is left in place,
            // and the warning below is logged.
            if (dc.getUid().equals(confUid)) {
                conference = dc;
                break;
            }
        }
        if (conference == null) {
            Logger.w(LOG_TAG,"target conference not found for uid " + confUid);
            return;
        }
        removeConference(conference);
        Logger.d(LOG_TAG, "removed conference " + conference);
    }

    public Conference findAnyConferenceByUid(String uid) {
        // Static entries are searched first, so if both lists hold this uid the static one is
        // returned.
        for (Conference conference : getStaticConferences()) {
            if (conference.getUid().equals(uid))
                return conference;
        }
        for (Conference conference : getDynamicConferences()) {
            if (conference.getUid().equals(uid))
                return conference;
        }
        return null;
    }

    // Devnote: by conference, number is understood
    public Conference findConferenceByConferenceId(String conferenceId) {
        for (Conference conference : getStaticConferences()) {
            // Here conferenceId is compared with the conference number, not with its uid.
            if (conference.getNumber().equals(conferenceId))
                return conference;
        }
        for (Conference conference : getDynamicConferences()) {
            if (conference.getNumber().equals(conferenceId))
                return conference;
        }
        return null;
    }

    public Conference findDynamicConferenceByUid(String uid) {
        for (Conference conference : getDynamicConferences()) {
            if (conference.getUid().equals(uid))
                return conference;
        }
        return null;
    }

    public ArrayList<Conference> getDynamicConferences() {
        return dynamicConferencesLive.getValue();
    }

    public LiveData<ArrayList<Conference>> getDynamicConferencesLive() {
        return dynamicConferencesLive;
    }

    // STATIC CONFERENCES
    public Conference findStaticConferenceById(String conferenceId) {
        // Reads the field directly and searches static conferences only, by number.
        for (Conference conference : staticConferences) {
            if (conference.getNumber().equals(conferenceId))
                return conference;
        }
        return null;
    }

    public ArrayList<Conference> getStaticConferences() {
        // setStaticConferences may store null, so a fresh empty list takes its place here.
        if (staticConferences == null)
            staticConferences = new ArrayList<>();
        return staticConferences;
    }

    public void addParticipant(String conferenceId, Conference.Participant participant) {
        Logger.d(LOG_TAG, "joinConference conferenceUid=" + conferenceId + " participant=" + participant);
        Conference conference = null;
        for (Conference c : getStaticConferences()) {
            // Unlike findConferenceByConferenceId, this matches the conferenceId argument against
            // the uid, with the static list first.
            if (c.getUid().equals(conferenceId)) {
                conference = c;
                break;
            }
        }
        if (conference == null){
            for (Conference c : getDynamicConferences()) {
                if (c.getUid().equals(conferenceId)) {
                    conference = c;
                    break;
                }
            }
        }
        if (conference == null) {
            Logger.e(LOG_TAG,"target conference not found");
            return;
        }
        // The change is made on the Conference object itself. The dynamic list is not posted, so
        // observers of getDynamicConferencesLive are not notified by it.
        conference.addParticipant(participant);
    }

    public void removeParticipant(String conferenceId, Conference.Participant participant) {
        Conference conference = null;
        for (Conference c : getStaticConferences()) {
            if (c.getUid().equals(conferenceId)) {
                conference = c;
                break;
            }
        }
        if (conference == null){
            for (Conference c : getDynamicConferences()) {
                if (c.getUid().equals(conferenceId)) {
                    conference = c;
                    break;
                }
            }
        }
        if (conference == null) {
            Logger.e(LOG_TAG,"target conference not found");
            return;
        }
        conference.removeParticipant(participant);
    }

    public void removeConference(Conference conference){
        Logger.d(LOG_TAG, "remove from thread" + Thread.currentThread());
        ArrayList<Conference> dynamicConferences = dynamicConferencesLive.getValue();
        // Removal uses Conference.equals and drops only the first equal entry. A conference that
        // is not in the list leaves it unchanged, but the list is still posted.
        dynamicConferences.remove(conference);
        dynamicConferencesLive.postValue(dynamicConferences);
    }

    public void updateParticipantStatus(String conferenceId, String participantId, boolean isMuted) {
        Conference conference = null;
        for (Conference c : getStaticConferences()) {
            if (c.getUid().equals(conferenceId)) {
                conference = c;
                break;
            }
        }
        if (conference == null){
            for (Conference c : getDynamicConferences()) {
                if (c.getUid().equals(conferenceId)) {
                    conference = c;
                    break;
                }
            }
        }
        if (conference == null) {
            Logger.e(LOG_TAG,"target conference not found");
            return;
        }
        // Same lookup as addParticipant. The mute state is set through the conference by
        // participant uid, and nothing is posted.
        conference.setMutedByUid(participantId, isMuted);
    }

    public void updateParticipantFlags(String conferenceId, String participantId, boolean isTalking) {
        Conference conference = null;
        for (Conference c : getStaticConferences()) {
            if (c.getUid().equals(conferenceId)) {
                conference = c;
                break;
            }
        }
        if (conference == null){
            for (Conference c : getDynamicConferences()) {
                if (c.getUid().equals(conferenceId)) {
                    conference = c;
                    break;
                }
            }
        }
        if (conference == null) {
            Logger.e(LOG_TAG,"target conference not found");
            return;
        }
        conference.setTalkingByUid(participantId, isTalking);
    }

    public void markDismissed(String confUid) {
        // Removing before adding keeps one entry per uid and moves a repeated uid to the end.
        dismissedUids.remove(confUid);
        dismissedUids.add(confUid);
    }

    public void setStaticConferences(ArrayList<Conference> conferences) {
        this.staticConferences = conferences;
    }

    /**
     * Find conference based on provided Conference object and sets the fields of existing conference with the received one.
     * Match criteria is by number.
     * If nothing is found, the provided conference is added to the dynamic conferences.
     */
    public void upsertConference(Conference pushedConference){
        // A static match takes the pushed uid, dynamic flag and name. The static list has no
        // LiveData, so nothing is posted for it.
        for (Conference staticConf : getStaticConferences()) {
            if (staticConf.getNumber().equals(pushedConference.getNumber())) {
                staticConf.setUid(pushedConference.getUid());
                staticConf.setDynamicConf(pushedConference.getDynamicConf());
                staticConf.setName(pushedConference.getName());
                staticConf.setNumber(pushedConference.getNumber());
                Logger.d(LOG_TAG, "updated existing conference");
                return;
            }
        }

        // Updates the dynamic entry in place. As in addConference, the list is passed back to
        // the holder.
        for (Conference dynamicConf : getDynamicConferences()) {
            if (dynamicConf.getNumber().equals(pushedConference.getNumber())) {
                dynamicConf.setUid(pushedConference.getUid());
                dynamicConf.setDynamicConf(pushedConference.getDynamicConf());
                dynamicConf.setName(pushedConference.getName());
                dynamicConf.setNumber(pushedConference.getNumber());
                dynamicConferencesLive.postValue(getDynamicConferences());
                Logger.d(LOG_TAG, "updated existing conference");
                return;
            }
        }
        // in the added case we need to add it to
        // dynamic list
        addConference(pushedConference);
        Logger.d(LOG_TAG, "startConference: ADDED NEW DYNAMIC CONFERENCE ON START BECAUSE NOT " +
                "FOUND IN STATIC OR DYNAMIC. Conf: " + pushedConference + "  static: " + getStaticConferences());
    }

    /** True for a conference number this app started (addDynamicConference). */
    public boolean isStartedByMe(String number) {
        // Linear search. removeConference does not touch startedByMe, so a number stays listed
        // after its conference is removed.
        return startedByMe.contains(number);
    }

    public boolean isDismissed(String confUid) {
        return dismissedUids.contains(confUid);
    }
}
