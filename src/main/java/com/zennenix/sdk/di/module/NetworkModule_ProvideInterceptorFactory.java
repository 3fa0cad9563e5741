/*
 * Supplies the Content-Type interceptor from NetworkModule.provideInterceptor, which takes no
 * inputs, so only the module is held.
 */
package com.zennenix.sdk.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Interceptor;

public final class NetworkModule_ProvideInterceptorFactory implements Factory<Interceptor> {
  private final NetworkModule module;

  public NetworkModule_ProvideInterceptorFactory(NetworkModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Interceptor get() {
    // Each get builds a new interceptor lambda, and checkNotNull turns a null result into a
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.provideInterceptor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Interceptor> create(NetworkModule module) {
    return new NetworkModule_ProvideInterceptorFactory(module);
  }

  /**
   * Calls the module directly, without the null check that get applies.
   */
  public static Interceptor proxyProvideInterceptor(NetworkModule instance) {
    return instance.provideInterceptor();
  }
}
