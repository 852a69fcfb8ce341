/*
 * Parcels a deep link's origin by writing the entry's name and reading it back with valueOf, so a
 * missing or unknown name throws when the parcel is read.
 */
package com.obnerex.community.deeplink

import android.os.Parcel
import android.os.Parcelable

/**
 * Where a deep link came from, carried in an intent's "deepLinkSource" extra.
 */
enum class Source : Parcelable {
    Notification;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Source> = object : Parcelable.Creator<Source> {
            override fun createFromParcel(source: Parcel): Source = valueOf(source.readString()!!)
            override fun newArray(size: Int): Array<Source?> = arrayOfNulls(size)
        }
    }
}
