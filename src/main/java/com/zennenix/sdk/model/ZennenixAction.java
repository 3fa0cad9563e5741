/*
 * Parcelable model of an action: its type, value, value type, a JSON properties string, a frame
 * and a font size. getFrame parses the properties once into a string map, builds the frame from
 * its "frame" entry and the font size from "font-size", then caches the frame so later calls skip
 * parsing. getParams and getUrlParams build the same three-key JSON body with different
 * actionValue sources. The parcel constructor and writeToParcel must keep the same field order.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ZennenixAction implements Parcelable {

    private String type;
    private String value;
    private String valueType;
    private String properties;
    /**
     * Null until getFrame builds it or a parcel supplies it; once set, getFrame returns it without
     * re-reading properties.
     */
    private ZennenixRect mFrame;

    /**
     * Set only by getFrame's first parse, by the setter, or from a parcel, so it stays 0 until the
     * frame has been requested.
     */
    private int fontSize;
    public static final String TAG = "ZennenixAction";

    public ZennenixAction() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side corrupts
     * every field after the change.
     */
    protected ZennenixAction(Parcel parcel) {

        this.type = parcel.readString();
        this.value = parcel.readString();
        this.valueType = parcel.readString();
        this.properties = parcel.readString();
        this.mFrame = parcel.readParcelable(ZennenixRect.class.getClassLoader());
        this.fontSize = parcel.readInt();

    }

    public static final Creator<ZennenixAction> CREATOR = new Creator<ZennenixAction>() {
        @Override
        public ZennenixAction createFromParcel(Parcel in) {
            return new ZennenixAction(in);
        }

        @Override
        public ZennenixAction[] newArray(int size) {
            return new ZennenixAction[size];
        }
    };

    public int getFontSize() {
        return this.fontSize;
    }

    public ZennenixRect getFrame() {
        if (mFrame == null) {
            Map result = null;
            Gson gson = new Gson();

            // The TypeToken makes Gson return a HashMap<String, String>, which lets the later
            // casts to String hold.
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();

            // Malformed JSON is caught and leaves result null, so the frame stays an empty
            // ZennenixRect.
            try {
                result = gson.fromJson(getProperties(), type);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mFrame = new ZennenixRect();
            if (result != null) {
                // "frame" is "x;y;w;h"; anything else keeps the defaults.
                mFrame.setFromFrame((String) result.get("frame"));

                try {
                    // Example: "14px" becomes "14" after stripping "px" and parses to 14; "large"
                    // throws NumberFormatException and is caught, leaving 0.
                    String _fontSize = (String) result.get("font-size");
                    if (_fontSize != null) {
                        this.fontSize = Integer.valueOf(_fontSize.replace("px", ""));
                    }
                } catch (Exception e) {
                    this.fontSize = 0;
                }

            }
        }
        return mFrame;
    }

    /**
     * Produces JSON with accessToken, guid and actionValue, where actionValue is this action's own
     * value; key order follows HashMap iteration, not insertion.
     */
    public String getParams(String guid, String token) {
        Map params = new HashMap();

        params.put("accessToken", token);
        params.put("guid", guid);
        params.put("actionValue", getValue());

        return new GsonBuilder().create().toJson(params);
    }

    public String getProperties() {
        return this.properties;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Same shape as getParams, except actionValue is the given redirect URL instead of this
     * action's value.
     */
    public String getUrlParams(String redirectUrl, String guid, String token) {
        Map params = new HashMap();
        String _redirectUrl = redirectUrl;
        String _token = token;
        String _guid = guid;


        params.put("accessToken", _token);
        params.put("guid", _guid);
        params.put("actionValue", _redirectUrl);
        return new GsonBuilder().create().toJson(params);
    }

    public String getValue() {
        return this.value;
    }

    public String getValueType() {
        return this.valueType;
    }


    /**
     * An empty string counts as having no value, the same as null.
     */
    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Copies into the existing frame object, so mFrame must already exist, from getFrame or a
     * parcel, before this is called.
     */
    public void setFrame(ZennenixRect frame) {
        this.mFrame.setAll(frame);
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        return "ZennenixAction{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", valueType='" + valueType + '\'' +
                ", properties='" + properties + '\'' +
                ", mFrame=" + mFrame +
                ", fontSize=" + fontSize +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.value);
        dest.writeString(this.valueType);
        dest.writeString(this.properties);
        // The frame is written as a nested parcelable, and the constructor reads it back with
        // ZennenixRect's class loader.
        dest.writeParcelable(this.mFrame, flags);
        dest.writeInt(this.fontSize);
    }
}
