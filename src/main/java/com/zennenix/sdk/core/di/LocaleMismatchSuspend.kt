/*
 * Returns true when zennenixUtils.locale differs from the value stored in prefs under user_locale.
 */
package com.zennenix.sdk.core.di

internal suspend fun ZennenixDataManager.localeMismatchSuspend(): Boolean {
    // composed for diagnostics only
    "new local: ${zennenixUtils.locale } - old local: ${prefs["user_locale",""] as String}"

    return zennenixUtils.locale != prefs["user_locale",""] as String
}
