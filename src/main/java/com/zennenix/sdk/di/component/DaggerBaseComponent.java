/*
 * Builds the object graph behind BaseComponent with Dagger. initialize wires module factories into
 * a chain: the logging interceptor and a plain Interceptor feed the OkHttpClient, Gson feeds the
 * converter factory, both of those feed Retrofit, and Retrofit feeds the API service, the
 * repository and ZennenixService in turn. Each link is wrapped by DoubleCheck, so one instance of
 * each is made per component on first use and then shared. SharedPreferences come from the
 * ApplicationComponent given to the Builder, and the inject methods hand these providers to
 * per-type members injectors that fill fields of the passed objects.
 */
package com.zennenix.sdk.di.component;

import android.content.SharedPreferences;

import com.zennenix.sdk.broadcastreceiver.BluetoothStatusChangeReceiver;
import com.zennenix.sdk.broadcastreceiver.BluetoothStatusChangeReceiver_MembersInjector;
import com.zennenix.sdk.broadcastreceiver.HostAppRunningStatusReceiver;
import com.zennenix.sdk.broadcastreceiver.HostAppRunningStatusReceiver_MembersInjector;
import com.zennenix.sdk.data.apiservice.ZennenixApiService;
import com.zennenix.sdk.data.repository.ZennenixRepository;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.di.module.NetworkModule;
import com.zennenix.sdk.di.module.NetworkModule_ProvideFactoryFactory;
import com.zennenix.sdk.di.module.NetworkModule_ProvideGsonFactory;
import com.zennenix.sdk.di.module.NetworkModule_ProvideHttpLoggingInterceptorFactory;
import com.zennenix.sdk.di.module.NetworkModule_ProvideInterceptorFactory;
import com.zennenix.sdk.di.module.NetworkModule_ProvideOkHttpClientFactory;
import com.zennenix.sdk.di.module.NetworkModule_ProvideRetrofitFactory;
import com.zennenix.sdk.di.module.ServiceModule;
import com.zennenix.sdk.di.module.ServiceModule_ProvideZennenixApiServiceFactory;
import com.zennenix.sdk.di.module.ServiceModule_ProvideZennenixServiceFactory;
import com.zennenix.sdk.di.module.ServiceModule_ProvideUserRepositoryFactory;
import com.zennenix.sdk.model.ZennenixAPIParams;
import com.zennenix.sdk.model.ZennenixAPIParams_MembersInjector;
import com.zennenix.sdk.service.Zennenix;
import com.zennenix.sdk.service.Zennenix_MembersInjector;
import com.zennenix.sdk.ui.activity.ZennenixMainActivity;
import com.zennenix.sdk.ui.activity.ZennenixMainActivity_MembersInjector;
import com.zennenix.sdk.ui.activity.ExitAppActivity;
import com.zennenix.sdk.ui.fragment.DummySectionFragment;
import com.zennenix.sdk.ui.fragment.DummySectionFragment_MembersInjector;
import com.zennenix.sdk.util.ZennenixLinkMovementMethod;
import com.zennenix.sdk.util.ZennenixLinkMovementMethod_MembersInjector;
import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The Dagger implementation of the base component.
 */
public final class DaggerBaseComponent implements BaseComponent {
    /**
     * These are the providers for the network and service chain; initialize is the only place any
     * of them is set, and all but sharedPreferencesProvider hold DoubleCheck-wrapped providers.
     */
    private Provider<Interceptor> provideInterceptorProvider;
    private Provider<HttpLoggingInterceptor> provideHttpLoggingInterceptorProvider;
    private Provider<OkHttpClient> provideOkHttpClientProvider;
    private Provider<Gson> provideGsonProvider;
    private Provider<Converter.Factory> provideFactoryProvider;
    private Provider<Retrofit> provideRetrofitProvider;
    private Provider<ZennenixApiService> provideZennenixApiServiceProvider;
    private Provider<ZennenixRepository> provideUserRepositoryProvider;
    private Provider<ZennenixService> provideZennenixServiceProvider;
    private Provider<SharedPreferences> sharedPreferencesProvider;
    /**
     * There is one members injector per injectable type except ExitAppActivity, which is handled
     * by a no-op injector instead.
     */
    private MembersInjector<ZennenixMainActivity> zennenixMainActivityMembersInjector;
    private MembersInjector<DummySectionFragment> dummySectionFragmentMembersInjector;
    private MembersInjector<Zennenix> zennenixMembersInjector;
    private MembersInjector<ZennenixLinkMovementMethod> zennenixLinkMovementMethodMembersInjector;
    private MembersInjector<HostAppRunningStatusReceiver> hostAppRunningStatusReceiverMembersInjector;
    private MembersInjector<BluetoothStatusChangeReceiver> bluetoothStatusChangeReceiverMembersInjector;
    private MembersInjector<ZennenixAPIParams> zennenixAPIParamsMembersInjector;

    /**
     * Instantiates a new Base component.
     *
     * @param builder the builder
     */
    private DaggerBaseComponent(Builder builder) {
        // The assert only runs when assertions are enabled; with them off, a null builder fails
        // inside initialize as soon as its modules are read.
        assert builder != null;
        initialize(builder);
    }

    /**
     * Builder builder.
     *
     * @return the builder
     */
    public static Builder builder() {
        // The returned Builder must be given an ApplicationComponent before build is called, or
        // build throws.
        return new Builder();
    }

    /**
     * Initialize.
     *
     * @param builder the builder
     */
    private void initialize(final Builder builder) {

        // Order matters here: each provider must be assigned before it is passed to a later
        // factory, because a factory receives the field's current value. For example, moving the
        // OkHttpClient line above the two interceptor lines would pass null providers into it.
        this.provideHttpLoggingInterceptorProvider =
                DoubleCheck.provider(NetworkModule_ProvideHttpLoggingInterceptorFactory.create(
                        builder.networkModule));
        this.provideInterceptorProvider =
                DoubleCheck.provider(NetworkModule_ProvideInterceptorFactory.create(builder.networkModule));
        // The client depends on both interceptors; because of DoubleCheck, Retrofit and any later
        // request for the client share one OkHttpClient.
        this.provideOkHttpClientProvider =
                DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(builder.networkModule,
                        provideHttpLoggingInterceptorProvider, provideInterceptorProvider));
        this.provideGsonProvider =
                DoubleCheck.provider(NetworkModule_ProvideGsonFactory.create(builder.networkModule));
        // The Converter.Factory is made from the shared Gson, the same Gson instance that is later
        // injected into the main activity, Zennenix and the link movement method.
        this.provideFactoryProvider =
                DoubleCheck.provider(NetworkModule_ProvideFactoryFactory.create(builder.networkModule,
                        provideGsonProvider));
        this.provideRetrofitProvider =
                DoubleCheck.provider(NetworkModule_ProvideRetrofitFactory.create(builder.networkModule,
                        provideOkHttpClientProvider, provideFactoryProvider));
        // The rest of the chain runs from Retrofit to ZennenixApiService to ZennenixRepository to
        // ZennenixService, so the first request for the service builds every earlier link once.
        this.provideZennenixApiServiceProvider =
                DoubleCheck.provider(ServiceModule_ProvideZennenixApiServiceFactory.create(builder.serviceModule,
                        provideRetrofitProvider));
        this.provideUserRepositoryProvider =
                DoubleCheck.provider(ServiceModule_ProvideUserRepositoryFactory.create(builder.serviceModule,
                        provideZennenixApiServiceProvider));
        this.provideZennenixServiceProvider =
                DoubleCheck.provider(ServiceModule_ProvideZennenixServiceFactory.create(builder.serviceModule,
                        provideUserRepositoryProvider));
        // This provider is not wrapped in DoubleCheck, so each get asks the ApplicationComponent
        // again, and whether callers share one SharedPreferences depends on that component. The
        // ApplicationComponent is read from the builder once, here, and kept in a final field.
        this.sharedPreferencesProvider = new Factory<SharedPreferences>() {
            private final ApplicationComponent applicationComponent = builder.applicationComponent;

            @Override
            public SharedPreferences get() {
                SharedPreferences provided = applicationComponent.sharedPreferences();
                // A null from the application component becomes a NullPointerException at
                // injection time instead of leaving a null field in the injected object.
                if (provided == null) {
                    throw new NullPointerException(
                            "Cannot return null from a non-@Nullable component method");
                }
                return provided;
            }
        };

        // The main activity and Zennenix (below) receive the same three providers: the service,
        // the preferences and Gson.
        this.zennenixMainActivityMembersInjector =
                ZennenixMainActivity_MembersInjector.create(provideZennenixServiceProvider, sharedPreferencesProvider,
                        provideGsonProvider);

        // The fragment, both receivers and ZennenixAPIParams receive only the preferences provider.
        this.dummySectionFragmentMembersInjector =
                DummySectionFragment_MembersInjector.create(sharedPreferencesProvider);

        this.zennenixMembersInjector =
                Zennenix_MembersInjector.create(provideZennenixServiceProvider, sharedPreferencesProvider,
                        provideGsonProvider);

        // The link movement method receives the service and Gson but no preferences provider.
        this.zennenixLinkMovementMethodMembersInjector =
                ZennenixLinkMovementMethod_MembersInjector.create(provideZennenixServiceProvider, provideGsonProvider);

        this.hostAppRunningStatusReceiverMembersInjector =
                HostAppRunningStatusReceiver_MembersInjector.create(sharedPreferencesProvider);

        this.bluetoothStatusChangeReceiverMembersInjector =
                BluetoothStatusChangeReceiver_MembersInjector.create(sharedPreferencesProvider);

        this.zennenixAPIParamsMembersInjector =
                ZennenixAPIParams_MembersInjector.create(sharedPreferencesProvider);
    }

    /**
     * Each inject method fills the fields of the given instance from the providers captured in
     * initialize; calling it again on the same object runs the injector again.
     */
    @Override
    public void inject(BluetoothStatusChangeReceiver bluetoothStatusChangeReceiver) {
        bluetoothStatusChangeReceiverMembersInjector.injectMembers(bluetoothStatusChangeReceiver);
    }

    @Override
    public void inject(HostAppRunningStatusReceiver hostAppRunningStatusReceiver) {
        hostAppRunningStatusReceiverMembersInjector.injectMembers(hostAppRunningStatusReceiver);
    }

    /**
     * Inject.
     *
     * @param zennenixAPIParams the zennenix api params
     */
    @Override
    public void inject(ZennenixAPIParams zennenixAPIParams) {
        zennenixAPIParamsMembersInjector.injectMembers(zennenixAPIParams);
    }


    @Override
    public void inject(Zennenix zennenix) {
        zennenixMembersInjector.injectMembers(zennenix);
    }

    @Override
    public void inject(ZennenixMainActivity mainActivity) {
        zennenixMainActivityMembersInjector.injectMembers(mainActivity);
    }

    @Override
    public void inject(ExitAppActivity mainActivity) {
        // No fields are injected for ExitAppActivity; a typed no-op injector keeps the interface
        // method callable without doing anything.
        MembersInjectors.<Object>noOp().injectMembers(mainActivity);
    }

    @Override
    public void inject(DummySectionFragment dummySectionFragment) {
        dummySectionFragmentMembersInjector.injectMembers(dummySectionFragment);
    }

    @Override
    public void inject(ZennenixLinkMovementMethod zennenixLinkMovementMethod) {
        zennenixLinkMovementMethodMembersInjector.injectMembers(zennenixLinkMovementMethod);
    }


    /**
     * The type Builder.
     */
    public static final class Builder {
        /**
         * The two modules are optional and get defaults in build, but applicationComponent has no
         * default.
         */
        private NetworkModule networkModule;
        private ServiceModule serviceModule;
        private ApplicationComponent applicationComponent;

        /**
         * Instantiates a new Builder.
         */
        private Builder() {
        }

        /**
         * Network module builder.
         *
         * @param networkModule the network module
         * @return the builder
         */
        public Builder networkModule(NetworkModule networkModule) {
            // Each setter rejects null through Preconditions.checkNotNull, so a null argument
            // fails here rather than later in initialize.
            this.networkModule = Preconditions.checkNotNull(networkModule);
            return this;
        }

        /**
         * Service module builder.
         *
         * @param serviceModule the service module
         * @return the builder
         */
        public Builder serviceModule(ServiceModule serviceModule) {
            this.serviceModule = Preconditions.checkNotNull(serviceModule);
            return this;
        }

        /**
         * Application component builder.
         *
         * @param applicationComponent the application component
         * @return the builder
         */
        public Builder applicationComponent(ApplicationComponent applicationComponent) {
            this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
            return this;
        }

        /**
         * Build base component.
         *
         * @return the base component
         */
        public BaseComponent build() {
            // For example, builder().applicationComponent(c).build() creates new NetworkModule and
            // ServiceModule instances, while builder().build() throws an IllegalStateException
            // naming ApplicationComponent.
            if (networkModule == null) {
                this.networkModule = new NetworkModule();
            }
            if (serviceModule == null) {
                this.serviceModule = new ServiceModule();
            }
            if (applicationComponent == null) {
                throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
            }
            // Each build returns a fresh component, so two builds have separate DoubleCheck caches
            // and therefore separate OkHttpClient, Retrofit and service instances.
            return new DaggerBaseComponent(this);
        }
    }
}
