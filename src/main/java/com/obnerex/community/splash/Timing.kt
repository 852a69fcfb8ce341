package com.obnerex.community.splash

import android.os.Parcel
import android.os.Parcelable

/**
 * The splash's waits, in milliseconds: each is the time from the previous stage to the next one,
 * ending with the time out.
 */
data class Timing(
    val loadingPhase1Ms: Long,
    val loadingPhase2Ms: Long,
    val loadingPhase3Ms: Long,
    val loadingPhase4Ms: Long,
    val lastTryLoadingMs: Long,
    val timeoutMs: Long
) : Parcelable {

    /**
     * The time from the start of loading to the time out.
     */
    val cumulativeTimeoutMs: Long
        get() = loadingPhase1Ms + loadingPhase2Ms + loadingPhase3Ms + loadingPhase4Ms + lastTryLoadingMs + timeoutMs

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLongArray(longArrayOf(loadingPhase1Ms, loadingPhase2Ms, loadingPhase3Ms, loadingPhase4Ms, lastTryLoadingMs, timeoutMs))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Timing> = object : Parcelable.Creator<Timing> {
            override fun createFromParcel(source: Parcel): Timing {
                val values = source.createLongArray()!!
                return Timing(values[0], values[1], values[2], values[3], values[4], values[5])
            }

            override fun newArray(size: Int): Array<Timing?> = arrayOfNulls(size)
        }
    }
}
