/*
 * Turns an API description of named entries into a Parcelable object holding a name, an order
 * value and a list of AppTellerRemoteConfig. The API constructor copies each config but drops any
 * whose mode, extra, iapOnly or status code a determineType call does not map to an enum,
 * returning null. Parcelling writes name, order and the list through ParcelableUtils, and
 * readFromParcel reads them back in the same order.
 */
package com.pelsalia.kaavefali.tellers;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.api.APIAppTellerConfig;
import com.pelsalia.kaavefali.api.APIAppTellerDetails;
import com.pelsalia.kaavefali.utils.ParcelableUtils;

import java.util.LinkedList;
import java.util.List;

public class AppTellerRemoteDetails implements Parcelable {
    private String name;
    private Integer order;

    /**
     * Built as a LinkedList by the API constructor. After unparcelling it holds whatever list
     * readParcelableList returns.
     */
    private List<AppTellerRemoteConfig> configs;

    public AppTellerRemoteDetails() {
    }

    public AppTellerRemoteDetails(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Needs a non-null details whose getConfigs() is non-null, since the for-each loop would throw
     * a NullPointerException on a null list.
     */
    public AppTellerRemoteDetails( APIAppTellerDetails details ) {
        this.name = details.getName();
        this.order = details.getOrder();
        this.configs = new LinkedList<>();

        // Configs with any unrecognized enum value are skipped
        for ( APIAppTellerConfig config : details.getConfigs() ) {
            // The checks run in the order mode, extra, iapOnly, status, and the first null
            // abandons the entry. For example, three API configs where the second has an unknown
            // status yield a two-element list holding the first and third, in their original
            // order.
            KaaveFaliApplication.ReadingMode mode = KaaveFaliApplication.ReadingMode.determineType( config.getMode());
            if ( mode == null ) {
                continue;
            }

            KaaveFaliApplication.ReadingExtra extra = KaaveFaliApplication.ReadingExtra.determineType(config.getExtra());
            if ( extra == null ) {
                continue;
            }

            KaaveFaliApplication.IapOnlyType iapOnly = KaaveFaliApplication.IapOnlyType.determineType(config.getIapOnly());
            if ( iapOnly == null ) {
                continue;
            }

            KaaveFaliApplication.TellerStatus status = KaaveFaliApplication.TellerStatus.determineType( config.getStatus() );
            if ( status == null ) {
                continue;
            }

            AppTellerRemoteConfig teller = new AppTellerRemoteConfig();
            teller.setMode( mode );
            teller.setExtra( extra );

            // Unlike the enum codes, these plain values are copied without any check and may be
            // null.
            teller.setCost( config.getCost() );
            teller.setDiscount( config.getDiscount() );

            teller.setIapOnly( iapOnly );
            teller.setIapCode( config.getIapCode() );

            teller.setCoinId( config.getCoinId() );
            teller.setCoinDiscount( config.getCoinDiscount() );

            teller.setDuration( config.getDuration());
            teller.setStartHour( config.getStartHour());
            teller.setEndHour( config.getEndHour());

            teller.setCardId( config.getCardId() );
            teller.setStatus( status );

            this.configs.add( teller );
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int flags ) {
        // Written as name, order, then the list, matching readFromParcel. The 0 passed with the
        // list is forwarded as parcel flags for its elements.
        ParcelableUtils.write( parcel, name );
        ParcelableUtils.write( parcel, order );

        ParcelableUtils.write( parcel, configs, 0 );
    }

    private void readFromParcel( Parcel parcel ) {
        name = ParcelableUtils.readString( parcel );
        order = ParcelableUtils.readInteger( parcel );

        configs =  ParcelableUtils.readParcelableList( parcel, AppTellerRemoteConfig.class );
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it also change this object.
     */
    public List<AppTellerRemoteConfig> getConfigs() {
        return configs;
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * Android's unparcelling code locates this CREATOR. It rebuilds instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AppTellerRemoteDetails> CREATOR = new Parcelable.Creator<AppTellerRemoteDetails>() {
        public AppTellerRemoteDetails createFromParcel( Parcel in ) {
            return new AppTellerRemoteDetails( in );
        }

        public AppTellerRemoteDetails[] newArray( int size ) {
            return new AppTellerRemoteDetails[size];
        }
    };
}
