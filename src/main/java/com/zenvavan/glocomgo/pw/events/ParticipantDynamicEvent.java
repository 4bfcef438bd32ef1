package com.zenvavan.glocomgo.pw.events;

import f.d.c.y.c;

public class ParticipantDynamicEvent extends BaseEvent {
    @c("name")
    private String name;
    @c("number")
    private String number;
    @c("uid")
    private String uid;
    @c("dynamic_conf")
    private int dynamicConf;

    /**
     * dynamicConf is a primitive int, so it reads 0 when never set and is never null.
     */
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
