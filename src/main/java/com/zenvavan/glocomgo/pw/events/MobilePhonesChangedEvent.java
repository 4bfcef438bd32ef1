/*
 * BaseEvent announcing a changed phone list for the sender in "from". Each phone is a
 * string-to-string map, and equality covers both fields.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MobilePhonesChangedEvent extends BaseEvent{
    @SerializedName("from")
    private String from;
	@SerializedName("phones")
    private List<Map<String, String>> phones;

    public final String getFrom() {
        return from;
    }

    public final List<Map<String, String>> getPhones() {
        return phones;
    }

    /**
     * Equal for the same instance, or for another such event whose from and phones are equal under
     * Objects.equals, which compares the list and its maps element by element.
     */
    @Override
    public boolean equals(Object other) {
        if(this != other) {
            if(other instanceof MobilePhonesChangedEvent) {
                MobilePhonesChangedEvent event = (MobilePhonesChangedEvent)other;
                if(Objects.equals(this.from, event.from) && Objects.equals(this.phones, event.phones)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * The hash of from times 31, plus the hash of phones, with nulls counted as 0. When both are
     * null the result is 0; when only from is null it is just the list hash.
     */
    @Override
    public int hashCode() {
        String from = this.from;
        int result = (from != null?from.hashCode():0) * 31;
        List<Map<String, String>> phones = this.phones;
        return result + (phones != null?phones.hashCode():0);
    }

    @Override
    public String toString() {
        return "MobilePhonesChangedEvent(from=" + this.from + ", phones=" + this.phones + ")";
    }
}
