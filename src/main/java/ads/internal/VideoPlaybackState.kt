/*
 * Carries video playback progress through an Android Parcel so it can be saved and restored.
 * writeToParcel and the Parcel constructor must keep the same field order: two booleans stored as
 * ints, then the position as a long.
 */
package ads.internal

import android.os.Parcel
import android.os.Parcelable

internal data class VideoPlaybackState(
    var watchedOnce: Boolean,
    var videoComplete: Boolean,
    var currentPosition: Long
) : Parcelable {
    /**
     * Reads fields in write order; any nonzero int reads back as true, matching the 1 or 0 written
     * below.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (watchedOnce) 1 else 0)
        parcel.writeInt(if (videoComplete) 1 else 0)
        parcel.writeLong(currentPosition)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VideoPlaybackState> {
        override fun createFromParcel(parcel: Parcel): VideoPlaybackState {
            return VideoPlaybackState(parcel)
        }

        override fun newArray(size: Int): Array<VideoPlaybackState?> {
            return arrayOfNulls(size)
        }
    }

}
