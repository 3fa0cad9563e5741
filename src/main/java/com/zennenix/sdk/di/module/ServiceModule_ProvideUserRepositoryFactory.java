/*
 * Supplies the repository from an API service drawn from the provider on each get. The static
 * proxy does the same for a caller that already holds a service. Both routes end in a new
 * ZennenixRepositoryImpl per call.
 */
package com.zennenix.sdk.di.module;

import com.zennenix.sdk.data.apiservice.ZennenixApiService;
import com.zennenix.sdk.data.repository.ZennenixRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds ZennenixRepository through provideUserRepository, with the API service taken from
 * zennenixApiServiceProvider.
 */
public final class ServiceModule_ProvideUserRepositoryFactory implements Factory<ZennenixRepository> {
  private final ServiceModule module;

  private final Provider<ZennenixApiService> zennenixApiServiceProvider;

  public ServiceModule_ProvideUserRepositoryFactory(
      ServiceModule module, Provider<ZennenixApiService> zennenixApiServiceProvider) {
    // Assertions are off by default in the JVM, so these checks do not stop null arguments in
    // normal runs. A null module then fails with NullPointerException at the first get.
    assert module != null;
    this.module = module;
    assert zennenixApiServiceProvider != null;
    this.zennenixApiServiceProvider = zennenixApiServiceProvider;
  }

  @Override
  public ZennenixRepository get() {
    // checkNotNull turns a null repository into a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideUserRepository(zennenixApiServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ZennenixRepository> create(
      ServiceModule module, Provider<ZennenixApiService> zennenixApiServiceProvider) {
    return new ServiceModule_ProvideUserRepositoryFactory(module, zennenixApiServiceProvider);
  }

  public static ZennenixRepository proxyProvideUserRepository(
      ServiceModule instance, ZennenixApiService zennenixApiService) {
    return instance.provideUserRepository(zennenixApiService);
  }
}
