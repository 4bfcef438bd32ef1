/*
 * Wraps a typed phone number as a selectable BaseContact of type 2, keeping both the raw input and
 * a display form. The constructor derives the display form from app preferences and the user's
 * profile. Equality and hashing use only that display form, so two inputs that format to the same
 * string count as one selection. Instances pass between components as a Parcelable, writing and
 * reading both strings in the same order.
 */
package com.zenvavan.glocomgo.ui.main;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.PhoneNumbers;

import java.util.Objects;

/**
 * Contact model for selected number.
 */

public class PhoneNumber implements BaseContact, Parcelable {

    String formattedNumber;
    String number;

    /**
     * The display form is formatted only when auto formatting is on, the input is longer than the
     * user's own extension, does not start with "*", and is valid for the profile country; even
     * then, a PBX country prefix of zero leaves it as typed. Any other input is normalized. The
     * parameter, not the field, is reassigned, so the number field keeps the raw text.
     */
    public PhoneNumber(String number) {
        this.number = number;
        if (App.getInstance().preferences.getBoolean("AUTO_NUMBER_FORMATTING", false)
                && (number.length() > App.getInstance().profile.getExtension().length() && !number.startsWith("*"))
                && PhoneNumbers.isValidNumber(number, App.getInstance().profile.getCountryCode())) {
            if (App.getInstance().profile.getPbxCountryPrefix() != 0) {
                number = PhoneNumbers.formatNumber(number, App.getInstance().profile.getCountryCode(), App.getInstance().profile.getPbxCountryPrefix());
            }
        } else {
            number = PhoneNumbers.normalizeNumber(number);
        }
        formattedNumber = number;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }


    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhoneNumber number = (PhoneNumber) o;
        return Objects.equals(formattedNumber, number.formattedNumber);
    }

    @Override
    public String getName() {
        // Falls back to "#" when a parcel supplied a null raw number.
        return number != null ? number : "#";
    }

    @Override
    public int hashCode() {

        return Objects.hash(formattedNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(formattedNumber);
        parcel.writeString(number);
    }

    /**
     * Restores both fields directly without formatting again, so unparcelling never reads App
     * preferences or the profile.
     */
    protected PhoneNumber(Parcel in) {
        formattedNumber = in.readString();
        number = in.readString();
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
