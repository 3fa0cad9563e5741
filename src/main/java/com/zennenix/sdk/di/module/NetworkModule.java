/*
 * Builds the HTTP stack the SDK talks through. A header interceptor and a logging interceptor go
 * into an OkHttpClient, and a Gson instance goes into a converter factory. The client and the
 * converter then go into a Retrofit instance aimed at ZennenixConstant.API_URL. The providers
 * share nothing except the objects passed to them as parameters.
 */
package com.zennenix.sdk.di.module;

import com.zennenix.sdk.di.scope.ApplicationScope;
import com.zennenix.sdk.util.ZennenixConstant;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkModule {
  /**
   * Pattern Gson uses for Date fields: two-digit day, two-digit month and four-digit year,
   * separated by dots.
   */
  private static final String DATE_FORMAT = "dd.MM.yyyy";

  @ApplicationScope Interceptor provideInterceptor() {
    // header() replaces any Content-Type already set rather than adding a second one, and the
    // changed copy is what goes down the chain.
    return chain -> {
      Request.Builder builder =
          chain.request()
              .newBuilder()
              .header("Content-Type", "application/json");
      Request request = builder.build();
      return chain.proceed(request);
    };
  }

  @ApplicationScope HttpLoggingInterceptor provideHttpLoggingInterceptor() {
    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
    // At level NONE this interceptor passes requests and responses through without logging
    // anything.
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

    return loggingInterceptor;
  }

  @ApplicationScope OkHttpClient provideOkHttpClient(HttpLoggingInterceptor loggingInterceptor,
      Interceptor interceptor) {
    // Connect, write and read each give up after 15 seconds. Interceptors run in the order added,
    // so the logging one sees the request before the Content-Type header is set.
    return new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .addInterceptor(interceptor)
        .build();
  }

  @ApplicationScope Gson provideGson() {
    return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
  }


  @ApplicationScope Converter.Factory provideFactory(Gson gson) {
    return GsonConverterFactory.create(gson);
  }

  @ApplicationScope Retrofit provideRetrofit(OkHttpClient okHttpClient,
      Converter.Factory factory) {
    Retrofit.Builder retrofit = new Retrofit.Builder();
    // The request bodies are JSON texts built by the SDK: they go out as they are, ahead of the
    // Gson converter, which would encode a String body a second time as a JSON string.
    retrofit.baseUrl(ZennenixConstant.API_URL).addConverterFactory(new Converter.Factory() {
      @Override public Converter<?, RequestBody> requestBodyConverter(Type type,
          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit r) {
        // Returning null for any type other than String makes Retrofit fall through to the next
        // factory, the Gson one added after this one.
        return type == String.class ? (Converter<String, RequestBody>) body ->
            RequestBody.create(MediaType.parse("application/json"), body) : null;
      }
    }).addConverterFactory(factory).client(okHttpClient);
    return retrofit.build();
  }
}
