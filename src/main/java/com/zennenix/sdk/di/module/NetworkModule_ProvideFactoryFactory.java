/*
 * Supplies the Gson converter factory by passing the Gson from gsonProvider into
 * NetworkModule.provideFactory, either through this Factory instance or through the static proxy.
 */
package com.zennenix.sdk.di.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Converter;

public final class NetworkModule_ProvideFactoryFactory implements Factory<Converter.Factory> {
  private final NetworkModule module;

  private final Provider<Gson> gsonProvider;

  public NetworkModule_ProvideFactoryFactory(NetworkModule module, Provider<Gson> gsonProvider) {
    // These asserts run only when assertions are enabled in the JVM. Otherwise a null is stored
    // and the failure shows up later, in get.
    assert module != null;
    this.module = module;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Converter.Factory get() {
    // Each get asks for a Gson and calls the module again. checkNotNull throws
    // NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        module.provideFactory(gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Converter.Factory> create(NetworkModule module, Provider<Gson> gsonProvider) {
    return new NetworkModule_ProvideFactoryFactory(module, gsonProvider);
  }

  public static Converter.Factory proxyProvideFactory(NetworkModule instance, Gson gson) {
    return instance.provideFactory(gson);
  }
}
