/*
 * Gson-decoded list of phone entries, each a string-to-string map keyed exactly as in the server
 * JSON; it starts empty, so an absent key gives an empty list.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobilePhonesResponse extends PwResponse {

    @SerializedName("phones")
    private List<Map<String, String>> phones = new ArrayList<>();

    public List<Map<String, String>> getPhones() {
        return phones;
    }

    @Override
    public String toString() {
        return "MobilePhonesResponse{" +
                "phones=" + phones +
                '}';
    }
}
