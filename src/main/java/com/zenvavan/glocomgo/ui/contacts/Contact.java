package com.zenvavan.glocomgo.ui.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.ui.main.BaseContact;

import java.util.Objects;

/**
 * One phone number of an address-book contact: the contact's id, name and photo, and the number
 * with its type label. Two entries are the same when their numbers are. Travels in intents.
 */
public class Contact implements BaseContact, Parcelable {

    private long id;
    private String photoUri;
    private String name;
    private String number;
    private String numberLabel;

    public Contact() {
    }

    public Contact(long id, String photoUri, String name, String number, String numberLabel) {
        this.id = id;
        this.photoUri = photoUri;
        this.name = name;
        this.number = number;
        this.numberLabel = numberLabel;
    }

    /** Kind 0 of the pickers' entries: an address-book contact. */
    @Override
    public int getType() {
        return 0;
    }

    public long getId() {
        return id;
    }

    /** The address-book contact id; the same value as getId(). */
    public long getContactId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** The name shown for the contact; the same value as getName(). */
    public String getDisplayName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** The same value as getNumber(). */
    public String getPhoneNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhoneNumber(String number) {
        this.number = number;
    }

    public String getNumberLabel() {
        return numberLabel;
    }

    public void setNumberLabel(String numberLabel) {
        this.numberLabel = numberLabel;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    /** The avatar is the contact's photo; the same value as getPhotoUri(). */
    public String getAvatar() {
        return photoUri;
    }

    /** The same value as getPhotoUri(). */
    public String getAvatarUrl() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Contact && Objects.equals(number, ((Contact) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(photoUri);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(numberLabel);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
