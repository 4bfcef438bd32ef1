/*
 * Holds the conference number that the server returns under "conf_number" for an add-to-call
 * request.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class AddToCallResponse extends PwResponse {

    @SerializedName("conf_number")
    private String confNumber;

    public String getConfNumber() {
        return confNumber;
    }
}
