/*
 * Holds one rule that ties a template index to a device, a range and a type, along with the times
 * of the last device encounter and the last display. It can be passed between Android components
 * as a Parcelable. An instance is either built empty and filled through setters, or rebuilt from a
 * Parcel by CREATOR, which calls the protected constructor.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class to model Zennenix template rule by device and location
 */
public class ZennenixTemplateRule implements Parcelable {

    private String device;
    private String range;
    /**
     * Boxed so a rule can have no type at all. It is written with writeValue rather than writeInt
     * because writeValue also encodes null.
     */
    private Integer type;
    private int templateIndex;
    private String guid;
    private String merchantListKey;
    /**
     * Both longs stay 0 until a setter runs, and they pass through a parcel unchanged.
     */
    private long deviceEncounterTime;
    private long lastDisplayTime;


    public ZennenixTemplateRule() {

    }

    /**
     * The reads must follow writeToParcel field by field, including guid before templateIndex.
     * Reordering any read without changing the writer would shift every later value onto the wrong
     * field.
     */
    protected ZennenixTemplateRule(Parcel in) {
        device = in.readString();
        range = in.readString();
        // Reads the tagged value that writeValue produced, so a null type comes back as null.
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        guid = in.readString();
        templateIndex = in.readInt();
        merchantListKey = in.readString();
        deviceEncounterTime = in.readLong();
        lastDisplayTime = in.readLong();
    }

    public static final Creator<ZennenixTemplateRule> CREATOR = new Creator<ZennenixTemplateRule>() {
        @Override
        public ZennenixTemplateRule createFromParcel(Parcel in) {
            return new ZennenixTemplateRule(in);
        }

        @Override
        public ZennenixTemplateRule[] newArray(int size) {
            return new ZennenixTemplateRule[size];
        }
    };

    public String getDevice() {
        return device;
    }

    public long getDeviceEncounterTime() {
        return deviceEncounterTime;
    }

    public String getGuid() {
        return guid;
    }

    public long getLastDisplayTime() {
        return lastDisplayTime;
    }

    public String getMerchantListKey() {
        return merchantListKey;
    }

    public String getRange() {
        return range;
    }

    public int getTemplateIndex() {
        return templateIndex;
    }

    public Integer getType() {
        return type;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDeviceEncounterTime(long deviceEncounterTime) {
        this.deviceEncounterTime = deviceEncounterTime;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setLastDisplayTime(long lastDisplayTime) {
        this.lastDisplayTime = lastDisplayTime;
    }

    public void setMerchantListKey(String merchantListKey) {
        this.merchantListKey = merchantListKey;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setTemplateIndex(int templateIndex) {
        this.templateIndex = templateIndex;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Builds a debug string field by field; guid is not included.
        final StringBuffer sb = new StringBuffer("ZennenixTemplateRule{");
        sb.append("device='").append(device).append('\'');
        sb.append(", range='").append(range).append('\'');
        sb.append(", type=").append(type);
        sb.append(", templateIndex=").append(templateIndex);
        sb.append(", merchantListKey='").append(merchantListKey).append('\'');
        sb.append(", deviceEncounterTime=").append(deviceEncounterTime);
        sb.append(", lastDisplayTime=").append(lastDisplayTime);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device);
        dest.writeString(range);
        dest.writeValue(type);
        dest.writeString(guid);
        dest.writeInt(templateIndex);
        dest.writeString(merchantListKey);
        dest.writeLong(deviceEncounterTime);
        dest.writeLong(lastDisplayTime);
    }

}
