package com.zennenix.sdk.di.component;

import android.content.SharedPreferences;

import com.zennenix.sdk.di.module.ApplicationModule;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The Dagger implementation of the application component.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
    private Provider<SharedPreferences> provideSharedPreferencesProvider;

    private DaggerApplicationComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        // DoubleCheck keeps one preferences object per component.
        this.provideSharedPreferencesProvider = DoubleCheck.provider(new Factory<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                return Preconditions.checkNotNull(
                        builder.applicationModule.provideSharedPreferences(),
                        "Cannot return null from a non-@Nullable @Provides method");
            }
        });
    }

    @Override
    public SharedPreferences sharedPreferences() {
        return provideSharedPreferencesProvider.get();
    }

    public static final class Builder {
        private ApplicationModule applicationModule;

        private Builder() {
        }

        public Builder applicationModule(ApplicationModule applicationModule) {
            this.applicationModule = Preconditions.checkNotNull(applicationModule);
            return this;
        }

        public ApplicationComponent build() {
            // No default exists for the application module; building without it throws.
            if (applicationModule == null) {
                throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerApplicationComponent(this);
        }
    }
}
