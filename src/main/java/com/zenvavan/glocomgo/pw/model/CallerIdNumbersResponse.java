/*
 * Holds the caller ID numbers offered by the server. Each entry is a string-to-string map as sent,
 * and the list starts empty.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallerIdNumbersResponse extends PwResponse {
    @SerializedName("numbers")
    private List<Map<String, String>> numbers = new ArrayList<>();

    public List<Map<String, String>> getNumbers() {
        return numbers;
    }

    /**
     * Appends PwResponse's own toString after this class's fields.
     */
    @Override
    public String toString() {
        return "CallerIdNumbersResponse{" +
                "numbers=" + numbers +
                "} " + super.toString();
    }
}
