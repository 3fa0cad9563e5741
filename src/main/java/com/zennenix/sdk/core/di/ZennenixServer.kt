package com.zennenix.sdk.core.di

/**
 * Where the Zennenix SDK server is reached. The system property "zennenix.sdk.baseUrl" (e.g.
 * http://127.0.0.1:8098/ for a local test server) overrides the default; a test can also set
 * [baseUrl] before ZennenixSDK.application() builds the network client.
 */
object ZennenixServer {
    const val BASE_URL = "https://sdk.example/web/"

    @JvmStatic
    var baseUrl: String = System.getProperty("zennenix.sdk.baseUrl") ?: BASE_URL
}
