/*
 * Turns the Retrofit instance into the SDK's service layer. Only the first step uses the network
 * setup; the repository and service steps each wrap their single input in a newly built
 * implementation object.
 */
package com.zennenix.sdk.di.module;

import com.zennenix.sdk.data.apiservice.ZennenixApiService;
import com.zennenix.sdk.data.repository.ZennenixRepository;
import com.zennenix.sdk.data.repository.impl.ZennenixRepositoryImpl;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.data.service.impl.ZennenixServiceImpl;
import com.zennenix.sdk.di.scope.ApplicationScope;

import retrofit2.Retrofit;

/**
 * Each provider consumes the previous one's output: Retrofit, then ZennenixApiService, then
 * ZennenixRepository, then ZennenixService.
 */
public class ServiceModule {
  @ApplicationScope public ZennenixApiService provideZennenixApiService(Retrofit retrofit) {
    // create returns a proxy whose interface methods become HTTP calls, described by the
    // interface's annotations and resolved against the Retrofit base URL.
    return retrofit.create(ZennenixApiService.class);
  }

  @ApplicationScope ZennenixRepository provideUserRepository(
      ZennenixApiService zennenixApiService) {
    return new ZennenixRepositoryImpl(zennenixApiService);
  }

  @ApplicationScope ZennenixService provideZennenixService(ZennenixRepository zennenixRepository) {
    return new ZennenixServiceImpl(zennenixRepository);
  }
}
