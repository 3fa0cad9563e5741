package com.zennenix.sdk.core.di

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.zennenix.sdk.core.ui.permission.PermissionActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** The permission manager under the names ServiceModule and ActivityTransitionManager use. */
typealias PermissionRequester3 = PreferenceStore
typealias ZennenixPermissionManager = PreferenceStore

/** The outcome of a permission request. */
data class PermissionRequestResult(
    val grantedPermissions: Collection<String>,
    val deniedPermissions: Collection<String>
)

/** Permissions split by their current state, before anything is asked. */
data class PermissionOutcome(
    val grantedPermissions: List<String>,
    val deniedPermissions: List<String>
)

/** Something that can ask the user for permissions and reports each answer on [eventChannel]. */
interface PermissionRequester {
    val eventChannel: ReceiveChannel<PermissionRequestResult>

    fun askPermissions(vararg permissions: String)

    fun finish()
}

/** Makes the [PermissionRequester] a request asks through. */
interface PermissionRequesterFactory {
    suspend fun create(context: Context): PermissionRequester

    companion object {
        /** Asks through the invisible PermissionActivity, started from the given context. */
        fun defaultFactory(): PermissionRequesterFactory = ActivityRequesterFactory
    }
}

private object ActivityRequesterFactory : PermissionRequesterFactory {
    override suspend fun create(context: Context): PermissionRequester {
        val requester = CompletableDeferred<PermissionRequester>()
        PermissionActivity.setPending(requester)
        val intent = Intent(context, PermissionActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return requester.await()
    }
}

/** Holds PermissionActivity's result channel across configuration changes. */
class PermissionViewModel : ViewModel() {
    val channel = Channel<PermissionRequestResult>(Channel.UNLIMITED)
}

/**
 * Runs one pending request: gets a requester, asks the still denied permissions and sorts every
 * answer into the request until the requester's channel closes.
 */
internal class RequestTask(
    private val request: PreferenceStore.PendingRequest,
    private val context: Context
) {
    suspend operator fun invoke() {
        val requester = request.requesterFactory.create(context)
        request.requester = requester
        try {
            requester.askPermissions(*request.pendingPermissions.toTypedArray())
            for (result in requester.eventChannel) {
                request.onPermissionGranted(result.grantedPermissions)
                request.onPermissionDenied(result.deniedPermissions)
            }
        } finally {
            // also closes the requester when the request was cancelled
            requester.finish()
        }
    }
}

/** Cancels the request's own scope (and so its RequestTask) when its waiter is cancelled. */
internal class CancelHandler(private val request: PreferenceStore.PendingRequest) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        request.cancel()
    }
}
