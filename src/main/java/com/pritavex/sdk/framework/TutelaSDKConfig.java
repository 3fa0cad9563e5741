/*
 * Immutable config holding one referrer string, made through ConfigBuilder, which starts from
 * DEFAULT_REFERRER and replaces it only when referrer() is called before build().
 */
package com.pritavex.sdk.framework;

/**
 * Tutela Config.
 */
public class TutelaSDKConfig {

    public static final String DEFAULT_REFERRER = "thecrowd";

    public final String referrer;

    public static ConfigBuilder builder() {
        return new ConfigBuilder();
    }

    private TutelaSDKConfig(String referrer) {
        this.referrer = referrer;
    }

    public String getReferrer() {
        return referrer;
    }

    public static class ConfigBuilder {
        /**
         * Public and mutable, so it can also be set directly; build() takes whatever value it
         * holds at that moment, null included.
         */
        public String nestedReferrer = DEFAULT_REFERRER;

        public ConfigBuilder() {
        }

        public ConfigBuilder referrer(String referrer) {
            this.nestedReferrer = referrer;
            return this;
        }

        public TutelaSDKConfig build() {
            return new TutelaSDKConfig(nestedReferrer);
        }
    }
}
