/*
 * Gson-decoded list of conferences; the list is null if the conferences key is absent.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MeetmeList extends PwResponse{
    @SerializedName("conferences")
    private ArrayList<Conference> conferences;

    public ArrayList<Conference> getConferences() {
        return conferences;
    }

    @Override
    public String toString() {
        return "MeetmeList{" +
                "conferences=" + conferences +
                '}';
    }
}
