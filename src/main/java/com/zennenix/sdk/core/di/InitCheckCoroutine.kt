/*
 * Decides, when the SDK starts, whether pending data must be sent again. Data is sent if isInit is
 * true, if the refresh period has passed since init_request_time, or if a change flag named in the
 * init response's triggerParameters is set. If none of these holds, a success message is logged.
 */
package com.zennenix.sdk.core.di

import android.util.Log

import com.zennenix.sdk.core.Zennenix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Zennenix.initCheck(isInit: Boolean) {
    with(applicationComponent) {
        val dataManager = dataManager()
        val mTriggerParameters =
            dataManager.getInitResponse()?.initConditions?.triggerParameters
        // Falls back to 24 * 60.0 = 1440.0 when the init response or its refresh period is
        // missing; toMillis turns this into the delay compared below.
        val intervalInitRef = dataManager.getInitResponse()?.initConditions?.refreshPeriod
            ?: 24 * 60.0
        val delayInMillis =
            deviceInfo().toMillis(intervalInitRef)
        val initRequestTime = dataManager.prefs["init_request_time", 0L]
        // Example: with a delay of 86,400,000, a request time of 1,000 and a current time of
        // 86,401,000, compareTo returns 0 and isTimeUp is true. If currentTime is null, the elvis
        // yields 0, so isTimeUp is also true.
        val currentTime = deviceInfo().getCurrentTimeMillis()
        // A missing timestamp counts as time being up
        val isTimeUp: Boolean = (initRequestTime?.let { requestTime ->
            currentTime?.minus(requestTime)?.compareTo(delayInMillis)
        } ?: 0) >= 0
        // Each change flag is read from prefs only when its key appears in triggerParameters; with
        // no init response or no trigger list, every flag is false.
        val isIntegrationChanged =
            if (mTriggerParameters?.contains("integration_id") == true) {
                dataManager.prefs.get(
                    "integration_id_changed",
                    false
                )
            } else
                false
        val isAdsChanged = if (mTriggerParameters?.contains("optional_key") == true) {
            dataManager.prefs.get(
                "optional_key_changed",
                false
            )
        } else
            false
        val isPushTokenChanged: Boolean =
            if (mTriggerParameters?.contains("push_token") == true) {
                dataManager.prefs.get(
                    "push_token_changed",
                    false
                )
            } else
                false
        // The idfa trigger runs localeChangedSuspend on Dispatchers.Default, while the language
        // trigger calls localeMismatchSuspend on the caller's dispatcher.
        val advertisingIdChanged: Boolean =
            if (mTriggerParameters?.contains("idfa") == true) {
                withContext(Dispatchers.Default) {
                    dataManager.localeChangedSuspend()
                }
            } else
                false
        val isLanguageChanged: Boolean =
            if (mTriggerParameters?.contains("language") == true) {
                dataManager.localeMismatchSuspend()
            } else
                false

        // Any single condition is enough to call sendPendingData; none of the change flags is
        // reset here.
        if (isInit || isTimeUp || isIntegrationChanged || isAdsChanged || advertisingIdChanged || isPushTokenChanged || isLanguageChanged) {
            apiManager().sendPendingData()
        } else
            Log.i(TAG, "ZennenixSDK v4.1.1 initialized successfully!")
    }
}
