/*
 * Supplies the service by passing the repository from zennenixRepositoryProvider to
 * ServiceModule.provideZennenixService, so every get yields a new ZennenixServiceImpl. The static
 * proxy does the same for a repository already in hand.
 */
package com.zennenix.sdk.di.module;

import com.zennenix.sdk.data.repository.ZennenixRepository;
import com.zennenix.sdk.data.service.ZennenixService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds ZennenixService through provideZennenixService, with the repository taken from
 * zennenixRepositoryProvider.
 */
public final class ServiceModule_ProvideZennenixServiceFactory implements Factory<ZennenixService> {
  private final ServiceModule module;

  /**
   * Whatever this provider yields is the only argument given to the service, so whether services
   * share one repository depends on how this provider hands out instances.
   */
  private final Provider<ZennenixRepository> zennenixRepositoryProvider;

  public ServiceModule_ProvideZennenixServiceFactory(
      ServiceModule module, Provider<ZennenixRepository> zennenixRepositoryProvider) {
    assert module != null;
    this.module = module;
    assert zennenixRepositoryProvider != null;
    this.zennenixRepositoryProvider = zennenixRepositoryProvider;
  }

  @Override
  public ZennenixService get() {
    // The repository is fetched before the module runs. A null service raises NullPointerException
    // with this message.
    return Preconditions.checkNotNull(
        module.provideZennenixService(zennenixRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ZennenixService> create(
      ServiceModule module, Provider<ZennenixRepository> zennenixRepositoryProvider) {
    return new ServiceModule_ProvideZennenixServiceFactory(module, zennenixRepositoryProvider);
  }

  public static ZennenixService proxyProvideZennenixService(
      ServiceModule instance, ZennenixRepository zennenixRepository) {
    // Skips the null check applied in get.
    return instance.provideZennenixService(zennenixRepository);
  }
}
