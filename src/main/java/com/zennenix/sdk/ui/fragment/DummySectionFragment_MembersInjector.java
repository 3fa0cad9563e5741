package com.zennenix.sdk.ui.fragment;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the package-private mSharedPreferences field of DummySectionFragment.
 */
public final class DummySectionFragment_MembersInjector implements MembersInjector<DummySectionFragment> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public DummySectionFragment_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<DummySectionFragment> create(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new DummySectionFragment_MembersInjector(mSharedPreferencesProvider);
  }

  @Override
  public void injectMembers(DummySectionFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }
}
