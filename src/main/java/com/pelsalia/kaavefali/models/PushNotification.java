/*
 * Holds the fields of one push notification as a plain Parcelable, so it can be written into and
 * rebuilt from an Android Parcel. Callers fill it through the setters. writeToParcel flattens it,
 * and CREATOR rebuilds it through the protected Parcel constructor, which reads the values back in
 * exactly the order they were written. toString prints every field.
 */
package com.pelsalia.kaavefali.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PushNotification implements Parcelable {
  private String messageId;
  private String message;
  private String title;
  private String submissionId;
  private String tellerName;

  private String visitUrl;
  private String visitApp;

  private boolean updateConfig;
  private boolean updateMessages;
  private boolean displayCreditOffers;
  private boolean displaySubscriptionOffers;

  private String payload;
  private boolean rich;
  private String richUrl;
  private boolean isFCM;

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSubmissionId() {
    return submissionId;
  }

  public void setSubmissionId(String submissionId) {
    this.submissionId = submissionId;
  }

  public String getTellerName() {
    return tellerName;
  }

  public void setTellerName(String tellerName) {
    this.tellerName = tellerName;
  }

  public String getVisitUrl() {
    return visitUrl;
  }

  public void setVisitUrl(String visitUrl) {
    this.visitUrl = visitUrl;
  }

  public String getVisitApp() {
    return visitApp;
  }

  public void setVisitApp(String visitApp) {
    this.visitApp = visitApp;
  }

  public boolean isUpdateConfig() {
    return updateConfig;
  }

  public void setUpdateConfig(boolean updateConfig) {
    this.updateConfig = updateConfig;
  }

  public boolean isUpdateMessages() {
    return updateMessages;
  }

  public void setUpdateMessages(boolean updateMessages) {
    this.updateMessages = updateMessages;
  }

  public boolean isDisplayCreditOffers() {
    return displayCreditOffers;
  }

  public void setDisplayCreditOffers(boolean displayCreditOffers) {
    this.displayCreditOffers = displayCreditOffers;
  }

  public boolean isDisplaySubscriptionOffers() {
    return displaySubscriptionOffers;
  }

  public void setDisplaySubscriptionOffers(boolean displaySubscriptionOffers) {
    this.displaySubscriptionOffers = displaySubscriptionOffers;
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public boolean isRich() {
    return rich;
  }

  public void setRich(boolean rich) {
    this.rich = rich;
  }

  public String getRichUrl() {
    return richUrl;
  }

  public void setRichUrl(String richUrl) {
    this.richUrl = richUrl;
  }

  public boolean isFCM() {
    return isFCM;
  }

  public void setFCM(boolean FCM) {
    isFCM = FCM;
  }

  /**
   * Returns 0 because no field holds a file descriptor.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The order of the calls here is the wire format. Every string and byte must be read back in the
   * same sequence by the Parcel constructor, so adding, removing or reordering a field means
   * changing both methods together. Each boolean goes out as one byte, 1 for true and 0 for false;
   * for example, rich set to true writes 1 between payload and richUrl.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.messageId);
    dest.writeString(this.message);
    dest.writeString(this.title);
    dest.writeString(this.submissionId);
    dest.writeString(this.tellerName);
    dest.writeString(this.visitUrl);
    dest.writeString(this.visitApp);
    dest.writeByte(this.updateConfig ? (byte) 1 : (byte) 0);
    dest.writeByte(this.updateMessages ? (byte) 1 : (byte) 0);
    dest.writeByte(this.displayCreditOffers ? (byte) 1 : (byte) 0);
    dest.writeByte(this.displaySubscriptionOffers ? (byte) 1 : (byte) 0);
    dest.writeString(this.payload);
    dest.writeByte(this.rich ? (byte) 1 : (byte) 0);
    dest.writeString(this.richUrl);
    dest.writeByte(this.isFCM ? (byte) 1 : (byte) 0);
  }

  public PushNotification() {
  }

  /**
   * Mirrors writeToParcel step for step. Any flag byte other than 0 reads as true, and a string
   * written as null comes back as null.
   */
  protected PushNotification(Parcel in) {
    this.messageId = in.readString();
    this.message = in.readString();
    this.title = in.readString();
    this.submissionId = in.readString();
    this.tellerName = in.readString();
    this.visitUrl = in.readString();
    this.visitApp = in.readString();
    this.updateConfig = in.readByte() != 0;
    this.updateMessages = in.readByte() != 0;
    this.displayCreditOffers = in.readByte() != 0;
    this.displaySubscriptionOffers = in.readByte() != 0;
    this.payload = in.readString();
    this.rich = in.readByte() != 0;
    this.richUrl = in.readString();
    this.isFCM = in.readByte() != 0;
  }

  /**
   * Android looks this field up by name when it rebuilds instances, so it must stay public,
   * static, final and named CREATOR.
   */
  public static final Parcelable.Creator<PushNotification> CREATOR = new Parcelable.Creator<PushNotification>() {
    @Override
    public PushNotification createFromParcel(Parcel source) {
      return new PushNotification(source);
    }

    @Override
    public PushNotification[] newArray(int size) {
      return new PushNotification[size];
    }
  };

  /**
   * String fields are wrapped in single quotes and booleans are not. A null string field prints as
   * the text null inside the quotes, for example title='null'.
   */
  @Override
  public String toString() {
    return "PushNotification{" +
        "messageId='" + messageId + '\'' +
        ", message='" + message + '\'' +
        ", title='" + title + '\'' +
        ", submissionId='" + submissionId + '\'' +
        ", tellerName='" + tellerName + '\'' +
        ", visitUrl='" + visitUrl + '\'' +
        ", visitApp='" + visitApp + '\'' +
        ", updateConfig=" + updateConfig +
        ", updateMessages=" + updateMessages +
        ", displayCreditOffers=" + displayCreditOffers +
        ", displaySubscriptionOffers=" + displaySubscriptionOffers +
        ", payload='" + payload + '\'' +
        ", rich=" + rich +
        ", richUrl='" + richUrl + '\'' +
        ", isFCM=" + isFCM +
        '}';
  }
}
