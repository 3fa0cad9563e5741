/*
 * Sets the service, shared preferences and Gson fields of a Zennenix instance from three providers
 * supplied at construction. Both the static create factory and the public constructor build the
 * injector. The three static inject methods let a caller set one field at a time from a provider
 * passed in each call, without an injector instance.
 */
package com.zennenix.sdk.service;

import android.content.SharedPreferences;

import com.zennenix.sdk.data.service.ZennenixService;
import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the three injected fields of Zennenix. Each call to injectMembers calls get() on every
 * provider, so the provider decides whether instances are shared.
 */
public final class Zennenix_MembersInjector implements MembersInjector<Zennenix> {
  private final Provider<ZennenixService> mZennenixServiceProvider;

  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  private final Provider<Gson> mGsonProvider;

  public Zennenix_MembersInjector(
      Provider<ZennenixService> mZennenixServiceProvider,
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<Gson> mGsonProvider) {
    // Java assert only runs when assertions are enabled. With them off, a null provider is stored
    // anyway and fails later, at its first get() call.
    assert mZennenixServiceProvider != null;
    this.mZennenixServiceProvider = mZennenixServiceProvider;
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
    assert mGsonProvider != null;
    this.mGsonProvider = mGsonProvider;
  }

  public static MembersInjector<Zennenix> create(
      Provider<ZennenixService> mZennenixServiceProvider,
      Provider<SharedPreferences> mSharedPreferencesProvider,
      Provider<Gson> mGsonProvider) {
    return new Zennenix_MembersInjector(
        mZennenixServiceProvider, mSharedPreferencesProvider, mGsonProvider);
  }

  @Override
  public void injectMembers(Zennenix instance) {
    // A null instance is rejected up front with an explicit message, before any provider is asked
    // for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mZennenixService = mZennenixServiceProvider.get();
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
    instance.mGson = mGsonProvider.get();
  }

  public static void injectMZennenixService(
      Zennenix instance, Provider<ZennenixService> mZennenixServiceProvider) {
    instance.mZennenixService = mZennenixServiceProvider.get();
  }

  public static void injectMSharedPreferences(
      Zennenix instance, Provider<SharedPreferences> mSharedPreferencesProvider) {
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  public static void injectMGson(Zennenix instance, Provider<Gson> mGsonProvider) {
    instance.mGson = mGsonProvider.get();
  }
}
