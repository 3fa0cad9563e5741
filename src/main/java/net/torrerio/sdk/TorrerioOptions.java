package net.torrerio.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.torrerio.exceptions.LicenseException;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.publicapi.DataUsageListener;
import net.torrerio.utils.ApiConfig;

/**
 * How the SDK is started: priority among the apps that host it, licence key, server, and the texts
 * of the consent dialog. It travels to DataUsageActivity as a Parcel; the context does not, and the
 * listener is kept for the process because it cannot be parcelled.
 */
public class TorrerioOptions implements Parcelable {
    private static DataUsageListener listener;

    private Context context;
    private final int priority;
    private final String licenseKey;
    private final String dialogTitle;
    private final String dialogMessage;
    private final String dialogPositive;
    private final String dialogNegative;
    private final String dialogTypeFace;

    private TorrerioOptions(Builder builder) {
        this.context = builder.context;
        this.priority = builder.priority;
        this.licenseKey = builder.licenseKey;
        this.dialogTitle = builder.dialogTitle;
        this.dialogMessage = builder.dialogMessage;
        this.dialogPositive = builder.dialogPositive;
        this.dialogNegative = builder.dialogNegative;
        this.dialogTypeFace = null;
    }

    private TorrerioOptions(Parcel in) {
        priority = in.readInt();
        licenseKey = in.readString();
        dialogTitle = in.readString();
        dialogMessage = in.readString();
        dialogPositive = in.readString();
        dialogNegative = in.readString();
        dialogTypeFace = in.readString();
    }

    public static final Creator<TorrerioOptions> CREATOR = new Creator<TorrerioOptions>() {
        @Override
        public TorrerioOptions createFromParcel(Parcel in) {
            return new TorrerioOptions(in);
        }

        @Override
        public TorrerioOptions[] newArray(int size) {
            return new TorrerioOptions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeString(licenseKey);
        dest.writeString(dialogTitle);
        dest.writeString(dialogMessage);
        dest.writeString(dialogPositive);
        dest.writeString(dialogNegative);
        dest.writeString(dialogTypeFace);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Context getContext() {
        return context;
    }

    public DataUsageListener getListener() {
        return listener;
    }

    public int getPriority() {
        return priority;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public String getDialogPositive() {
        return dialogPositive;
    }

    public String getDialogNegative() {
        return dialogNegative;
    }

    public String getDialogTypeFace() {
        return dialogTypeFace;
    }

    public static class Builder {
        private final Context context;
        private int priority;
        private String licenseKey;
        private String webServiceEndpoint;
        private String gcmSenderId;
        private String dialogTitle;
        private String dialogMessage;
        private String dialogPositive;
        private String dialogNegative;
        private DataUsageListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder setWebServiceEndpoint(String webServiceEndpoint) {
            this.webServiceEndpoint = webServiceEndpoint;
            return this;
        }

        public Builder setGCMSenderID(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setDialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder setDialogMessage(String dialogMessage) {
            this.dialogMessage = dialogMessage;
            return this;
        }

        public Builder setDialogPositive(String dialogPositive) {
            this.dialogPositive = dialogPositive;
            return this;
        }

        public Builder setDialogNegative(String dialogNegative) {
            this.dialogNegative = dialogNegative;
            return this;
        }

        public Builder setListener(DataUsageListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Refuses options without a licence key. Otherwise stores priority, licence key, endpoint
         * and GCM sender id, from where the receivers and services of the SDK read them.
         */
        public TorrerioOptions build() throws LicenseException {
            if (TextUtils.isEmpty(licenseKey)) {
                throw new LicenseException("A Torrerio licence key is required");
            }

            TorrerioPreferences.getInstance().setPriority(context, priority);
            TorrerioPreferences.getInstance().setLicenseKey(context, licenseKey);
            if (webServiceEndpoint != null) {
                TorrerioPreferences.getInstance().setBaseUrl(context, webServiceEndpoint);
                ApiConfig.baseUrl = webServiceEndpoint;
            }
            if (gcmSenderId != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("gcm_sender_id", gcmSenderId).apply();
            }

            TorrerioOptions.listener = listener;
            return new TorrerioOptions(this);
        }
    }
}
