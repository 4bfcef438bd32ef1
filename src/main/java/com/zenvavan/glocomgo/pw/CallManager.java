/*
 * Keeps the calls known to the app in one list, next to several string-to-string maps that callers
 * fill through their getters. putCall inserts or moves a call. The find methods scan the list in
 * order and return the first match or null. updateCall copies the fields of a CallUpdatedEvent
 * onto the matching call in place. findCallBySipId is the one lookup that also reads a map,
 * sipToUidLookup, to reach a call by its uid.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class CallManager {
    private static final String LOG_TAG = "l";
    private ArrayList<Call> calls = new ArrayList<>();
    private HashMap<String, String> conferenceLookup = new HashMap<>();
    private HashMap<String, String> sipLookup = new HashMap<>();
    private HashMap<String, String> uidLookup = new HashMap<>();
    private HashMap<String, String> sipToUidLookup = new HashMap<>();
    private HashMap<String, String> remoteLookup = new HashMap<>();

    // CALLS

    public void putCall(Call call) {
        // Removing first, by Call.equals, keeps one entry per call: putting a call that is already
        // held moves it to the end instead of adding a second copy.
        calls.remove(call);
        calls.add(call);
    }

    public Call findCallByConferenceId(String conferenceId) {
        Logger.d(LOG_TAG, "getCallByConferenceId confId=" + conferenceId);
        for (Call call : getCalls()) {
            // A null conferenceId never matches, since String.equals(null) is false, so the method
            // then returns null.
            if (call.getConferenceId() != null && call.getConferenceId().equals(conferenceId))
                return call;
        }
        return null;
    }

    public Call findCallBySipId(String sipCallId) {
        Logger.d(LOG_TAG, "getCallBySipId sipCallId=" + sipCallId);
        // could be also conference
        String uid = null;
        // A SIP id can name a call, a conference or, through this map, a call uid. For example,
        // with "s1" mapped to "u9", a call whose uid is "u9" is found even while its own SIP id is
        // still null.
        if (getSipToUidLookup().containsKey(sipCallId)) {
            uid = getSipToUidLookup().get(sipCallId);
        }
        for (Call call : getCalls()) {
            // Null entries in the list are skipped here.
            if (call == null)
                continue;
            Logger.d(LOG_TAG, call.toString());
            Logger.d(LOG_TAG, "getSipCallId=" + call.getSipCallId() + " getSipConferenceId=" + call.getConferenceId());
            if ((call.getSipCallId() != null && call.getSipCallId().equals(sipCallId))
                    ||  (call.getConferenceId() != null && call.getConferenceId().equals(sipCallId))
                    || (uid != null && call.getUid() != null && call.getUid().equals(uid)))
                return call;
        }
        return null;
    }

    public Call findCallByUid(String uid) {
        Logger.d(LOG_TAG, "getCallByUid uid=" + uid);
        for (Call call : getCalls()) {
            if (call.getUid() != null && call.getUid().equals(uid))
                return call;
        }
        return null;
    }

    public HashMap<String, String> getConferenceLookup() {
        return conferenceLookup;
    }

    public ArrayList<Call> getCalls() {
        // setCalls may store null, so the list is recreated on demand and callers get a non-null
        // list.
        if (calls == null)
            calls = new ArrayList<>();
        return calls;
    }

    public HashMap<String, String> getUidLookup() {
        return uidLookup;
    }

    public HashMap<String, String> getSipLookup() {
        return sipLookup;
    }

    /**
     * The remote party of each SIP call, by SIP call id.
     */
    public HashMap<String, String> getRemoteLookup() {
        return remoteLookup;
    }

    public HashMap<String, String> getSipToUidLookup() {
        return sipToUidLookup;
    }

    public void setCalls(ArrayList<Call> calls) {
        // Stores the given list itself, so later changes to that list show through getCalls.
        this.calls = calls;
    }

    public void updateCall(CallUpdatedEvent event) {
        Logger.d(LOG_TAG, "updateCall uid=" + event.getUid() + "  available calls are: " + getCalls());
        for (Call call : getCalls()) {
            // Only the first call with the event's uid is updated, because the loop returns right
            // after it.
            if (call.getUid().equals(event.getUid())) {
                call.setState(event.getState());
                call.setNumber(event.getNumber());
                call.setCallRecord(event.getCallRecord());
                call.setCallType(event.getCtype());
                // A null SIP id in the event keeps the one already on the call. The conference id
                // on the lines below is overwritten even with null.
                if (event.getSipCallId() != null) {
                    call.setSipCallId(event.getSipCallId());
                }
                call.setConferenceId(event.getConfId());

                // Connected name and number are copied only for call type 1, and only when the
                // event carries them, so earlier values survive a partial event.
                if (call.getCallType() == 1) {
                    if (event.getConnectedName() != null)
                        call.setConnectedName(event.getConnectedName());
                    if (event.getConnectedNum() != null)
                        call.setConnectedNumber(event.getConnectedNum());
                }
                Logger.d(LOG_TAG, "Call updated to type " + event.getCtype());
                Logger.d(LOG_TAG, "updateCall  " + call);
                return;
            }
        }
        // TODO if not found, create one?
        Logger.e(LOG_TAG, "Call to be updated not found!");
    }
}
