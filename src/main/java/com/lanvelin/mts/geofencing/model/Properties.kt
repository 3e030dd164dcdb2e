/*
 * The properties of a GeoJSON feature; here they hold only a radius, written to a Parcel as one
 * double.
 */
package com.lanvelin.mts.geofencing.model

import android.os.Parcel
import android.os.Parcelable

data class Properties(
    @JvmField var radius: Double
) : Parcelable {
    /**
     * This reads exactly the one double that writeToParcel wrote, so GeoJsonData can read its
     * parts one after another from the same Parcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readDouble()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(radius)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Properties> {
        override fun createFromParcel(parcel: Parcel): Properties {
            return Properties(parcel)
        }

        override fun newArray(size: Int): Array<Properties?> {
            return arrayOfNulls(size)
        }
    }
}
