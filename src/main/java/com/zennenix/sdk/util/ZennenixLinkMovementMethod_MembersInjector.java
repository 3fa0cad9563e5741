/*
 * Sets the two injected fields of ZennenixLinkMovementMethod from providers, fetching a value from
 * each provider on every injection. injectMembers fills both fields and rejects a null target. The
 * static helpers set one field each and do not check the target for null. create is a factory
 * equal to calling the constructor.
 */
package com.zennenix.sdk.util;

import com.zennenix.sdk.data.service.ZennenixService;
import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ZennenixLinkMovementMethod_MembersInjector implements MembersInjector<ZennenixLinkMovementMethod> {
  private final Provider<ZennenixService> mZennenixServiceProvider;

  private final Provider<Gson> mGsonProvider;

  public ZennenixLinkMovementMethod_MembersInjector(Provider<ZennenixService> mZennenixServiceProvider, Provider<Gson> mGsonProvider) {  
    // These assertions run only when assertions are enabled; otherwise null providers are accepted
    // and fail later, when get is called.
    assert mZennenixServiceProvider != null;
    this.mZennenixServiceProvider = mZennenixServiceProvider;
    assert mGsonProvider != null;
    this.mGsonProvider = mGsonProvider;
  }

  public static MembersInjector<ZennenixLinkMovementMethod> create(Provider<ZennenixService> mZennenixServiceProvider, Provider<Gson> mGsonProvider) {  
      return new ZennenixLinkMovementMethod_MembersInjector(mZennenixServiceProvider, mGsonProvider);
  }

  @Override
  public final void injectMembers(ZennenixLinkMovementMethod instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // Each injection asks the providers anew, so whether the same service and Gson come back
    // depends on the providers' scope.
    instance.mZennenixService = mZennenixServiceProvider.get();
    instance.mGson = mGsonProvider.get();
  }

  public static void injectMZennenixService(ZennenixLinkMovementMethod instance, Provider<ZennenixService> mZennenixServiceProvider) {  
    instance.mZennenixService = mZennenixServiceProvider.get();
  }

  public static void injectMGson(ZennenixLinkMovementMethod instance, Provider<Gson> mGsonProvider) {  
    instance.mGson = mGsonProvider.get();
  }
}
