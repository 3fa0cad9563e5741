package com.jaltanex.mediation;

import android.view.LayoutInflater;

/**
 * Layout and view ids of the app's native ad card, handed to the native adapters. Ids left unset
 * stay 0.
 */
public class AdMediatorViewBinder {
    public final int layoutId;
    public final int titleId;
    public int textId;
    public final int callToActionId;
    public final int iconImageId;
    public final int mainImageId;
    public final int backImageId;
    public final int privacyIconId;
    public final int attributionId;
    public final boolean roundedMode;
    public final boolean fixed;
    /**
     * Set by the view before a load; an adapter may take its context and clear it.
     */
    public LayoutInflater inflater;

    private AdMediatorViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.callToActionId = builder.callToActionId;
        this.iconImageId = builder.iconImageId;
        this.mainImageId = builder.mainImageId;
        this.backImageId = builder.backImageId;
        this.privacyIconId = builder.privacyIconId;
        this.attributionId = builder.attributionId;
        this.roundedMode = builder.roundedMode;
        this.fixed = builder.fixed;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int callToActionId;
        private int iconImageId;
        private int mainImageId;
        private int backImageId;
        private int privacyIconId;
        private int attributionId;
        private boolean roundedMode;
        private boolean fixed;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public Builder backImageId(int backImageId) {
            this.backImageId = backImageId;
            return this;
        }

        public Builder attributionId(int attributionId) {
            this.attributionId = attributionId;
            return this;
        }

        public Builder privacyIconId(int privacyIconId) {
            this.privacyIconId = privacyIconId;
            return this;
        }

        public Builder isRoundedMode(boolean roundedMode) {
            this.roundedMode = roundedMode;
            return this;
        }

        public Builder isFixed(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        public AdMediatorViewBinder build() {
            return new AdMediatorViewBinder(this);
        }
    }
}
