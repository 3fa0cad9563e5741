package net.torrerio.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A promotion the server pushed: the command PromotionDialog runs, its page and texts, the actions
 * for the dialog's buttons and their colours (#rrggbb, null for the default). Colours and texts
 * are null when not given.
 */
public class PushNotification implements Parcelable {
    private String command;
    private String url;
    private String customMsgTitle;
    private String customMsgBody;
    private String transactionId;
    private String onAccepted;
    private String onCancelled;
    private String onRemindMeLater;
    private boolean enableReminder;
    private boolean cancelActive;
    private boolean systemAlert;
    private String alertDialogBackgroundColor;
    private String positiveButtonColor;
    private String positiveButtonTextColor;
    private String neutralButtonColor;
    private String neutralButtonTextColor;
    private String negativeButtonColor;
    private String negativeButtonTextColor;
    private int stepCount;
    private String intentAction;
    private boolean addPackageUri;
    private String message;
    private String uploadUrl;
    private String appName;
    private String thirdPartyKey;
    private String msisdn;
    private String smsTo;
    private String smsMessage;
    private int waitTime;

    protected PushNotification(Parcel in) {
        command = in.readString();
        url = in.readString();
        customMsgTitle = in.readString();
        customMsgBody = in.readString();
        transactionId = in.readString();
        onAccepted = in.readString();
        onCancelled = in.readString();
        onRemindMeLater = in.readString();
        enableReminder = in.readByte() != 0;
        cancelActive = in.readByte() != 0;
        systemAlert = in.readByte() != 0;
        alertDialogBackgroundColor = in.readString();
        positiveButtonColor = in.readString();
        positiveButtonTextColor = in.readString();
        neutralButtonColor = in.readString();
        neutralButtonTextColor = in.readString();
        negativeButtonColor = in.readString();
        negativeButtonTextColor = in.readString();
        stepCount = in.readInt();
        intentAction = in.readString();
        addPackageUri = in.readByte() != 0;
        message = in.readString();
        uploadUrl = in.readString();
        appName = in.readString();
        thirdPartyKey = in.readString();
        msisdn = in.readString();
        smsTo = in.readString();
        smsMessage = in.readString();
        waitTime = in.readInt();
    }

    public static final Creator<PushNotification> CREATOR = new Creator<PushNotification>() {
        @Override
        public PushNotification createFromParcel(Parcel in) {
            return new PushNotification(in);
        }

        @Override
        public PushNotification[] newArray(int size) {
            return new PushNotification[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeString(url);
        dest.writeString(customMsgTitle);
        dest.writeString(customMsgBody);
        dest.writeString(transactionId);
        dest.writeString(onAccepted);
        dest.writeString(onCancelled);
        dest.writeString(onRemindMeLater);
        dest.writeByte((byte) (enableReminder ? 1 : 0));
        dest.writeByte((byte) (cancelActive ? 1 : 0));
        dest.writeByte((byte) (systemAlert ? 1 : 0));
        dest.writeString(alertDialogBackgroundColor);
        dest.writeString(positiveButtonColor);
        dest.writeString(positiveButtonTextColor);
        dest.writeString(neutralButtonColor);
        dest.writeString(neutralButtonTextColor);
        dest.writeString(negativeButtonColor);
        dest.writeString(negativeButtonTextColor);
        dest.writeInt(stepCount);
        dest.writeString(intentAction);
        dest.writeByte((byte) (addPackageUri ? 1 : 0));
        dest.writeString(message);
        dest.writeString(uploadUrl);
        dest.writeString(appName);
        dest.writeString(thirdPartyKey);
        dest.writeString(msisdn);
        dest.writeString(smsTo);
        dest.writeString(smsMessage);
        dest.writeInt(waitTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCommand() {
        return command;
    }

    public String getUrl() {
        return url;
    }

    public String getCustomMsgTitle() {
        return customMsgTitle;
    }

    public String getCustomMsgBody() {
        return customMsgBody;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOnAccepted() {
        return onAccepted;
    }

    public String getOnCancelled() {
        return onCancelled;
    }

    public String getOnRemindMeLater() {
        return onRemindMeLater;
    }

    public boolean isEnableReminder() {
        return enableReminder;
    }

    public boolean isCancelActive() {
        return cancelActive;
    }

    public boolean isSystemAlert() {
        return systemAlert;
    }

    public String getAlertDialogBackgroundColor() {
        return alertDialogBackgroundColor;
    }

    public String getPositiveButtonColor() {
        return positiveButtonColor;
    }

    public String getPositiveButtonTextColor() {
        return positiveButtonTextColor;
    }

    public String getNeutralButtonColor() {
        return neutralButtonColor;
    }

    public String getNeutralButtonTextColor() {
        return neutralButtonTextColor;
    }

    public String getNegativeButtonColor() {
        return negativeButtonColor;
    }

    public String getNegativeButtonTextColor() {
        return negativeButtonTextColor;
    }

    public int getStepCount() {
        return stepCount;
    }

    public String getIntentAction() {
        return intentAction;
    }

    public boolean isAddPackageUri() {
        return addPackageUri;
    }

    public String getMessage() {
        return message;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getThirdPartyKey() {
        return thirdPartyKey;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getSmsTo() {
        return smsTo;
    }

    public String getSmsMessage() {
        return smsMessage;
    }

    public int getWaitTime() {
        return waitTime;
    }
}
