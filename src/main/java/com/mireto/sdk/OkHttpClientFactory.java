package com.mireto.sdk;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class OkHttpClientFactory {
    /**
     * Name of the Builder field that holds the CertificatePinner. It is cached after a successful
     * scan, and "certificatePinner" is tried while it is null.
     */
    public static String certificatePinnerFieldName;

    /**
     * Returns an instrumented OkHttpClient.
     *
     * @return an instrumented OkHttpClient object
     */
    public static OkHttpClient createOkHttpClient() {
        return createOkHttpClient(new OkHttpClient.Builder());
    }

    /**
     * Returns an instrumented OkHttpClient based on the provided builder.
     *
     * @param builder OkHttpClient Builder object
     *
     * @return an instrumented OkHttpClient object based on the provided Builder.
     */
    public static OkHttpClient createOkHttpClient(OkHttpClient.Builder builder) {
        // Replaces any pool already on the builder: at most 5 idle connections, each kept for 50
        // seconds.
        builder.connectionPool(new ConnectionPool(5, 50L, TimeUnit.SECONDS));

        InstrumentationInterceptor instrumentationInterceptor = null;
        List<Interceptor> networkInterceptors = builder.networkInterceptors();
        // Reusing an existing InstrumentationInterceptor keeps repeated calls on the same builder
        // from adding a second one.
        for (Interceptor interceptor : networkInterceptors) {
            if (interceptor instanceof InstrumentationInterceptor) {
                instrumentationInterceptor = (InstrumentationInterceptor) interceptor;
                break;
            }
        }
        if (instrumentationInterceptor == null) {
            instrumentationInterceptor = new InstrumentationInterceptor(CFMobileSdk.getInstance());
            builder.addNetworkInterceptor(instrumentationInterceptor);
        }

        ProxySelector proxySelector = ProxySelector.getDefault();
        builder.proxySelector(ProxySelector.getDefault());
        // Success is judged only by whether the process-wide default selector is a ProxyRouter.
        if (proxySelector instanceof ProxyRouter) {
            SdkLogger.logInfo("OkHttp3", "`createOkHttp3Client` successfully instrumented OkHttpClient.");
        } else {
            SdkLogger.logInfo("OkHttp3", "`createOkHttpClient3` unsuccessful. Requests will not be accelerated for this OkHttpClient.");
        }

        // checks if certificatePinner can be set on builder based on the field this is stored in
        // if the okhttp versioning changes, this field name may change
        boolean canSetCertificatePinner;
        String fieldString = "certificatePinner";
        if (certificatePinnerFieldName != null) {
            fieldString = certificatePinnerFieldName;
        }
        try {
            Field certificatePinner = null;
            try {
                certificatePinner = OkHttpClient.Builder.class.getDeclaredField(fieldString);
                certificatePinner.setAccessible(true);
            } catch (NoSuchFieldException eNSF) {
                // the cached name isn't found, so look for the field holding a CertificatePinner
                for (Field f : OkHttpClient.Builder.class.getDeclaredFields()) {
                    boolean accessible = f.isAccessible();
                    f.setAccessible(true);
                    if (f.get(builder) instanceof CertificatePinner) {
                        certificatePinner = f;
                        certificatePinnerFieldName = f.getName();
                        break;
                    }
                    if (!accessible) f.setAccessible(false);
                }
            }
            canSetCertificatePinner = certificatePinner != null;
            if (canSetCertificatePinner) {
                Object certificatePinnerField = certificatePinner.get(builder);
                // a non-default pinner supplied by the caller is left untouched
                if (certificatePinnerField instanceof CertificatePinner
                        && !certificatePinnerField.equals(CertificatePinner.DEFAULT)) {
                    canSetCertificatePinner = false;
                }
            }
        } catch (IllegalAccessException e) {
            canSetCertificatePinner = false;
        }

        // The socket factory is replaced only when the SDK is initialized, a factory exists, and
        // the pinner is absent or default. Otherwise the interceptor is set to bypass and the
        // client is built unchanged.
        final SslAccelerator sslAccelerator = CFMobileSdk.getInstance().sslAccelerator;
        if (sslAccelerator == null) {
            SdkLogger.logError("OkHttp3", "Please call CFMobile.initialize() before using the `createOkHttp3Client` API.");
            instrumentationInterceptor.bypass = true;
        } else if (sslAccelerator.getSocketFactory() == null) {
            SdkLogger.logDebug("OkHttp3", "ExampleCo cannot accelerate this OkHttpClient object this session. The cached configuration was missing/invalidated and settings are in process of updating.");
            instrumentationInterceptor.bypass = true;
        } else {
            if (canSetCertificatePinner) {
                builder.sslSocketFactory(sslAccelerator.getSocketFactory(), sslAccelerator.trustManager);
            } else {
                instrumentationInterceptor.bypass = true;
            }
        }

        return builder.build();
    }
}
