/*
 * Fills the mSharedPreferences field of a BluetoothStatusChangeReceiver from a Provider, through
 * Dagger's MembersInjector contract. create only wraps the provider, and each injection calls
 * get() again, so whether receivers share one preferences object depends on that provider.
 */
package com.zennenix.sdk.broadcastreceiver;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BluetoothStatusChangeReceiver_MembersInjector implements MembersInjector<BluetoothStatusChangeReceiver> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public BluetoothStatusChangeReceiver_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {  
    // The assert is checked only when assertions are enabled; otherwise a null provider fails at
    // the first injection.
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<BluetoothStatusChangeReceiver> create(Provider<SharedPreferences> mSharedPreferencesProvider) {  
      return new BluetoothStatusChangeReceiver_MembersInjector(mSharedPreferencesProvider);
  }

  @Override
  public final void injectMembers(BluetoothStatusChangeReceiver instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  /**
   * This skips the null check that injectMembers makes, so a null instance fails on the field
   * write.
   */
  public static void injectMSharedPreferences(BluetoothStatusChangeReceiver instance, Provider<SharedPreferences> mSharedPreferencesProvider) {  
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }
}
