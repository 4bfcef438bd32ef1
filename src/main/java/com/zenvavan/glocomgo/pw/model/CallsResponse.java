/*
 * Holds a snapshot of current calls, conferences and parked calls, and each list starts empty.
 * Conferences are kept in a CopyOnWriteArrayList, so one thread can iterate over them while
 * another changes the list without a ConcurrentModificationException. The getters return the
 * stored lists themselves, so changes made through them alter this response.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallsResponse extends PwResponse {
    @SerializedName("calls")
    private ArrayList<Call> calls = new ArrayList<>();
    @SerializedName("conferences")
    private CopyOnWriteArrayList<Conference> conferences = new CopyOnWriteArrayList<>();
    @SerializedName("parked_calls")
    private ArrayList<ParkedCall> parkedCalls = new ArrayList<>();

    public ArrayList<Call> getCalls() {
        return calls;
    }

    public CopyOnWriteArrayList<Conference> getConferences() {
        return conferences;
    }

    @Override
    public String toString() {
        return "CallsResponse{" +
                "calls=" + calls +
                ", conferences=" + conferences +
                ", parkedCalls=" + parkedCalls +
                '}';
    }
}
