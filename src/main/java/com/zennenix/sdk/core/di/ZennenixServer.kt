package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.BuildConfig

/**
 * Where the Zennenix SDK server is reached: the build's setting BuildConfig.BASE_URL (pom.xml's
 * zennenix.url). A test can also set [baseUrl] before ZennenixSDK.application() builds the network
 * client.
 */
object ZennenixServer {
    @JvmStatic
    var baseUrl: String = BuildConfig.BASE_URL
}
