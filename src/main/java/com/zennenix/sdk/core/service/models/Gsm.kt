/*
 * Holds one snapshot of cellular signal readings (CDMA, EVDO, GSM and LTE values plus a list of
 * Cell entries) and carries it across Android Parcels. writeToParcel emits every property in
 * declaration order as a presence flag followed by the value. The Parcel constructor reads them
 * back in that same order, so the two must change together: adding, removing or reordering a
 * property on one side only shifts every later read onto the wrong value. Cell entries go through
 * Cell's own writeToParcel and CREATOR, which must stay symmetric in turn. The companion's CREATOR
 * is what Android calls to rebuild an instance.
 */
package com.zennenix.sdk.core.service.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class Gsm(
    val asuLevel: Int?,
    val cellList: List<Cell?>,
    val cdmaAsuLevel: Int?,
    val cdmaDbm: Int?,
    val cdmaEcio: Int?,
    val cdmaLevel: Int?,
    val cdmaSignalStrength: Int?,
    val dbm: Int?,
    val evdoAsuLevel: Int?,
    val evdoDbm: Int?,
    val evdoEcio: Int?,
    val evdoLevel: Int?,
    val evdoSnr: Int?,
    val gsmBitErrorRate: Int?,
    val gsmDbm: Int?,
    val gsmLevel: Int?,
    val gsmSignalStrength: Int?,
    val isGsm: Boolean?,
    val level: Int?,
    val lteAsuLevel: Int?,
    val lteDbm: Int?,
    val lteLevel: Int?,
    val lteRsrq: Int?,
    val signalStrength: Int?
) : Parcelable {
  // Each nullable value is preceded by a presence flag (non-zero = present, 0 = null).
  constructor(parcel: Parcel) : this(
      if (parcel.readInt() != 0) parcel.readInt() else null,
      ArrayList<Cell?>().apply {
        // The list is encoded as its size followed by one presence flag per element, so a size of
        // 0 yields an empty list. For example, [cellA, null] is written as 2, 1, then cellA's
        // data, then 0, and it reads back as two entries with the second one null.
        repeat(parcel.readInt()) {
          // Cell.CREATOR must consume exactly the values Cell.writeToParcel produced; any mismatch
          // misaligns every field read after the list.
          add(if (parcel.readInt() != 0) Cell.CREATOR.createFromParcel(parcel) else null)
        }
      },
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null,
      if (parcel.readInt() != 0) parcel.readInt() else null
  )

  /**
   * The flags argument is never used; each field is written as 1 plus its value when present, or
   * as a lone 0 when null.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.let {
      if (asuLevel != null) {
        it.writeInt(1)
        it.writeInt(asuLevel)
      } else {
        it.writeInt(0)
      }
      // The size goes first because the reading constructor uses it as the repeat count for the
      // element loop.
      it.writeInt(cellList.size)
      cellList.forEach { cell ->
        if (cell != null) {
          it.writeInt(1)
          // Each Cell is written with flags 0, not with the caller's flags.
          cell.writeToParcel(it, 0)
        } else {
          it.writeInt(0)
        }
      }
      if (cdmaAsuLevel != null) {
        it.writeInt(1)
        it.writeInt(cdmaAsuLevel)
      } else {
        it.writeInt(0)
      }
      if (cdmaDbm != null) {
        it.writeInt(1)
        it.writeInt(cdmaDbm)
      } else {
        it.writeInt(0)
      }
      if (cdmaEcio != null) {
        it.writeInt(1)
        it.writeInt(cdmaEcio)
      } else {
        it.writeInt(0)
      }
      if (cdmaLevel != null) {
        it.writeInt(1)
        it.writeInt(cdmaLevel)
      } else {
        it.writeInt(0)
      }
      if (cdmaSignalStrength != null) {
        it.writeInt(1)
        it.writeInt(cdmaSignalStrength)
      } else {
        it.writeInt(0)
      }
      if (dbm != null) {
        it.writeInt(1)
        it.writeInt(dbm)
      } else {
        it.writeInt(0)
      }
      if (evdoAsuLevel != null) {
        it.writeInt(1)
        it.writeInt(evdoAsuLevel)
      } else {
        it.writeInt(0)
      }
      if (evdoDbm != null) {
        it.writeInt(1)
        it.writeInt(evdoDbm)
      } else {
        it.writeInt(0)
      }
      if (evdoEcio != null) {
        it.writeInt(1)
        it.writeInt(evdoEcio)
      } else {
        it.writeInt(0)
      }
      if (evdoLevel != null) {
        it.writeInt(1)
        it.writeInt(evdoLevel)
      } else {
        it.writeInt(0)
      }
      if (evdoSnr != null) {
        it.writeInt(1)
        it.writeInt(evdoSnr)
      } else {
        it.writeInt(0)
      }
      if (gsmBitErrorRate != null) {
        it.writeInt(1)
        it.writeInt(gsmBitErrorRate)
      } else {
        it.writeInt(0)
      }
      if (gsmDbm != null) {
        it.writeInt(1)
        it.writeInt(gsmDbm)
      } else {
        it.writeInt(0)
      }
      if (gsmLevel != null) {
        it.writeInt(1)
        it.writeInt(gsmLevel)
      } else {
        it.writeInt(0)
      }
      if (gsmSignalStrength != null) {
        it.writeInt(1)
        it.writeInt(gsmSignalStrength)
      } else {
        it.writeInt(0)
      }
      if (isGsm != null) {
        it.writeInt(1)
        // The Boolean is stored as 1 or 0 after its presence flag, so false writes 1, 0 while null
        // writes only 0. The reader turns the second int back into a Boolean with != 0.
        it.writeInt(if (isGsm) 1 else 0)
      } else {
        it.writeInt(0)
      }
      if (level != null) {
        it.writeInt(1)
        it.writeInt(level)
      } else {
        it.writeInt(0)
      }
      if (lteAsuLevel != null) {
        it.writeInt(1)
        it.writeInt(lteAsuLevel)
      } else {
        it.writeInt(0)
      }
      if (lteDbm != null) {
        it.writeInt(1)
        it.writeInt(lteDbm)
      } else {
        it.writeInt(0)
      }
      if (lteLevel != null) {
        it.writeInt(1)
        it.writeInt(lteLevel)
      } else {
        it.writeInt(0)
      }
      if (lteRsrq != null) {
        it.writeInt(1)
        it.writeInt(lteRsrq)
      } else {
        it.writeInt(0)
      }
      if (signalStrength != null) {
        it.writeInt(1)
        it.writeInt(signalStrength)
      } else {
        it.writeInt(0)
      }
    }
  }

  /**
   * Returning 0 declares that the written contents contain no special objects such as file
   * descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * cellList is rendered through the List's own toString, so each entry shows its Cell text and
   * null entries appear as null.
   */
  override fun toString(): String {
    return "Gsm(asuLevel=$asuLevel, cellList=$cellList, cdmaAsuLevel=$cdmaAsuLevel, cdmaDbm=$cdmaDbm, cdmaEcio=$cdmaEcio, cdmaLevel=$cdmaLevel, cdmaSignalStrength=$cdmaSignalStrength, dbm=$dbm, evdoAsuLevel=$evdoAsuLevel, evdoDbm=$evdoDbm, evdoEcio=$evdoEcio, evdoLevel=$evdoLevel, evdoSnr=$evdoSnr, gsmBitErrorRate=$gsmBitErrorRate, gsmDbm=$gsmDbm, gsmLevel=$gsmLevel, gsmSignalStrength=$gsmSignalStrength, isGsm=$isGsm, level=$level, lteAsuLevel=$lteAsuLevel, lteDbm=$lteDbm, lteLevel=$lteLevel, lteRsrq=$lteRsrq, signalStrength=$signalStrength)"
  }

  /**
   * createFromParcel simply hands the Parcel to the secondary constructor, which reads from the
   * current read position. newArray returns an array filled with nulls of the requested size.
   */
  class Creator : Parcelable.Creator<Gsm> {
    override fun createFromParcel(parcel: Parcel): Gsm {
      return Gsm(parcel)
    }

    override fun newArray(size: Int): Array<Gsm?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Gsm> = Creator()
  }
}
