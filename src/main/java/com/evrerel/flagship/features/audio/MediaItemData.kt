/*
 * Parcelable by hand: writeToParcel and CREATOR must handle the twelve properties in the same
 * order, since a parcel carries no field names.
 */
package com.evrerel.flagship.features.audio

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/** One episode as the podcast screens show it, with its current playback state. */
data class MediaItemData(
    val mediaId: String,
    val mediaUrl: String,
    val title: String,
    val subtitle: String,
    val albumArtUrl: String,
    val date: String?,
    val duration: Long?,
    val seriesSlug: String?,
    val podcastSlug: String?,
    val subscriptionLinks: List<String>?,
    val bitmap: Bitmap?,
    var playbackState: Int
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mediaId)
        dest.writeString(mediaUrl)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(albumArtUrl)
        dest.writeString(date)
        // writeValue rather than writeLong, so a null duration, like a null link list below,
        // survives the trip; readValue returns these untyped and they are cast back.
        dest.writeValue(duration)
        dest.writeString(seriesSlug)
        dest.writeString(podcastSlug)
        dest.writeValue(subscriptionLinks)
        dest.writeParcelable(bitmap, flags)
        dest.writeInt(playbackState)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaItemData> {
            // The first five strings are asserted non-null to match the constructor; the list cast
            // is unchecked, hence the suppression.
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(p: Parcel) = MediaItemData(
                p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!,
                p.readString(), p.readValue(Long::class.java.classLoader) as Long?, p.readString(), p.readString(),
                p.readValue(List::class.java.classLoader) as List<String>?,
                p.readParcelable(Bitmap::class.java.classLoader), p.readInt()
            )

            // Returns an array of nullable slots, as the Parcelable contract requires.
            override fun newArray(size: Int) = arrayOfNulls<MediaItemData>(size)
        }
    }
}
