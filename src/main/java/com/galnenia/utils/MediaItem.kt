/*
 * Parcels its six fields in declared order, with the Uri as its string form; CREATOR reads them
 * back in the same order.
 */
package com.galnenia.utils

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * 眼镜上的一个媒体文件。uri points at the glasses' Wi-Fi service; type is "image" or "video".
 */
data class MediaItem(
    val id: Int,
    val uri: Uri,
    val title: String,
    val type: String,
    val date: Long,
    val size: Long,
) : Parcelable {

    /**
     * The write order must match createFromParcel exactly, since a Parcel carries no field names.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(uri.toString())
        dest.writeString(title)
        dest.writeString(type)
        dest.writeLong(date)
        dest.writeLong(size)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MediaItem> {
        /**
         * A null title or type string comes back as an empty string.
         */
        override fun createFromParcel(source: Parcel) = MediaItem(
            source.readInt(),
            Uri.parse(source.readString()),
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readLong(),
            source.readLong(),
        )

        override fun newArray(size: Int): Array<MediaItem?> = arrayOfNulls(size)
    }
}
