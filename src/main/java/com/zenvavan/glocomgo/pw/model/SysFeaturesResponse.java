/*
 * Response model listing feature names from the "features" key; the list starts empty, so an
 * absent key yields an empty list rather than null.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SysFeaturesResponse extends PwResponse {
    @SerializedName("features")
    private List<String> features = new ArrayList<>();

    public List<String> getFeatures() {
        return features;
    }
}
