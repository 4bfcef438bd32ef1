/*
 * Holds call forwarding status: an integer enabled flag and a list of forwarding numbers, which
 * starts empty. The class has no accessors.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CallForwardingStatusResponse extends PwResponse {
    @SerializedName("enabled")
    private int enabled;
    @SerializedName("numbers")
    private List<String> numbers = new ArrayList<>();
}
