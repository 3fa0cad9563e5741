package com.zennenix.sdk.core.di

import okhttp3.Interceptor
import okhttp3.Response

/** Marks every SDK call as JSON and names the SDK version. */
object HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("X-Zennenix-Sdk-Version", ZennenixDataSender.sdkVersion)
                .build()
        )
}
