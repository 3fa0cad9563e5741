/*
 * Each get passes the Retrofit from retrofitProvider to ServiceModule.provideZennenixApiService,
 * so every call creates another API service proxy from whatever Retrofit the provider returns.
 */
package com.zennenix.sdk.di.module;

import com.zennenix.sdk.data.apiservice.ZennenixApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Creates the Retrofit-backed ZennenixApiService through the module, with Retrofit taken from
 * retrofitProvider.
 */
public final class ServiceModule_ProvideZennenixApiServiceFactory implements Factory<ZennenixApiService> {
  private final ServiceModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_ProvideZennenixApiServiceFactory(
      ServiceModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ZennenixApiService get() {
    // The Retrofit provider is called before the module. A null proxy would raise
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideZennenixApiService(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Gives the same result as the constructor, typed as the Factory interface.
   */
  public static Factory<ZennenixApiService> create(
      ServiceModule module, Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_ProvideZennenixApiServiceFactory(module, retrofitProvider);
  }
}
