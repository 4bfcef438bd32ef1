/*
 * One parked call decoded from JSON: parkee and parker names and numbers, the slot and a uid. With
 * no getters, its fields are readable only through toString.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class ParkedCall {
    @SerializedName("parkee_name")
    private String parkeeName;

    @SerializedName("parkee_num")
    private String parkeeNumber;

    @SerializedName("parker_name")
    private String parkerName;

    @SerializedName("parker_num")
    private String parkerNumber;

    @SerializedName("slot")
    private String slot;

    @SerializedName("uid")
    private String uid;

    @Override
    public String toString() {
        return "ParkedCall{" +
                "parkeeName='" + parkeeName + '\'' +
                ", parkeeNumber='" + parkeeNumber + '\'' +
                ", parkerName='" + parkerName + '\'' +
                ", parkerNumber='" + parkerNumber + '\'' +
                ", slot='" + slot + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
