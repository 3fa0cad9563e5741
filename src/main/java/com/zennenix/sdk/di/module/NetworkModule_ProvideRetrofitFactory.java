/*
 * Supplies the Retrofit instance by combining the OkHttpClient from okHttpClientProvider with the
 * converter factory from factoryProvider in NetworkModule.provideRetrofit. ServiceModule turns the
 * resulting Retrofit into ZennenixApiService.
 */
package com.zennenix.sdk.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  /**
   * The factory passed in is added after the String body converter, so it handles every request
   * body type except String.
   */
  private final Provider<Converter.Factory> factoryProvider;

  public NetworkModule_ProvideRetrofitFactory(
      NetworkModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Converter.Factory> factoryProvider) {
    assert module != null;
    this.module = module;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public Retrofit get() {
    // Both providers are called on each get, so any client or converter they create anew is built
    // again. A null Retrofit raises NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideRetrofit(okHttpClientProvider.get(), factoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(
      NetworkModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Converter.Factory> factoryProvider) {
    return new NetworkModule_ProvideRetrofitFactory(module, okHttpClientProvider, factoryProvider);
  }

  public static Retrofit proxyProvideRetrofit(
      NetworkModule instance, OkHttpClient okHttpClient, Converter.Factory factory) {
    return instance.provideRetrofit(okHttpClient, factory);
  }
}
