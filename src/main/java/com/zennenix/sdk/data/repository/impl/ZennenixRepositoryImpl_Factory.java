package com.zennenix.sdk.data.repository.impl;

import com.zennenix.sdk.data.apiservice.ZennenixApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory. Each get() builds a new ZennenixRepositoryImpl, so sharing one instance depends on
 * scoping applied by the component.
 */
public final class ZennenixRepositoryImpl_Factory implements Factory<ZennenixRepositoryImpl> {
  private final Provider<ZennenixApiService> zennenixApiServiceProvider;

  public ZennenixRepositoryImpl_Factory(Provider<ZennenixApiService> zennenixApiServiceProvider) {  
    assert zennenixApiServiceProvider != null;
    this.zennenixApiServiceProvider = zennenixApiServiceProvider;
  }

  @Override
  public final ZennenixRepositoryImpl get() {  
    return new ZennenixRepositoryImpl(zennenixApiServiceProvider.get());
  }

  public static Factory<ZennenixRepositoryImpl> create(Provider<ZennenixApiService> zennenixApiServiceProvider) {  
    return new ZennenixRepositoryImpl_Factory(zennenixApiServiceProvider);
  }
}
