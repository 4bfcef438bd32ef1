package com.zenvavan.glocomgo.service;

import f.d.c.y.c;

public class CheckUpdateResponse {

    @c("message")
    private String message;

    @c("code")
    private int code;

    @c("version")
    private String version;

    @c("link")
    private String link;

    @c("change_log")
    private String changeLog;

    @c("cl_link")
    private String changeLogLink;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CheckUpdateResponse{" +
                "message='" + message + '\'' +
                ", code=" + code +
                ", version='" + version + '\'' +
                ", link='" + link + '\'' +
                ", changeLog='" + changeLog + '\'' +
                ", changeLogLink='" + changeLogLink + '\'' +
                '}';
    }
}
