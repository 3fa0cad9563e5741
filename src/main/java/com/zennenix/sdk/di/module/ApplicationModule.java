package com.zennenix.sdk.di.module;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zennenix.sdk.di.scope.ApplicationScope;

/**
 * Provides the SDK's own preferences file, kept apart from the host app's preferences.
 */
public class ApplicationModule {
  private static final String PREFERENCES_NAME = "com.zennenix.sdk.preferences";

  private final Application mApplication;

  public ApplicationModule(Application application) {
    mApplication = application;
  }

  @ApplicationScope public SharedPreferences provideSharedPreferences() {
    return mApplication.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }
}
