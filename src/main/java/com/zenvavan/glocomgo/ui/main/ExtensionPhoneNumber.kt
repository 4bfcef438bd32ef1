/*
 * Holds one phone number tied to an extension, with a name and description, and exposes it as a
 * BaseContact of type 3. Two instances are equal when all four fields match, and the instance can
 * be passed between Android components as a Parcelable.
 */
package com.zenvavan.glocomgo.ui.main

import android.os.Parcel
import android.os.Parcelable
import com.zenvavan.glocomgo.App

class ExtensionPhoneNumber(val extension: String?, private val name: String?, private val description: String?, val phoneNumber: String?) : BaseContact, Parcelable {

    /**
     * Reads the four strings in the same order that writeToParcel writes them, so reordering
     * either side would swap fields on restore.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    override fun getName(): String? = name

    /** The avatar of the extension this number belongs to. */
    fun getAvatarUrl(): String? = App.getInstance().pwClient.getAvatarUrl(extension)

    /** Type of the Phone Contact = 3.*/
    override fun getType(): Int = 3

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The classes must match exactly, so an instance of any subclass is never equal to this
        // one.
        if (other?.javaClass != ExtensionPhoneNumber::class.java) return false

        other as ExtensionPhoneNumber

        if (extension != other.extension) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (phoneNumber != other.phoneNumber) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field adds 0, which keeps hashCode in line with equals over the same four fields.
        var result = extension?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (phoneNumber?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(extension)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(phoneNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ExtensionPhoneNumber> {
        override fun createFromParcel(parcel: Parcel): ExtensionPhoneNumber {
            return ExtensionPhoneNumber(parcel)
        }

        override fun newArray(size: Int): Array<ExtensionPhoneNumber?> {
            return arrayOfNulls(size)
        }
    }
}
