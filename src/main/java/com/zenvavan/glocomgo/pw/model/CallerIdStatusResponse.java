/*
 * Holds caller ID status as two integers, block and next, with no accessors.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class CallerIdStatusResponse extends PwResponse {
    @SerializedName("block")
    private int blocked;
    @SerializedName("next")
    private int next;
}
