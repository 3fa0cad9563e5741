package com.zennenix.sdk.core.service.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * One cell the phone sees (TelephonyManager.getAllCellInfo): its radio type ("gsm", "wcdma",
 * "lte", "cdma"), ids and signal in dBm. Parcelled like Gsm: a presence int before each value.
 */
@SuppressLint("ParcelCreator")
data class Cell(
    val type: String?,
    val cellId: Int?,
    val areaCode: Int?,
    val mcc: Int?,
    val mnc: Int?,
    val dbm: Int?,
    val registered: Boolean?
) : Parcelable {
  constructor(parcel: Parcel) : this(
      if (parcel.readInt() != 0) parcel.readString() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() != 0 else null
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    if (type != null) {
      parcel.writeInt(1)
      parcel.writeString(type)
    } else {
      parcel.writeInt(0)
    }
    for (value in listOf(cellId, areaCode, mcc, mnc, dbm)) {
      if (value != null) {
        parcel.writeInt(1)
        parcel.writeInt(value)
      } else {
        parcel.writeInt(0)
      }
    }
    if (registered != null) {
      parcel.writeInt(1)
      parcel.writeInt(if (registered) 1 else 0)
    } else {
      parcel.writeInt(0)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  class Creator : Parcelable.Creator<Cell> {
    override fun createFromParcel(parcel: Parcel): Cell {
      return Cell(parcel)
    }

    override fun newArray(size: Int): Array<Cell?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Cell> = Creator()
  }
}
