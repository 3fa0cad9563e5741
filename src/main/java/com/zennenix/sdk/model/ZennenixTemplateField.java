/*
 * Describes one template field. Its text attributes and two int flags travel through a Parcel in a
 * fixed order, while its display settings are kept as one raw JSON string. getProperties decodes
 * that string on each call into a new ZennenixTemplateFieldProperties. It reads the "frame",
 * "font-size", "font-color" and "background-color" keys.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class ZennenixTemplateField implements Parcelable
{
    private String type;
    private String fieldName;
    private String defaultValue;
    private String errorMessage;
    private String regex;
    private String placeHolder;
    /**
     * Raw JSON object text, stored as given by setProperties and only parsed inside getProperties.
     */
    private String properties;
    private int isPassword;
    private int allowHalf;

    public ZennenixTemplateField() { }

    /**
     * Reads in the same order writeToParcel writes: seven strings, then isPassword and allowHalf.
     */
    protected ZennenixTemplateField(Parcel in)
    {
        this.type = in.readString();
        this.fieldName = in.readString();
        this.defaultValue = in.readString();
        this.errorMessage = in.readString();
        this.regex = in.readString();
        this.placeHolder = in.readString();
        this.properties = in.readString();
        this.isPassword = in.readInt();
        this.allowHalf = in.readInt();
    }

    public int getAllowHalf()
    {
        return allowHalf;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public int getIsPassword()
    {
        return isPassword;
    }

    public String getPlaceHolder()
    {
        return placeHolder;
    }

    /**
     * Nothing is cached. Each call parses the string again and returns a new object, so changes
     * made to the returned properties are not kept in this field.
     */
    public ZennenixTemplateFieldProperties getProperties()
    {
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> map = null;

        try
        {
            // Gson returns null for a null string. Malformed JSON, or a value that cannot be read
            // as a string (such as a nested object), throws; the exception is printed and map
            // stays null.
            map = gson.fromJson(this.properties, type);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returned even when parsing failed. In that case frame and every other property are null,
        // so callers must handle null values, not only a null result.
        final ZennenixTemplateFieldProperties properties = new ZennenixTemplateFieldProperties();
        final ZennenixRect zennenixRect = new ZennenixRect();

        if (map != null)
        {
            // frame is "x;y;w;h". Any other frame leaves the rect at its defaults, but the rect is
            // still set below.
            zennenixRect.setFromFrame(map.get("frame"));
            properties.setFrame(zennenixRect);

            try
            {
                // Only the exact text "px" is removed, wherever it appears. For example "14px"
                // becomes "14", "12" stays "12", and "1.5em" is kept unchanged.
                String fontSize = map.get("font-size");
                if (fontSize != null)
                {
                    fontSize = fontSize.replace("px", "");
                    properties.setFontSize(fontSize);
                }
            }
            catch (Exception ignore)
            {
                // If reading or stripping the size throws, the size falls back to "0" instead of
                // staying null.
                properties.setFontSize("0");
            }

            try
            {
                String fontColor = map.get("font-color");
                if (fontColor != null)
                {
                    // The colour is stored as the raw JSON string, with no parsing or validation
                    // here.
                    properties.setFontColor(fontColor);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                String backgroundColor = map.get("background-color");
                if (backgroundColor != null)
                {
                    properties.setBackgroundColor(backgroundColor);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public String getRegex()
    {
        return regex;
    }

    public String getType()
    {
        return type;
    }

    public void setAllowHalf(int allowHalf)
    {
        this.allowHalf = allowHalf;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public void setIsPassword(int isPassword)
    {
        this.isPassword = isPassword;
    }

    public void setPlaceHolder(String placeHolder)
    {
        this.placeHolder = placeHolder;
    }

    public void setProperties(String properties)
    {
        this.properties = properties;
    }

    public void setRegex(String regex)
    {
        this.regex = regex;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ZennenixTemplateField> CREATOR = new Creator<ZennenixTemplateField>()
    {
        @Override
        public ZennenixTemplateField createFromParcel(Parcel in)
        {
            return new ZennenixTemplateField(in);
        }

        @Override
        public ZennenixTemplateField[] newArray(int size)
        {
            return new ZennenixTemplateField[size];
        }
    };

    public void writeToParcel(Parcel parcel, int i)
    {
        // Must mirror the Parcel constructor field for field, or the values after the first
        // mismatch are read as the wrong fields.
        parcel.writeString(this.type);
        parcel.writeString(this.fieldName);
        parcel.writeString(this.defaultValue);
        parcel.writeString(this.errorMessage);
        parcel.writeString(this.regex);
        parcel.writeString(this.placeHolder);
        parcel.writeString(this.properties);
        parcel.writeInt(this.isPassword);
        parcel.writeInt(this.allowHalf);
    }
}
