/*
 * Records one placement's path through the waterfall: the network name, error code, duration,
 * outcome flags, counters, timestamps and selection details. The class is Parcelable so it can
 * travel nested inside a zone item's parcel. A parcel stores no field names and is read purely by
 * position, so writeToParcel and the Parcel constructor must stay in lockstep.
 */
package com.jaltanex.mediation.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AdMediatorWaterfallLog implements Parcelable {

    /**
     * Package-private, so code outside this package obtains instances only through the parcel
     * CREATOR or via classes in this package.
     */
    AdMediatorWaterfallLog() {
    }

    public String networkName;
    public int errorCode;
    public long durationMs;

    public boolean isLoaded;
    public boolean isShown;
    public boolean isClicked;
    public boolean isCompleted;
    public boolean isFilled;
    public boolean isSkipped;
    public boolean isRewarded;
    public boolean isExpired;
    public boolean isTimeout;
    public boolean isCached;
    public boolean isWinner;
    public boolean isPreloaded;

    public int attempts;
    public int retryCount;
    public long cachedAt;

    public boolean requested;
    public long requestedAt;
    public long filledAt;
    public boolean finished;
    public boolean alwaysWaterfall;
    public int position;
    public int total;
    public boolean selected;
    public String selectReason;
    public boolean aboveLastEcpm;
    public int aboveLastEcpmTarget;
    public boolean randomPick;
    public boolean swapped;

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean is written as one byte (1 or 0). The order follows no grouping of the
     * declarations, so check every write against its matching read when editing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.isLoaded ? 1 : 0));
        dest.writeByte((byte) (this.isShown ? 1 : 0));
        // writeString accepts null and readString returns null for it, so networkName and
        // selectReason may stay unset.
        dest.writeString(this.networkName);
        dest.writeByte((byte) (this.isClicked ? 1 : 0));
        dest.writeInt(this.errorCode);
        dest.writeInt(this.attempts);
        dest.writeByte((byte) (this.isCompleted ? 1 : 0));
        dest.writeLong(this.durationMs);
        dest.writeByte(this.isCached ? (byte) 1 : (byte) 0);
        dest.writeLong(this.cachedAt);
        dest.writeByte(isFilled ? (byte) 1 : (byte) 0);
        dest.writeByte((byte) (this.isSkipped ? 1 : 0));
        dest.writeInt(this.retryCount);
        dest.writeByte(isRewarded ? (byte) 1 : (byte) 0);
        dest.writeByte(isExpired ? (byte) 1 : (byte) 0);
        dest.writeByte(isTimeout ? (byte) 1 : (byte) 0);
        dest.writeByte(isPreloaded ? (byte) 1 : (byte) 0);
        dest.writeByte(isWinner ? (byte) 1 : (byte) 0);
        dest.writeByte(requested ? (byte) 1 : (byte) 0);
        dest.writeLong(requestedAt);
        dest.writeLong(filledAt);
        dest.writeByte(finished ? (byte) 1 : (byte) 0);
        dest.writeByte(alwaysWaterfall ? (byte) 1 : (byte) 0);
        dest.writeInt(position);
        dest.writeInt(total);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeString(selectReason);
        dest.writeByte(aboveLastEcpm ? (byte) 1 : (byte) 0);
        dest.writeInt(aboveLastEcpmTarget);
        dest.writeByte(randomPick ? (byte) 1 : (byte) 0);
        dest.writeByte(swapped ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in exactly the writeToParcel order, and any nonzero byte becomes true. A field added
     * to one method but not the other, or at a different position, makes every later field read
     * the wrong bytes.
     */
    protected AdMediatorWaterfallLog(Parcel in) {
        this.isLoaded = in.readByte() != 0;
        this.isShown = in.readByte() != 0;
        this.networkName = in.readString();
        this.isClicked = in.readByte() != 0;
        this.errorCode = in.readInt();
        this.attempts = in.readInt();
        this.isCompleted = in.readByte() != 0;
        this.durationMs = in.readLong();
        this.isCached = in.readByte() != 0;
        this.cachedAt = in.readLong();
        this.isFilled = in.readByte() != 0;
        this.isSkipped = in.readByte() != 0;
        this.retryCount = in.readInt();
        this.isRewarded = in.readByte() != 0;
        this.isExpired = in.readByte() != 0;
        this.isTimeout = in.readByte() != 0;
        this.isPreloaded = in.readByte() != 0;
        this.isWinner = in.readByte() != 0;
        this.requested = in.readByte() != 0;
        this.requestedAt = in.readLong();
        this.filledAt = in.readLong();
        this.finished = in.readByte() != 0;
        this.alwaysWaterfall = in.readByte() != 0;
        this.position = in.readInt();
        this.total = in.readInt();
        this.selected = in.readByte() != 0;
        this.selectReason = in.readString();
        this.aboveLastEcpm = in.readByte() != 0;
        this.aboveLastEcpmTarget = in.readInt();
        this.randomPick = in.readByte() != 0;
        this.swapped = in.readByte() != 0;
    }

    /**
     * Android locates this public static CREATOR by name to rebuild instances; newArray only
     * allocates an array of null slots.
     */
    public static final Creator<AdMediatorWaterfallLog> CREATOR = new Creator<AdMediatorWaterfallLog>() {
        @Override
        public AdMediatorWaterfallLog createFromParcel(Parcel source) {
            return new AdMediatorWaterfallLog(source);
        }

        @Override
        public AdMediatorWaterfallLog[] newArray(int size) {
            return new AdMediatorWaterfallLog[size];
        }
    };
}
