/*
 * Dagger members injector that fills the mSharedPreferences field of a ZennenixAPIParams instance
 * from a SharedPreferences provider. injectMembers rejects a null target before assigning; the
 * static helper assigns the same field from a provider passed on each call.
 */
package com.zennenix.sdk.model;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ZennenixAPIParams_MembersInjector implements MembersInjector<ZennenixAPIParams> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public ZennenixAPIParams_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<ZennenixAPIParams> create(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new ZennenixAPIParams_MembersInjector(mSharedPreferencesProvider);
  }

  @Override
  public final void injectMembers(ZennenixAPIParams instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on every injection, so whether instances share one SharedPreferences
    // depends on how the provider is bound.
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  public static void injectMSharedPreferences(
      ZennenixAPIParams instance, Provider<SharedPreferences> mSharedPreferencesProvider) {
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }
}
