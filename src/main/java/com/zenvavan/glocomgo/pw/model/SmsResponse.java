/*
 * Response model carrying the SMS permission value and the SMS number, read from the "permissions"
 * and "sms_number" keys.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

@SuppressWarnings("unused")
public final class SmsResponse extends PwResponse {
    @SerializedName("permissions")
    private int permission;
    @SerializedName("sms_number")
    private String smsNumber;

    public int getPermission() {
        return permission;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SmsResponse)) return false;
        SmsResponse that = (SmsResponse) o;
        // Compares only the two fields declared here, not anything inherited from PwResponse.
        return permission == that.permission &&
                Objects.equals(smsNumber, that.smsNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; permission 2 with no number gives 31 * 2 + 0 = 62.
        return 31 * permission + (smsNumber != null ? smsNumber.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SmsResponse(" +
                "permission=" + permission +
                ", smsNumber=" + smsNumber +
                ')';
    }
}
