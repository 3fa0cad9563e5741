/*
 * Groups a name, an ordering number and a list of APIAppTellerConfig entries, and parcels them
 * together so the nested configs travel with their parent. The configs list is written and rebuilt
 * through ParcelableUtils, with APIAppTellerConfig named as the element class.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;

import java.util.List;

public class APIAppTellerDetails implements Parcelable {

    private String name;
    private List<APIAppTellerConfig> configs;
    private Integer order;

    public APIAppTellerDetails() {
    }

    public static final Parcelable.Creator<APIAppTellerDetails> CREATOR = new Parcelable.Creator<APIAppTellerDetails>() {
        public APIAppTellerDetails createFromParcel(Parcel in) {
            return new APIAppTellerDetails(in);
        }

        public APIAppTellerDetails[] newArray(int size) {
            return new APIAppTellerDetails[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public APIAppTellerDetails(Parcel in) {
        this();
        this.readFromParcel(in);
    }

    /**
     * Writes name, then order, then configs, which is not the field declaration order;
     * readFromParcel follows this same sequence. Swapping the order on only one side would read
     * the Integer slot as the list, or the list as the Integer. The trailing 0 passes no flags for
     * the list.
     */
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, name);
        ParcelableUtils.write(out, order);
        ParcelableUtils.write(out, configs, 0);
    }

    private void readFromParcel(Parcel in) {
        name = ParcelableUtils.readString(in);
        order = ParcelableUtils.readInteger(in);
        // The element class is passed so the list reader knows to build APIAppTellerConfig
        // objects.
        configs = ParcelableUtils.readParcelableList(in, APIAppTellerConfig.class);
    }

    public String getName() {
        return name;
    }

    public List<APIAppTellerConfig> getConfigs() {
        return configs;
    }

    public Integer getOrder() {
        return order;
    }
}
