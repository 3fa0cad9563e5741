package com.zennenix.sdk.data.service.impl;

import com.zennenix.sdk.data.repository.ZennenixRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The Zennenix Service Implementation Factory class.
 */
public final class ZennenixServiceImpl_Factory implements Factory<ZennenixServiceImpl> {

    /**
     * The M zennenix repository provider.
     */
    private final Provider<ZennenixRepository> mZennenixRepositoryProvider;

    /**
     * Instantiates a new Zennenix Service implementation Factory.
     *
     * @param provider the provider
     */
    public ZennenixServiceImpl_Factory(Provider<ZennenixRepository> provider) {
        // Checked only when assertions are enabled; otherwise a null provider surfaces later as a
        // NullPointerException in get().
        assert provider != null;
        mZennenixRepositoryProvider = provider;
    }

    @Override
    public final ZennenixServiceImpl get() {
        // Builds a new service on every call; sharing one instance depends on how this factory is
        // wrapped.
        return new ZennenixServiceImpl(mZennenixRepositoryProvider.get());
    }

    /**
     * Create factory.
     *
     * @param provider the provider
     * @return the factory
     */
    public static Factory<ZennenixServiceImpl> create(Provider<ZennenixRepository> provider) {
        return new ZennenixServiceImpl_Factory(provider);
    }
}
