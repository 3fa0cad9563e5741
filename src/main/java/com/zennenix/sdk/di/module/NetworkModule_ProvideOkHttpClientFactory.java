/*
 * Supplies the OkHttpClient by pulling a logging interceptor and a header interceptor from their
 * providers and handing both to NetworkModule.provideOkHttpClient. create and the constructor give
 * the same result. proxyProvideOkHttpClient serves callers who already hold both interceptors.
 */
package com.zennenix.sdk.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  /**
   * The interceptor from this provider is added to the client first, ahead of the one from
   * interceptorProvider.
   */
  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private final Provider<Interceptor> interceptorProvider;

  public NetworkModule_ProvideOkHttpClientFactory(
      NetworkModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<Interceptor> interceptorProvider) {
    assert module != null;
    this.module = module;
    assert loggingInterceptorProvider != null;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    assert interceptorProvider != null;
    this.interceptorProvider = interceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The logging provider is asked first, then the header one. A new client is built on every
    // call, since nothing here keeps the result.
    return Preconditions.checkNotNull(
        module.provideOkHttpClient(loggingInterceptorProvider.get(), interceptorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(
      NetworkModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<Interceptor> interceptorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(
        module, loggingInterceptorProvider, interceptorProvider);
  }

  public static OkHttpClient proxyProvideOkHttpClient(
      NetworkModule instance, HttpLoggingInterceptor loggingInterceptor, Interceptor interceptor) {
    // No null check here, unlike get.
    return instance.provideOkHttpClient(loggingInterceptor, interceptor);
  }
}
