/*
 * Builds the networking stack in three steps that are meant to be chained. The first is an OkHttp
 * client with 30-second timeouts and a header interceptor. Next comes a Retrofit instance over
 * that client, using Gson and the coroutine call adapter against ZennenixServer.baseUrl. Last is
 * the ZennenixApiService proxy created from that Retrofit. The class keeps no state, so each call
 * builds a new object.
 */
package com.zennenix.sdk.core.di

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkProvider() {

    fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply {
                // Level NONE keeps the logging interceptor in the chain but logs nothing.
                level = HttpLoggingInterceptor.Level.NONE
            })
            .addNetworkInterceptor(HeaderInterceptor)
            .build()
    }

    fun createRetrofit(
        gson: Gson,
        okHttpClient: OkHttpClient
    ): Retrofit {

        return Retrofit.Builder()
            .baseUrl(ZennenixServer.baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(okHttpClient)
            .build()
    }

    fun createApiService(retrofit: Retrofit): ZennenixApiService {
        return retrofit.create(ZennenixApiService::class.java)
    }
}
