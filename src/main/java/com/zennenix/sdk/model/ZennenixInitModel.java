/*
 * Holds settings and location data taken from JSON through Gson field mapping, and carries them
 * between Android components as a Parcelable. Interval and scan-period values are kept as decimal
 * strings, not numbers. The no-arg constructor sets default intervals and an empty location list,
 * and JSON mapping can then overwrite them. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. Callers can use isGeoDataAvailable before reading the location
 * list, which covers both the null case and the empty case.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ZennenixInitModel implements Parcelable
{
    /**
     * SerializedName keys must match the JSON exactly, including case: this key is capitalised,
     * while exitInterval, scanPeriod and betweenScanPeriod start in lower case.
     */
    @SerializedName("GeneralInterval")
    private String generalInterval;
    @SerializedName("SearchInterval")
    private String searchInterval;
    @SerializedName("exitInterval")
    private String exitInterval;
    @SerializedName("scanPeriod")
    private String scanPeriod;
    @SerializedName("betweenScanPeriod")
    private String betweenScanPeriod;
    /**
     * Fields without SerializedName, such as this one, map from JSON keys equal to their Java
     * names, e.g. "locationSet" and "UUIDList".
     */
    private ArrayList<ZennenixGeoModel> locationSet;
    private String result;
    private String accessToken;
    @SerializedName("versionMessage")
    private String versionMessage;
    @SerializedName("supportOffline")
    private boolean supportOffline;
    /**
     * Stays null unless set, present in the JSON, or read back from a parcel.
     */
    private ArrayList<String> UUIDList;
    private int enableBundleList;


    /**
     * Reads in the same sequence writeToParcel writes, which is not the field declaration order.
     * Adding, removing or moving a field needs the matching change in both methods, or every later
     * value is read from the wrong position.
     */
    protected ZennenixInitModel(Parcel in)
    {
        result = in.readString();
        accessToken = in.readString();
        generalInterval = in.readString();
        searchInterval = in.readString();
        exitInterval = in.readString();
        scanPeriod = in.readString();
        betweenScanPeriod = in.readString();
        versionMessage = in.readString();
        // Decodes the byte from writeToParcel, where 1 means true and 0 means false. Any nonzero
        // byte also reads as true.
        supportOffline = in.readByte() != 0;
        // A list written as null comes back as null, not as an empty list. locationSet below
        // behaves the same way.
        UUIDList = in.createStringArrayList();
        locationSet = in.createTypedArrayList(ZennenixGeoModel.CREATOR);
        enableBundleList = in.readInt();
    }

    /**
     * Defaults are the strings "5000", "60000" and "30000" for the general, search and exit
     * intervals. Gson builds objects through this constructor, so a key missing from the JSON
     * keeps its default.
     */
    public ZennenixInitModel()
    {
        this.generalInterval = Long.toString(5000L);
        this.searchInterval = Long.toString(60000L);
        this.exitInterval = Long.toString(30000L);
        // by default
        this.scanPeriod = Long.toString(1100L);
        // by default
        this.betweenScanPeriod = Long.toString(1000L);
        // Starts empty, so isGeoDataAvailable returns false and getLocationSet returns a list
        // rather than null until the field is replaced.
        this.locationSet = new ArrayList<>();
    }

    /**
     * False for both a null list (possible after parcelling a null list) and an empty one. A list
     * with at least one geo model gives true.
     */
    public boolean isGeoDataAvailable()
    {
        return locationSet != null && locationSet.size() > 0;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getBetweenScanPeriod()
    {
        return betweenScanPeriod;
    }

    public String getExitInterval()
    {
        return exitInterval;
    }

    public String getGeneralInterval()
    {
        return generalInterval;
    }

    public ArrayList<ZennenixGeoModel> getLocationSet()
    {
        return locationSet;
    }

    public String getResult()
    {
        return result;
    }

    public String getScanPeriod()
    {
        return scanPeriod;
    }

    public String getSearchInterval()
    {
        return searchInterval;
    }

    public boolean getSupportOffline()
    {
        return this.supportOffline;
    }

    public ArrayList<String> getUUIDList()
    {
        return this.UUIDList;
    }

    public String getVersionMessage()
    {
        return this.versionMessage;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public void setBetweenScanPeriod(String betweenScanPeriod)
    {
        this.betweenScanPeriod = betweenScanPeriod;
    }

    public void setExitInterval(String exitInterval)
    {
        this.exitInterval = exitInterval;
    }

    public void setGeneralInterval(String generalInterval)
    {
        this.generalInterval = generalInterval;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setScanPeriod(String scanPeriod)
    {
        this.scanPeriod = scanPeriod;
    }

    public void setSearchInterval(String searchInterval)
    {
        this.searchInterval = searchInterval;
    }

    public void setSupportOffline(boolean supportOffline)
    {
        this.supportOffline = supportOffline;
    }

    public void setUUIDList(ArrayList<String> UUIDList)
    {
        this.UUIDList = UUIDList;
    }

    public void setVersionMessage(String versionMessage)
    {
        this.versionMessage = versionMessage;
    }

    @Override
    public int describeContents()
    {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public String toString()
    {
        // locationSet is not included in the string.
        return "ZennenixInitModel{" +
                "result='" + result + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", generalInterval='" + generalInterval + '\'' +
                ", searchInterval='" + searchInterval + '\'' +
                ", exitInterval='" + exitInterval + '\'' +
                ", scanPeriod='" + scanPeriod + '\'' +
                ", betweenScanPeriod='" + betweenScanPeriod + '\'' +
                ", versionMessage='" + versionMessage + '\'' +
                ", supportOffline='" + String.valueOf(supportOffline) + '\'' +
                ", versionMessage='" + versionMessage + '\'' +
                ", enableBundleList='" + enableBundleList + '\'' +
                ", UUIDList=" + UUIDList +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Order is eight strings, the flag byte, the string list, the typed geo list, then the
        // int. The flags argument i is not used.
        parcel.writeString(result);
        parcel.writeString(accessToken);
        parcel.writeString(generalInterval);
        parcel.writeString(searchInterval);
        parcel.writeString(exitInterval);
        parcel.writeString(scanPeriod);
        parcel.writeString(betweenScanPeriod);
        parcel.writeString(versionMessage);
        parcel.writeByte((byte) (supportOffline ? 1 : 0));
        parcel.writeStringList(UUIDList);
        // Each ZennenixGeoModel writes itself, and the constructor rebuilds them with
        // ZennenixGeoModel.CREATOR.
        parcel.writeTypedList(locationSet);
        parcel.writeInt(enableBundleList);
    }


    /**
     * Android finds this static field by the name CREATOR when it rebuilds instances from a
     * Parcel.
     */
    public static final Creator<ZennenixInitModel> CREATOR = new Creator<ZennenixInitModel>()
    {
        @Override
        public ZennenixInitModel createFromParcel(Parcel in)
        {
            return new ZennenixInitModel(in);
        }

        @Override
        public ZennenixInitModel[] newArray(int size)
        {
            return new ZennenixInitModel[size];
        }
    };

    public int getEnableBundleList()
    {
        return enableBundleList;
    }

    public void setEnableBundleList(int enableBundleList)
    {
        this.enableBundleList = enableBundleList;
    }
}
