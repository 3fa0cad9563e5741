package com.zennenix.sdk

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * Data configuration model
 *
 * @property adsEnabled ads setting handed to the SDK, default is true
 */
@SuppressLint("ParcelCreator")
data class ZennenixConfig (
    var adsEnabled: Boolean? = true
    ) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes a presence flag before the value, and writes the value only when it is non-null.
        // So true gives 1,1, false gives 1,0 and null gives a single 0.
        parcel.writeInt(adsEnabled?.let { 1 } ?: 0)
        adsEnabled?.let { parcel.writeInt(if (it)  1  else 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ZennenixConfig> {
        override fun createFromParcel(parcel: Parcel): ZennenixConfig {
            // A leading flag tells whether a value follows; without it the value is null
            return ZennenixConfig(if (parcel.readInt() != 0) parcel.readInt() != 0 else null)
        }

        override fun newArray(size: Int): Array<ZennenixConfig?> {
            return arrayOfNulls(size)
        }
    }
}
