/*
 * Builds the explicit intent that starts the Zennenix component and carries API credentials and
 * options as a bundle of extras. The Builder constructor fills every key with a default. Each
 * setter replaces one key and returns the builder for chaining. getIntent copies the bundle into a
 * new intent.
 */
package com.zennenix.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zennenix.sdk.service.Zennenix;

public class ZennenixIntent {
    private ZennenixIntent() {

    }

    public static class Builder {
        private final Bundle parameters;

        /**
         * Only user and key are required; a null integrationID is stored as an empty string.
         * Defaults are integration type "M", empty push token and optional key, and autostart
         * cancellation false.
         */
        public Builder(String APIUser, String APIKey, String integrationID) throws IllegalArgumentException {
            if (APIUser == null || APIKey == null) {
                throw new IllegalArgumentException("Zennenix intent build failed! None of the parameters can be null.");
            }
            parameters = new Bundle();
            parameters.putString("APIKey", APIKey);
            parameters.putString("APIUser", APIUser);
            parameters.putString("integrationId", integrationID == null ? "" : integrationID);
            parameters.putString("integrationType", "M");
            parameters.putString("pushToken", "");
            parameters.putString("optionalKey", "");
            parameters.putBoolean("ZENNENIX_CANCEL_AUTOSTART", false);
        }

        /**
         * Setters store their argument as given, null included, unlike the constructor's
         * substitution for a null integration ID.
         */
        public Builder cancelAutoStart(boolean cancelAutoStart) {
            parameters.remove("ZENNENIX_CANCEL_AUTOSTART");
            parameters.putBoolean("ZENNENIX_CANCEL_AUTOSTART", cancelAutoStart);
            return this;
        }

        /**
         * Targets the Zennenix class explicitly. putExtras copies the bundle, so later builder calls
         * do not change intents already built.
         */
        public Intent getIntent(Context context) {
            return new Intent(context, Zennenix.class).putExtras(parameters);
        }

        public Builder integrationType(String integrationType) {
            parameters.remove("integrationType");
            parameters.putString("integrationType", integrationType);
            return this;
        }

        public Builder optionalKey(String optionalKey) {
            parameters.remove("optionalKey");
            parameters.putString("optionalKey", optionalKey);
            return this;
        }

        public Builder pushToken(String pushToken) {
            parameters.remove("pushToken");
            parameters.putString("pushToken", pushToken);
            return this;
        }
    }
}
