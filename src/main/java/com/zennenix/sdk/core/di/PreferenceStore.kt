package com.zennenix.sdk.core.di

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.zennenix.sdk.core.Zennenix
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs runtime permission requests one at a time; pendingRequest holds the request in flight and
 * is null when none is.
 */
class PreferenceStore {

    private val TAG: String by lazy { PreferenceStore::class.java.simpleName }

    internal val pendingRequest = AtomicReference<PendingRequest?>()

    @Inject
    lateinit var context: Context

    @Inject
    lateinit var sdkService: SdkService

    init {
        // The injected fields are filled here, so Zennenix.component must be ready before any
        // instance is built.
        Zennenix.component.inject(this)
    }

    fun isPermissionDenied(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_DENIED
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Hands the in-flight request a new continuation, so a caller can wait again for its result;
     * throws when no request is in flight.
     */
    suspend fun awaitPendingResult(): PermissionRequestResult {
        val request = pendingRequest.get()
            ?: error("there is no request in progress")
        // Clears the slot once this waiter has its result or is cancelled, so a new request can
        // start.
        try {
            return request.resumeAwait()
        } finally {
            pendingRequest.set(null)
        }
    }

    fun splitByPermission(context: Context, permissions: Array<String>): PermissionOutcome {
        // Keyed by the checkSelfPermission status; an empty array gives two empty lists, and
        // duplicates stay as repeated entries.
        val grouping = permissions.groupBy { permission ->
            ContextCompat.checkSelfPermission(context, permission)
        }
        val denied = grouping[PackageManager.PERMISSION_DENIED] ?: emptyList()
        val granted = grouping[PackageManager.PERMISSION_GRANTED] ?: emptyList()
        return PermissionOutcome(
            granted,
            denied
        )
    }

    /**
     * Suspending function that requests the given [permissions].
     *
     * Note that the requests are resolved one at a time. Another call to this
     * method during a pending request throws an error.
     */
    suspend fun requestPermissions(
        activity: Activity,
        permissions: Array<String>
    ): PermissionRequestResult {

        val permissionOutcome = splitByPermission(activity, permissions)

        if (permissionOutcome.deniedPermissions.isEmpty()) {
            // fast-track the result since we don't need to request anything anyway
            return PermissionRequestResult(
                permissionOutcome.grantedPermissions,
                permissionOutcome.deniedPermissions,
            )
        }

        val pending = PendingRequest(activity, permissionOutcome)
        // Atomic claim of the single slot: a second caller fails here while the first keeps its
        // request.
        if (!pendingRequest.compareAndSet(null, pending)) {
            error("Can't request permission while another request in progress")
        }
        // Frees the slot once the result arrives or the caller is cancelled, so overlapping calls
        // keep failing until then.
        try {
            return pending.awaitPermissionResult()
        } finally {
            pendingRequest.set(null)
        }
    }



    /**
     * Own Job on the Main dispatcher by default, so launched work is tied to this request rather
     * than the caller.
     */
    internal class PendingRequest(
        context: Context,
        val request: PermissionOutcome,
        val requesterFactory: PermissionRequesterFactory = PermissionRequesterFactory.defaultFactory(),
        val dispatcher: CoroutineDispatcher = Dispatchers.Main,
    ) : CoroutineScope {

        // to check what we've asked and what is left and decode what is given back
        val pendingPermissions = mutableSetOf<String>()
        val grantedPermissions = mutableSetOf<String>()
        val deniedPermissions = mutableSetOf<String>()

        private val contextRef = WeakReference(context)

        private val job = Job()

        override val coroutineContext: CoroutineContext
            get() = dispatcher + job

        // we can get a new coroutine scope but we want to inherit the right continuation from
        // the outside when we are requesting a check
        lateinit var requester: PermissionRequester
        lateinit var continuation: CancellableContinuation<PermissionRequestResult>


        /**
         * Resumes only when every asked permission is sorted into granted or denied; isActive
         * stops a second resume or one after cancellation.
         */
        fun checkCompletion() {
            if (pendingPermissions.isEmpty() == false) {
                // still missing something but don't assume anything
                return
            }
            // else: the requested permissions are all in one of the bins so the
            // request is over
            if (continuation.isActive) {
                // first the call and then the signal this way
                requester.finish()
                continuation.resume(
                    PermissionRequestResult(
                        grantedPermissions,
                        deniedPermissions
                    )
                )
            }
        }

        fun onPermissionGranted(permissions: Collection<String>) {
            // Results may arrive in several batches; each batch narrows the pending set.
            pendingPermissions.removeAll(permissions)
            grantedPermissions.addAll(permissions)
            checkCompletion()
        }

        fun onPermissionDenied(permissions: Collection<String>) {
            pendingPermissions.removeAll(permissions)
            deniedPermissions.addAll(permissions)
            checkCompletion()
        }

        suspend fun awaitPermissionResult(): PermissionRequestResult {
            // The activity is held weakly; once it is gone the initial split is returned without
            // asking.
            val context = contextRef.get()
                // there is no context, no point to considering more
                ?: return PermissionRequestResult(
                    request.grantedPermissions,
                    request.deniedPermissions
                )

            return suspendCancellableCoroutine { continuation ->
                this.continuation = continuation
                // Registered before launching, so a cancel during the request is still handled.
                continuation.invokeOnCancellation(CancelHandler(this))

                // Only denied permissions are asked; already granted ones go straight to the
                // granted bin.
                pendingPermissions.addAll(request.deniedPermissions)
                grantedPermissions.addAll(request.grantedPermissions)

                launchRequest(context)
            }
        }

        suspend fun resumeAwait(): PermissionRequestResult {
            // only if there is a request so the property exists
            check(::requester.isInitialized) {
                "trying to resume a request that doesn't exist"
            }

            return suspendCancellableCoroutine { continuation ->
                this.continuation = continuation
                // Later results resume this newest continuation.
                continuation.invokeOnCancellation(CancelHandler(this))
            }
        }

        fun launchRequest(context: Context) {
            // runs in this request's own scope
            launch {
                RequestTask(this@PendingRequest, context)()
            }
        }
    }

}
