/*
 * Holds one extension's contact data as a plain mutable record that moves through three formats.
 * Gson fills it from JSON using the SerializedName keys, ExtensionDao_Impl writes and reads it as
 * a row of the extensions table, and Parcelable flattens it to pass between Android components.
 * Identity rests on the extension string alone, through equals and hashCode. Phone numbers come in
 * two forms, raw maps from JSON and PhoneNumber objects, and getPhoneNumbers turns the first into
 * the second on demand.
 */
package com.zenvavan.glocomgo.roomdb;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.ui.main.BaseContact;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Extension implements BaseContact, Parcelable {
    @com.google.gson.annotations.SerializedName("user_id")
    private String userId;
    @com.google.gson.annotations.SerializedName("extension")
    private String extension;
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    @com.google.gson.annotations.SerializedName("email")
    private String email;
    @com.google.gson.annotations.SerializedName("protocol")
    private String protocol;
    @com.google.gson.annotations.SerializedName("description")
    private String description;
    @com.google.gson.annotations.SerializedName("voicemail")
    private String voicemail;
    @com.google.gson.annotations.SerializedName("avatar")
    private String avatar;
    @com.google.gson.annotations.SerializedName("dnd")
    private int dnd;
    @com.google.gson.annotations.SerializedName("departments")
    private List<String> departments;
    @com.google.gson.annotations.SerializedName("mobile_phones")
    private List<Map<String, String>> mobilePhones;
    /**
     * Has no SerializedName, so Gson matches it by the field name by default. The database readers
     * fill this list from the mobile_phones column, and mobilePhones stays empty.
     */
    private List<PhoneNumber> phoneNumbers;
    private ExtensionPresence presence;
    @com.google.gson.annotations.SerializedName("show_in_app")
    private int showInApp;
    private boolean archived;
    @com.google.gson.annotations.SerializedName("sms_did")
    private String smsDid;

    /**
     * Strings and lists start empty rather than null, so getDepartmentsText and getPhoneNumbers
     * can iterate without checks. dnd and showInApp start at -1 until set, and userId, presence
     * and smsDid stay null.
     */
    public Extension() {
        this.extension = "";
        this.name = "";
        this.email = "";
        this.protocol = "";
        this.description = "";
        this.voicemail = "";
        this.avatar = "";
        this.dnd = -1;
        this.departments = new ArrayList<>();
        this.mobilePhones = new ArrayList<>();
        this.phoneNumbers = new ArrayList<>();
        this.showInApp = -1;
        this.archived = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Moving or adding a field on one side
     * without the other shifts every later value. presence and smsDid are not read here, so they
     * stay null.
     */
    protected Extension(Parcel in) {
        userId = in.readString();
        // archived travels as an int, 1 for true and 0 for false.
        archived = in.readInt() == 1;
        departments = in.createStringArrayList();
        description = in.readString();
        dnd = in.readInt();
        email = in.readString();
        extension = in.readString();
        name = in.readString();
        protocol = in.readString();
        voicemail = in.readString();
        avatar = in.readString();
        mobilePhones = new ArrayList<>();
        // readList fills an existing list in place, so the list must be created first.
        in.readList(mobilePhones, Map.class.getClassLoader());
        phoneNumbers = in.createTypedArrayList(PhoneNumber.CREATOR);
        // not part of the parcel, keeps its default
        showInApp = -1;
    }

    public static final Creator<Extension> CREATOR = new Creator<Extension>() {
        @Override
        public Extension createFromParcel(Parcel in) {
            return new Extension(in);
        }

        @Override
        public Extension[] newArray(int size) {
            return new Extension[size];
        }
    };

    /**
     * Fills phoneNumbers from mobilePhones only when phoneNumbers is empty and mobilePhones has
     * entries; otherwise the stored list is returned unchanged. For a map {"mobile": "555"} the
     * loop adds new PhoneNumber("mobile", "555"). Each map must hold at least one entry, because
     * toArray()[0] is read. The returned list is the field itself, so a caller's changes show in
     * this object.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        if (phoneNumbers.isEmpty() && mobilePhones != null && !mobilePhones.isEmpty()) {
            phoneNumbers.clear();
            for (Map<String, String> phone : mobilePhones) {
                phoneNumbers.add(new PhoneNumber((String) phone.keySet().toArray()[0], phone.get(phone.keySet().toArray()[0])));
            }
        }
        return phoneNumbers;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getShowInApp() {
        return showInApp;
    }

    public String getSmsDid() {
        return smsDid;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Every instance reports type 1.
     */
    @Override
    public int getType() {
        return 1;
    }

    public String getVoicemail() {
        return voicemail;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDepartments(List<String> departments) {
        this.departments = departments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDnd(int dnd) {
        this.dnd = dnd;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setPresence(ExtensionPresence presence) {
        this.presence = presence;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setShowInApp(int showInApp) {
        this.showInApp = showInApp;
    }


    public void setSmsDid(String smsDid) {
        this.smsDid = smsDid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getDepartments() {
        return this.departments;
    }

    public void setVoicemail(String voicemail) {
        this.voicemail = voicemail;
    }

    /**
     * Puts a space after each department, so [Sales, Support] gives "Sales Support " and an empty
     * list gives the empty string.
     */
    public String getDepartmentsText() {
        String text = "";
        for (int i = 0; i < departments.size(); ++i) {
            text += departments.get(i) + " ";
        }
        return text;
    }

    /**
     * Instances are equal when their extension strings match, whatever else they hold. For
     * example, userId "a" and userId "b" with extension "101" compare equal. Two null extensions
     * also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Extension extension1 = (Extension) o;
        return Objects.equals(extension, extension1.extension);
    }

    public String getDescription() {
        return description;
    }

    public int getDnd() {
        return dnd;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Hashes the extension string only, matching equals. A null extension gives 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(extension);
    }

    public String getEmail() {
        return email;
    }

    public String getExtension() {
        return extension;
    }

    public ExtensionPresence getPresence() {
        return this.presence;
    }

    @Override
    public String toString() {
        return "Extension{" +
                "userId='" + userId + '\'' +
                ", extension='" + extension + '\'' +
                ", archived=" + archived +
                ", departments=" + departments +
                ", description='" + description + '\'' +
                ", dnd=" + dnd +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", protocol='" + protocol + '\'' +
                ", voiceMail='" + voicemail + '\'' +
                ", avatarFileName='" + avatar + '\'' +
                ", mobilePhones=" + mobilePhones +
                ", phoneNumbers=" + phoneNumbers +
                ", phoneNumbers=" + phoneNumbers +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. showInApp, smsDid and presence
     * are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(archived ? 1 : 0);
        dest.writeStringList(departments);
        dest.writeString(description);
        dest.writeInt(dnd);
        dest.writeString(email);
        dest.writeString(extension);
        dest.writeString(name);
        dest.writeString(protocol);
        dest.writeString(voicemail);
        dest.writeString(avatar);
        dest.writeList(mobilePhones);
        dest.writeTypedList(phoneNumbers);
    }
}
