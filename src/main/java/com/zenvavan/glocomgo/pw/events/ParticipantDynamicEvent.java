/*
 * Gson-mapped participant details on BaseEvent: name, number and uid strings plus a dynamic_conf
 * integer, which is 0 when the key is missing; each is exposed through a getter.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class ParticipantDynamicEvent extends BaseEvent {
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;
    @SerializedName("uid")
    private String uid;
    @SerializedName("dynamic_conf")
    private int dynamicConf;

    public int getDynamicConf() {
        return dynamicConf;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getUid() {
        return uid;
    }
}
