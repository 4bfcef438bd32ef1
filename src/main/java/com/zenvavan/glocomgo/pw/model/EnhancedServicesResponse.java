/*
 * Holds the names of the enabled services, which start as an empty list.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnhancedServicesResponse extends PwResponse {
    @SerializedName("enabled")
    private List<String> enabled = new ArrayList<>();

    /**
     * Builds a new HashSet on each call, so duplicate names collapse to one and changes to the set
     * leave the response unchanged.
     */
    public Set<String> getEnabledServices() {
        Set<String> res = new HashSet<>();
        res.addAll(enabled);
        return res;
    }
}
