/*
 * The geometry part of a GeoJSON feature: a type string and a flat list of coordinate doubles that
 * can be written to and read from a Parcel.
 */
package com.lanvelin.mts.geofencing.model

import android.os.Parcel
import android.os.Parcelable

data class Geometry(
    @JvmField var type: String,
    @JvmField var coordinates: ArrayList<Double>
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        arrayListOf<Double>().apply {
            // The count comes first, so the reader knows how many doubles follow; a count of 0
            // gives an empty list.
            val size = parcel.readInt()
            for (i in 0 until size) {
                val value = parcel.readDouble()
                add(value)
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        // The order must match the Parcel constructor: type, then count, then each value. For
        // example, [1.5, 2.5] is written as 2, 1.5, 2.5.
        parcel.writeInt(coordinates.size)
        for (coordinate in coordinates) {
            parcel.writeDouble(coordinate)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Geometry> {
        override fun createFromParcel(parcel: Parcel): Geometry {
            return Geometry(parcel)
        }

        override fun newArray(size: Int): Array<Geometry?> {
            return arrayOfNulls(size)
        }
    }

}
