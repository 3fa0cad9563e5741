package com.zennenix.sdk.di.component;

import android.app.Application;

import com.zennenix.sdk.di.module.ApplicationModule;
import com.zennenix.sdk.di.module.NetworkModule;
import com.zennenix.sdk.di.module.ServiceModule;

/**
 * The Application DI Base component.
 */
public class ZennenixSdkComponent {

    /**
     * The M base component.
     */
    private static BaseComponent mBaseComponent;

    /**
     * Get base component.
     *
     * @return the BaseComponent
     */
    public static BaseComponent getBaseComponent() {
        // Null until init has run.
        return mBaseComponent;
    }

    /**
     * Initialize the application DI component.
     *
     * @param application the application
     */
    public static void init(Application application) {
        // Built first because the base component's builder throws IllegalStateException without
        // it.
        ApplicationComponent appComponent = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(application))
                .build();

        // Replaces any earlier graph; objects injected before a repeat init keep the old
        // singletons.
        mBaseComponent = DaggerBaseComponent.builder()
                .applicationComponent(appComponent)
                .networkModule(new NetworkModule())
                .serviceModule(new ServiceModule())
                .build();
    }

}
