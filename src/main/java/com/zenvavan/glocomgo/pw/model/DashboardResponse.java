/*
 * Holds dashboard figures, which the server sends as strings. Flags come as "1" or "0", and counts
 * as numeric text. The is*Enabled and isCallerIdBlocked accessors treat only "1" as true. The has*
 * accessors treat any non-empty value other than "0" as present. The boolean setters write "1" or
 * "0", so a value set locally reads back through the same accessors. extInfo nests the extension's
 * online state and its contacts.
 */
package com.zenvavan.glocomgo.pw.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DashboardResponse extends PwResponse {
    @SerializedName("answered_calls")
    private String answeredCalls;
    @SerializedName("billing")
    private String billing;
    @SerializedName("call_forwarding")
    private String callForwarding;
    @SerializedName("call_forwarding_number")
    private String callForwardingNumber;
    @SerializedName("caller_id_blocked")
    private String callerIdBlocked;
    @SerializedName("dnd")
    private String dnd;
    @SerializedName("time_on_call")
    private String timeOnCall;
    @SerializedName("total_bill")
    private String totalBill;
    @SerializedName("total_calls")
    private String totalCalls;
    @SerializedName("voicemail")
    private String voicemail;
    @SerializedName("ext_info")
    private ExtensionInfo extInfo;

    public void setCallForwardingNumber(String callForwardingNumber) {
        this.callForwardingNumber = callForwardingNumber;
    }

    /**
     * Stores "1" or "0" so that isCallerIdBlocked returns the value just set.
     */
    public void setCallerIdBlocked(boolean callerIdBlocked) {
        this.callerIdBlocked = callerIdBlocked ? "1" : "0";
    }

    /**
     * Stores the text as given, and isDndEnabled later returns true only for exactly "1".
     */
    public void setDnd(String dnd) {
        this.dnd = dnd;
    }

    public String getAnsweredCalls() {
        return answeredCalls;
    }

    public String getBilling() {
        return billing;
    }

    public String getCallForwardingNumber() {
        return callForwardingNumber;
    }

    public ExtensionInfo getExtInfo() {
        return extInfo;
    }

    public String getTimeOnCall() {
        return timeOnCall;
    }

    public String getTotalBill() {
        return totalBill;
    }

    public String getTotalCalls() {
        return totalCalls;
    }

    /**
     * Null or "" gives false, "0" gives false, and "12" gives true. "00" also gives true, because
     * only exactly "0" is excluded.
     */
    public boolean hasAnsweredCalls() {
        return !TextUtils.isEmpty(answeredCalls) && !answeredCalls.equals("0");
    }

    public boolean hasTimeOnCall() {
        return !TextUtils.isEmpty(timeOnCall) && !timeOnCall.equals("0");
    }

    @Override
    public String toString() {
        return "DashboardResponse{" +
                "answeredCalls='" + answeredCalls + '\'' +
                ", billingEnabled='" + billing + '\'' +
                ", callForwarding='" + callForwarding + '\'' +
                ", callForwardingNumber='" + callForwardingNumber + '\'' +
                ", dndEnabled='" + dnd + '\'' +
                ", timeOnCall='" + timeOnCall + '\'' +
                ", totalBill='" + totalBill + '\'' +
                ", totalCalls='" + totalCalls + '\'' +
                ", voicemailCount='" + voicemail + '\'' +
                ", extensionInfo=" + extInfo +
                '}';
    }

    public boolean hasTotalCalls() {
        return !TextUtils.isEmpty(totalCalls) && !totalCalls.equals("0");
    }

    public boolean isBillingEnabled() {
        // Only exactly "1" enables billing; "true" or "2" read as false.
        return !TextUtils.isEmpty(billing) && billing.equals("1");
    }

    public boolean isCallerIdBlocked() {
        return !TextUtils.isEmpty(callerIdBlocked) && callerIdBlocked.equals("1");
    }

    public boolean isCallForwardingEnabled() {
        return !TextUtils.isEmpty(callForwarding) && callForwarding.equals("1");
    }

    public boolean isDndEnabled() {
        return !TextUtils.isEmpty(dnd) && dnd.equals("1");
    }

    /**
     * Writes "1" or "0", matching what isCallForwardingEnabled checks.
     */
    public void setCallForwardingEnabled(boolean cfEnabled) {
        callForwarding = cfEnabled ? "1" : "0";
    }

    /**
     * Holds the extension's online state, protocol and contacts, and the contact list starts
     * empty.
     */
    public static class ExtensionInfo {
        @SerializedName("contacts")
        private ArrayList<Contact> contacts = new ArrayList<>();
        @SerializedName("online")
        private boolean online;
        @SerializedName("protocol")
        private String protocol;

        public ArrayList<Contact> getContacts() {
            return contacts;
        }

        public static class Contact {
            @SerializedName("contact")
            private String contact;
            @SerializedName("ip")
            private String ip;
            @SerializedName("iso_code")
            private String isoCode;
            @SerializedName("online")
            private boolean online;
            @SerializedName("port")
            private int port;
            @SerializedName("ua")
            private String userAgent;

            public String getIsoCode() {
                return isoCode;
            }

            /**
             * Joins ip and port with a colon. An absent ip prints as "null" and an absent port as
             * 0, giving "null:0".
             */
            public String getAddress() {
                return ip + ":" + port;
            }

            public String getUserAgent() {
                return userAgent;
            }
        }
    }
}
