/*
 * Hosts a runtime-permission request for code outside the activity. A caller stores a
 * CompletableDeferred with setPending before the activity starts, and onPostCreate completes it
 * with this activity as the PermissionRequester. The caller then calls askPermissions and reads
 * the outcome from eventChannel, fed by onRequestPermissionsResult. The deferred lives in a
 * companion field, so every instance shares it, and it is cleared both after delivery and in
 * finish.
 */
package com.zennenix.sdk.core.ui.permission

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.di.ZennenixComponent
import com.zennenix.sdk.core.di.PermissionRequestResult
import com.zennenix.sdk.core.di.PermissionRequester
import com.zennenix.sdk.core.di.PermissionViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Tags requests from askPermissions so onRequestPermissionsResult ignores results for any other
 * code.
 */
private const val REQUEST_CODE = 6734

internal class PermissionActivity : FragmentActivity(), ActivityCompat.OnRequestPermissionsResultCallback,
    PermissionRequester {
    lateinit var viewModel: PermissionViewModel
    private val TAG by lazy { PermissionActivity::class.java.simpleName }

    init {
        (Zennenix.component as ZennenixComponent).inject(this)
    }

    /**
     * Reads viewModel, so it must not be used before onCreate has set it.
     */
    override val eventChannel: ReceiveChannel<PermissionRequestResult>
        get() = viewModel.channel

    override fun finish() {
        super.finish()
        // After the close, receivers of eventChannel see the channel end, and a later trySend
        // fails instead of delivering.
        viewModel.channel.close()
        pendingResult = null
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_NOT_TOUCHABLE lets touches pass through this window, so the activity itself takes
        // no input while the system dialog is up.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The view model, and so the channel, is kept by the ViewModel store across configuration
        // changes, while the activity instance is recreated.
        viewModel = ViewModelProviders.of(this).get(PermissionViewModel::class.java)
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after onCreate, so viewModel is already set when the caller receives
        // this requester.
        pendingResult?.complete(this)
        pendingResult = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) {
            val granted = arrayListOf<String>()
            val permissionsDenied = arrayListOf<String>()
            // Permissions and grantResults are matched by index. A result code other than granted,
            // denied or -2 puts the permission in neither list.
            permissions.forEachIndexed { index, s ->
                val result = grantResults[index]
                when (result) {
                    // -2: denied through an app op
                    PackageManager.PERMISSION_DENIED, -2 -> permissionsDenied.add(s)
                    PackageManager.PERMISSION_GRANTED -> granted.add(s)
                }
            }
            // trySend does not suspend, so this main-thread callback never waits on the receiver.
            viewModel.channel.trySend(PermissionRequestResult(granted, permissionsDenied))
        }
    }

    override fun askPermissions(vararg permissions: String) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
    }

    companion object {
        /**
         * Must be set before the activity launches, otherwise onPostCreate has nothing to complete
         * and the caller never gets a requester.
         */
        private var pendingResult: CompletableDeferred<PermissionRequester>? = null

        fun setPending(deferred: CompletableDeferred<PermissionRequester>?) {
            pendingResult = deferred
        }
    }
}
