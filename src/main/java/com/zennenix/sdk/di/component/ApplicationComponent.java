package com.zennenix.sdk.di.component;

import android.content.SharedPreferences;

import com.zennenix.sdk.di.scope.ApplicationScope;

/**
 * The application-wide objects the base component takes from the application.
 */
@ApplicationScope
public interface ApplicationComponent {
    SharedPreferences sharedPreferences();
}
