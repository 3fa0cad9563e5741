/*
 * Fills the mSharedPreferences field of a HostAppRunningStatusReceiver from a Provider, via
 * Dagger's MembersInjector interface. create and the constructor only store the provider, and
 * get() is called anew at each injection.
 */
package com.zennenix.sdk.broadcastreceiver;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HostAppRunningStatusReceiver_MembersInjector implements MembersInjector<HostAppRunningStatusReceiver> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public HostAppRunningStatusReceiver_MembersInjector(Provider<SharedPreferences> mSharedPreferencesProvider) {  
    // The assert runs only with assertions enabled; without them a null provider surfaces at the
    // first injectMembers call.
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  public static MembersInjector<HostAppRunningStatusReceiver> create(Provider<SharedPreferences> mSharedPreferencesProvider) {  
      return new HostAppRunningStatusReceiver_MembersInjector(mSharedPreferencesProvider);
  }

  @Override
  public final void injectMembers(HostAppRunningStatusReceiver instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  /**
   * Unlike injectMembers, this static path has no null check on instance, so a null instance
   * throws on assignment.
   */
  public static void injectMSharedPreferences(HostAppRunningStatusReceiver instance, Provider<SharedPreferences> mSharedPreferencesProvider) {  
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }
}
