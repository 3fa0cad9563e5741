/*
 * Describes one placement from a mediation zone response, parsed from JSON. It carries caps,
 * priority, pricing figures and its own waterfall log, and can be passed as a Parcelable. The JSON
 * constructor fills absent keys with defaults. The Parcel constructor restores, in the same order,
 * what writeToParcel wrote. The JSON constructor never sets extra, floor, rank, bidded, verified
 * or priceFloor, so they start at Java defaults, and rank is also left out of the parcel.
 */
package com.jaltanex.mediation.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltanex.mediation.AdNetwork;

import org.json.JSONObject;

public class AdMediatorZoneResponseItem implements Parcelable {
    public String zoneId;
    public String placementId;
    public String type;
    public String placementName;
    public String network;
    public String spaceId;
    public int weight;
    public String zoneType;
    public int fcDaily;
    public int fcHourly;
    public int nffCap;
    public int nffTime;
    public int priority;
    public boolean status;
    public boolean fpEnabled;
    public boolean fpDefault;
    public boolean alwaysWaterfall;
    public boolean zoneFpEnabled;
    public boolean bidded;
    /**
     * Each item owns its own log instance from construction, and it is parceled along with the
     * item.
     */
    public AdMediatorWaterfallLog waterfallLog = new AdMediatorWaterfallLog();
    public double bidScore;
    public boolean verified;
    public double priceFloor;
    public int fpValue;
    public int zoneFpResetThreshold;
    public int actPer;
    public int actPerOrg;
    public int ecpm;
    public int baseEcpm;
    public int lifetime;
    public int impInt;

    public int floor;

    public String extra;
    public int rank;

    /**
     * optString returns an empty string for absent keys, so zoneId, placementId, placementName,
     * type, spaceId and zoneType are never null here. A null jsonObject throws
     * NullPointerException.
     */
    public AdMediatorZoneResponseItem(final JSONObject jsonObject) {
        zoneId = jsonObject.optString("zoneId");
        placementId = jsonObject.optString("id");
        placementName = jsonObject.optString("name");
        type = jsonObject.optString("type");
        // The raw network name is normalized through AdNetwork.nameToKey before it is stored.
        network = AdNetwork.nameToKey(jsonObject.optString("network"));
        weight = jsonObject.optInt("weight", 0);
        // When their keys are absent, both frequency caps default to -1, lifetime to 30 and status
        // to true, while the remaining ints default to 0.
        fcDaily = jsonObject.optInt("fcDaily", -1);
        fcHourly = jsonObject.optInt("fcHourly", -1);
        impInt = jsonObject.optInt("impInt", 0);
        priority = jsonObject.optInt("priority", 0);
        lifetime = jsonObject.optInt("lifetime", 30);
        spaceId = jsonObject.optString("spaceId");
        zoneType = jsonObject.optString("zoneType");
        nffCap = jsonObject.optInt("nffCap", 0);
        nffTime = jsonObject.optInt("nffTime", 0);
        status = jsonObject.optBoolean("status", true);
        // Both start equal to weight; for example, weight 150 gives ecpm 150 and baseEcpm 150.
        baseEcpm = ecpm = weight;
        fpEnabled = jsonObject.optBoolean("fpEnabled", false);
        fpDefault = jsonObject.optBoolean("fpDefault", false);
        fpValue = jsonObject.optInt("fpValue", 0);
        // The default here depends on fpValue, so fpValue must be read first. With no
        // alwaysWaterfall key, fpValue 0 gives true and fpValue 5 gives false.
        alwaysWaterfall = jsonObject.optBoolean("alwaysWaterfall", fpValue == 0);
        zoneFpResetThreshold = jsonObject.optInt("zoneFpResetThreshold", 0);
        zoneFpEnabled = jsonObject.optBoolean("zoneFpEnabled", false);
        actPer = jsonObject.optInt("actPer", 0);
        actPerOrg = jsonObject.optInt("actPerOrg", 0);
        // optInt truncates a fractional JSON value before it is widened to double; for example,
        // 87.5 becomes 87.0. The default is 100.0.
        bidScore = jsonObject.optInt("bidScore", 100);
    }

    /**
     * Includes only the network, placement, type, zone and ecpm; it is meant for logging, not for
     * parsing.
     */
    @Override
    public String toString() {
        return " Network: " + this.network +
                " PlacementId: " + this.placementId +
                " PlacementName: " + this.placementName +
                " Type: " + this.type +
                " ZoneId: " + this.zoneId +
                " Ecpm: " + this.ecpm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor field for field. rank is not written, so a
     * parceled copy comes back with rank 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.weight);
        dest.writeInt(this.fcDaily);
        dest.writeInt(this.fcHourly);
        dest.writeInt(this.impInt);
        dest.writeInt(this.priority);
        dest.writeInt(this.lifetime);
        dest.writeInt(this.nffCap);
        dest.writeString(this.network);
        dest.writeString(this.type);
        dest.writeString(this.placementId);
        dest.writeString(this.placementName);
        dest.writeString(this.spaceId);
        dest.writeString(this.zoneId);
        dest.writeInt(this.nffTime);
        dest.writeString(this.zoneType);
        dest.writeByte(this.status ? (byte) 1 : (byte) 0);
        dest.writeString(this.extra);
        dest.writeInt(this.floor);
        dest.writeInt(this.ecpm);
        dest.writeInt(this.baseEcpm);
        dest.writeByte(this.fpEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.fpDefault ? (byte) 1 : (byte) 0);
        dest.writeByte(this.alwaysWaterfall ? (byte) 1 : (byte) 0);
        dest.writeInt(this.fpValue);
        dest.writeInt(this.zoneFpResetThreshold);
        dest.writeByte((byte) (this.zoneFpEnabled ? 1 : 0));
        dest.writeInt(this.actPer);
        dest.writeInt(this.actPerOrg);
        dest.writeByte((byte) (this.bidded ? 1 : 0));
        // writeParcelable also records the class name so readParcelable can find its CREATOR. A
        // null log is written as null and read back as null.
        dest.writeParcelable(this.waterfallLog, flags);
        dest.writeDouble(this.bidScore);
        dest.writeByte(this.verified ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.priceFloor);
    }

    /**
     * Restores fields in exactly the writeToParcel order; shifting any read misaligns every field
     * after it.
     */
    protected AdMediatorZoneResponseItem(Parcel in) {
        this.weight = in.readInt();
        this.fcDaily = in.readInt();
        this.fcHourly = in.readInt();
        this.impInt = in.readInt();
        this.priority = in.readInt();
        this.lifetime = in.readInt();
        this.nffCap = in.readInt();
        this.network = in.readString();
        this.type = in.readString();
        this.placementId = in.readString();
        this.placementName = in.readString();
        this.spaceId = in.readString();
        this.zoneId = in.readString();
        this.nffTime = in.readInt();
        this.zoneType = in.readString();
        this.status = in.readByte() != 0;
        this.extra = in.readString();
        this.floor = in.readInt();
        this.ecpm = in.readInt();
        this.baseEcpm = in.readInt();
        this.fpEnabled = in.readByte() != 0;
        this.fpDefault = in.readByte() != 0;
        this.alwaysWaterfall = in.readByte() != 0;
        this.fpValue = in.readInt();
        this.zoneFpResetThreshold = in.readInt();
        this.zoneFpEnabled = in.readByte() != 0;
        this.actPer = in.readInt();
        this.actPerOrg = in.readInt();
        this.bidded = in.readByte() != 0;
        // Passing the log class's loader lets readParcelable resolve the nested class's CREATOR.
        this.waterfallLog = in.readParcelable(AdMediatorWaterfallLog.class.getClassLoader());
        this.bidScore = in.readDouble();
        this.verified = in.readByte() != 0;
        this.priceFloor = in.readDouble();
    }

    /**
     * Android finds this public static field by name when unparceling items.
     */
    public static final Creator<AdMediatorZoneResponseItem> CREATOR = new Creator<AdMediatorZoneResponseItem>() {
        @Override
        public AdMediatorZoneResponseItem createFromParcel(Parcel source) {
            return new AdMediatorZoneResponseItem(source);
        }

        @Override
        public AdMediatorZoneResponseItem[] newArray(int size) {
            return new AdMediatorZoneResponseItem[size];
        }
    };
}
