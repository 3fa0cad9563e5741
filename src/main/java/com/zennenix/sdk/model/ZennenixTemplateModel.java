/*
 * Describes one template: its type, display and tracking strings, an options object, and lists of
 * rules, actions and fields. Gson can fill it from JSON, and it travels between components as a
 * Parcelable. writeToParcel writes the nullable Integer first, then eleven strings, then the
 * nested options, then three typed lists. The Parcel constructor must read them back in that same
 * order. Each nested type uses its own CREATOR or class loader to rebuild itself.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ZennenixTemplateModel implements Parcelable
{
    /**
     * Nullable Integer, so the parcel code uses writeValue and readValue to keep a null type
     * distinct from 0.
     */
    private Integer type;
    private String result;
    private String templateImage;
    private String pushText;
    private String distance;
    private String infoVisibilityFlag;
    private String ssVisibilityFlag;

    private String notificationSound;
    private String device;
    private String transactionId;
    /**
     * Fills imageGuid from the JSON key "imageGUID". Every other field maps from a key equal to
     * its own name.
     */
    @SerializedName("imageGUID")
    private String imageGuid;
    private String impressionLink;


    /**
     * Nested Parcelables. A null options object or a null list is written as a marker and comes
     * back as null.
     */
    private ZennenixTemplateOptions options;
    private ArrayList<ZennenixTemplateRule> rules;
    private ArrayList<ZennenixAction> actions;
    private ArrayList<ZennenixTemplateField> fields;

    public ZennenixTemplateModel() { }

    protected ZennenixTemplateModel(Parcel in)
    {
        // The order below must match writeToParcel exactly; one misplaced read shifts every later
        // field.
        this.type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.result = in.readString();
        this.templateImage = in.readString();
        this.pushText = in.readString();
        this.distance = in.readString();
        this.infoVisibilityFlag = in.readString();
        this.ssVisibilityFlag = in.readString();
        this.notificationSound = in.readString();
        this.device = in.readString();
        this.transactionId = in.readString();
        this.imageGuid = in.readString();
        this.impressionLink = in.readString();
        // Uses ZennenixTemplateOptions' class loader so the nested object can be created when the
        // parcel is read.
        this.options = in.readParcelable(ZennenixTemplateOptions.class.getClassLoader());
        // Each list is rebuilt with its element type's CREATOR, in the order rules, actions,
        // fields.
        this.rules = in.createTypedArrayList(ZennenixTemplateRule.CREATOR);
        this.actions = in.createTypedArrayList(ZennenixAction.CREATOR);
        this.fields = in.createTypedArrayList(ZennenixTemplateField.CREATOR);
    }

    public ArrayList<ZennenixAction> getActions()
    {
        return actions;
    }

    public String getDevice()
    {
        return device;
    }

    public String getDistance()
    {
        return distance;
    }

    public ArrayList<ZennenixTemplateField> getFields()
    {
        return fields;
    }

    public String getImageGuid()
    {
        return imageGuid;
    }

    public String getImpressionLink()
    {
        return impressionLink;
    }

    public String getInfoVisibilityFlag()
    {
        return infoVisibilityFlag;
    }

    public String getNotificationSound()
    {
        return notificationSound;
    }

    public ZennenixTemplateOptions getOptions()
    {
        return options;
    }

    public String getPushText()
    {
        return pushText;
    }

    public String getResult()
    {
        return result;
    }

    public ArrayList<ZennenixTemplateRule> getRules()
    {
        return rules;
    }

    public String getSsVisibilityFlag()
    {
        return ssVisibilityFlag;
    }

    public String getTemplateImage()
    {
        return templateImage;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public Integer getType()
    {
        return type;
    }

    public boolean hasAction()
    {
        // Returns true when the list has at least one action. Requires actions to be non-null,
        // which holds only after setActions, JSON mapping or parcelling a non-null list.
        return !this.actions.isEmpty();
    }

    public void setActions(ArrayList<ZennenixAction> actions)
    {
        this.actions = actions;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    public void setDistance(String distance)
    {
        this.distance = distance;
    }

    public void setFields(ArrayList<ZennenixTemplateField> fields)
    {
        this.fields = fields;
    }

    public void setImageGuid(String imageGuid)
    {
        this.imageGuid = imageGuid;
    }

    public void setImpressionLink(String impressionLink)
    {
        this.impressionLink = impressionLink;
    }

    public void setInfoVisibilityFlag(String infoVisibilityFlag)
    {
        this.infoVisibilityFlag = infoVisibilityFlag;
    }

    public void setNotificationSound(String notificationSound)
    {
        this.notificationSound = notificationSound;
    }

    public void setOptions(ZennenixTemplateOptions options)
    {
        this.options = options;
    }

    public void setPushText(String pushText)
    {
        this.pushText = pushText;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setRules(ArrayList<ZennenixTemplateRule> rules)
    {
        this.rules = rules;
    }

    public void setSsVisibilityFlag(String ssVisibilityFlag)
    {
        this.ssVisibilityFlag = ssVisibilityFlag;
    }

    public void setTemplateImage(String templateImage)
    {
        this.templateImage = templateImage;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ZennenixTemplateModel> CREATOR = new Creator<ZennenixTemplateModel>()
    {
        @Override
        public ZennenixTemplateModel createFromParcel(Parcel in)
        {
            return new ZennenixTemplateModel(in);
        }

        @Override
        public ZennenixTemplateModel[] newArray(int size)
        {
            return new ZennenixTemplateModel[size];
        }
    };

    public void writeToParcel(Parcel parcel, int i)
    {
        // Field order here defines the parcel layout that the Parcel constructor reads back.
        parcel.writeValue(this.type);
        parcel.writeString(this.result);
        parcel.writeString(this.templateImage);
        parcel.writeString(this.pushText);
        parcel.writeString(this.distance);
        parcel.writeString(this.infoVisibilityFlag);
        parcel.writeString(this.ssVisibilityFlag);
        parcel.writeString(this.notificationSound);
        parcel.writeString(this.device);
        parcel.writeString(this.transactionId);
        parcel.writeString(this.imageGuid);
        parcel.writeString(this.impressionLink);
        // The flags argument is passed through so options writes itself with the same flags.
        parcel.writeParcelable(this.options, i);
        parcel.writeTypedList(this.rules);
        parcel.writeTypedList(this.actions);
        parcel.writeTypedList(this.fields);
    }

    @Override
    public String toString()
    {
        // notificationSound, device and fields are not included in the string.
        return "ZennenixTemplateModel{" +
                "type=" + type +
                ", result='" + result + '\'' +
                ", templateImage='" + templateImage + '\'' +
                ", pushText='" + pushText + '\'' +
                ", distance='" + distance + '\'' +
                ", infoVisibilityFlag='" + infoVisibilityFlag + '\'' +
                ", ssVisibilityFlag='" + ssVisibilityFlag + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", imageGuid='" + imageGuid + '\'' +
                ", impressionLink='" + impressionLink + '\'' +
                ", options=" + options +
                ", rules=" + rules +
                ", actions=" + actions +
                '}';
    }
}
