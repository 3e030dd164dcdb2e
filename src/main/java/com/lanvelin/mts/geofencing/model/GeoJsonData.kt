/*
 * A GeoJSON feature made of a type string, a Geometry and Properties, which can be written to a
 * Parcel by handing off to its parts. writeToParcel writes the type, then the geometry, then the
 * properties. The Parcel constructor reads them back in that same order, so any change to one side
 * must be made on the other.
 */
package com.lanvelin.mts.geofencing.model

import android.os.Parcel
import android.os.Parcelable

data class GeoJsonData(
    @JvmField var type: String,
    @JvmField var geometry: Geometry,
    @JvmField var properties: Properties
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        Geometry.CREATOR.createFromParcel(parcel),
        Properties.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        geometry.writeToParcel(parcel, flags)
        properties.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GeoJsonData> {
        override fun createFromParcel(parcel: Parcel): GeoJsonData {
            return GeoJsonData(parcel)
        }

        override fun newArray(size: Int): Array<GeoJsonData?> {
            return arrayOfNulls(size)
        }
    }
}
