/*
 * Holds a phone number with its label, can be passed through a Parcel, and turns itself into a
 * CallbackNumber row for a list. The parcel constructor reads the two fields in the same order
 * that writeToParcel writes them.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackNumber;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.PhoneNumbers;

public class PhoneNumber implements Parcelable {

	public String phoneNumber;
	public String label;

	public PhoneNumber(String phoneNumber, String label) {
		this.phoneNumber = phoneNumber;
		this.label = label;
	}

	/**
	 * Formats the number with the profile's PBX country prefix and picks a flag icon from the
	 * formatted number and the profile's country code. It marks the row selected when the
	 * profile's phone number equals the formatted number, so the profile must hold the number in
	 * that same formatted form.
	 */
	public CallbackNumber toListItem(Context context) {

		int countryCode = App.getInstance().profile.getPbxCountryPrefix();
		String countryCodeString = App.getInstance().profile.getCountryCode();

		String numberToShow = PhoneNumbers.formatNumber(phoneNumber, countryCode);
		int image_id = AppUtils.getCountryFlagResId(context, numberToShow, countryCodeString);

		CallbackNumber listItem = new CallbackNumber(numberToShow, label, image_id);

		String phoneNumberFromProfile = App.getInstance().profile.getPhoneNumber();

		String dialCallbackNumber = listItem.getNumber();
		listItem.setSelected(App.getInstance().profile.getPhoneNumber().equals(listItem.getNumber()));

		return listItem;
	}

	@Override
	public String toString() {
		return "PhoneNumber [phoneNumber=" + phoneNumber + ", label=" + label + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in PhoneNumber(Parcel).
		dest.writeString(phoneNumber);
		dest.writeString(label);
	}

	public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
		public PhoneNumber createFromParcel(Parcel in) {
			return new PhoneNumber(in);
		}

		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};

	/**
	 * Reads the fields in the order writeToParcel wrote them.
	 */
	public PhoneNumber(Parcel in) {
		phoneNumber = in.readString();
		label = in.readString();
	}
}
