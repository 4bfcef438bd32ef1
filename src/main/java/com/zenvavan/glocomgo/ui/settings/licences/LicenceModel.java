/*
 * Holds one licence entry read by Gson from JSON with the keys name, type, link and licence_text,
 * and compares entries by value.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class LicenceModel {
    /**
     * The JSON key licence_text maps to this field; the other keys match their field names.
     */
    @SerializedName("licence_text")
    private String licenceText;
    @SerializedName("link")
    private String link;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;

    public final String getLicenceText() {
        return this.licenceText;
    }

    public final String getLink() {
        return this.link;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        // Two models are equal when all four fields match. Intrinsics.areEqual treats two nulls as
        // equal, so models missing the same fields compare equal.
        if (this != obj) {
            return (obj instanceof LicenceModel) && Intrinsics.areEqual(this.name, ((LicenceModel) obj).name) && Intrinsics.areEqual(this.type, ((LicenceModel) obj).type) && Intrinsics.areEqual(this.link, ((LicenceModel) obj).link) && Intrinsics.areEqual(this.licenceText, ((LicenceModel) obj).licenceText);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the four fields in the same order as equals with multiplier 31, counting null
        // as 0; a model with every field null hashes to 0.
        String str = this.name;
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.type;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.link;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = this.licenceText;
        return hashCode3 + (str4 != null ? str4.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "LicenceModel(name=" + this.name + ", type=" + this.type + ", link=" + this.link + ", licenceText=" + this.licenceText + ")";
    }
}
