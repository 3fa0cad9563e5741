package com.zennenix.sdk.ui.activity;

import android.content.SharedPreferences;

import com.zennenix.sdk.data.service.ZennenixService;
import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the three injected fields of ZennenixMainActivity; every injection asks each provider again.
 */
public final class ZennenixMainActivity_MembersInjector implements MembersInjector<ZennenixMainActivity> {
  private final Provider<ZennenixService> mZennenixServiceProvider;

  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  private final Provider<Gson> mGsonProvider;

  public ZennenixMainActivity_MembersInjector(
      Provider<ZennenixService> mZennenixServiceProvider,
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<Gson> mGsonProvider) {
    assert mZennenixServiceProvider != null;
    this.mZennenixServiceProvider = mZennenixServiceProvider;
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    assert mGsonProvider != null;
    this.mGsonProvider = mGsonProvider;
  }

  public static MembersInjector<ZennenixMainActivity> create(
      Provider<ZennenixService> mZennenixServiceProvider,
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<Gson> mGsonProvider) {
    return new ZennenixMainActivity_MembersInjector(
        mZennenixServiceProvider, mSharedPreferencesProvider, mGsonProvider);
  }

  @Override
  public void injectMembers(ZennenixMainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mZennenixService = mZennenixServiceProvider.get();
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
    instance.mGson = mGsonProvider.get();
  }
}
