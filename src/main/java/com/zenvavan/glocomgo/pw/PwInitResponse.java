/*
 * Result of the init sequence: the closing init message deserialized into this type, plus the
 * messages buffered between begin and end.
 */
package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PwInitResponse extends PwResponse2 {
    private List<JsonObject> initResponses = new ArrayList<>();

    public List<JsonObject> getInitResponses() {
        return initResponses;
    }

    public void setInitResponses(List<JsonObject> initResponses) {
        // Keeps the given list itself; PwInitPipe passes its own buffer here.
        this.initResponses = initResponses;
    }

    @Override
    public String toString() {
        return "InitResponse{" +
                "initResponses=" + initResponses +
                "} " + super.toString();
    }

}
