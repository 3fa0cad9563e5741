package com.zennenix.sdk.core.di

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.GeofenceStatusCodes
import com.zennenix.sdk.core.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Device facts and helpers for the SDK: time, locale, advertising id, app state, dialogs,
 * screenshots and dialling.
 */
class DeviceInfo(val context: Context) {

    enum class AppState { FOREGROUND, BACKGROUND }

    enum class AdEventType(val type: String) {
        VIEW("view"),
        CLICK("click")
    }

    @Volatile
    private var appState = AppState.BACKGROUND

    val locale: String get() = Locale.getDefault().toString()

    fun isBelowApi18(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2

    fun setAppState(state: AppState) {
        appState = state
    }

    fun isAppInForeground(): Boolean = appState == AppState.FOREGROUND

    /** Minutes to milliseconds. */
    fun toMillis(minutes: Double): Long = (minutes * 60_000).toLong()

    fun getCurrentTimeMillis(): Long? = System.currentTimeMillis()

    fun formatDate(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))

    /**
     * The advertising id, or "" when Play services cannot give one. Blocking, so it runs on the IO
     * dispatcher.
     */
    suspend fun fetchDeviceInfo(): String = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getActivityTypeName(activityType: Int): String = when (activityType) {
        DetectedActivity.IN_VEHICLE -> "in_vehicle"
        DetectedActivity.ON_BICYCLE -> "on_bicycle"
        DetectedActivity.ON_FOOT -> "on_foot"
        DetectedActivity.RUNNING -> "running"
        DetectedActivity.STILL -> "still"
        DetectedActivity.TILTING -> "tilting"
        DetectedActivity.WALKING -> "walking"
        else -> "unknown"
    }

    /** Names the enter/exit of an activity transition event. */
    fun getGeofenceTransitionName(transitionType: Int): String = when (transitionType) {
        ActivityTransition.ACTIVITY_TRANSITION_ENTER -> "enter"
        ActivityTransition.ACTIVITY_TRANSITION_EXIT -> "exit"
        else -> "unknown"
    }

    /**
     * Shows a platform alert dialog; null ids leave that part out. The callback serves every button
     * shown; without one a button only closes the dialog.
     */
    fun showAlertDialog(
        context: Context,
        title: Int,
        message: Int?,
        positiveButton: Int?,
        negativeButton: Int?,
        neutralButton: Int?,
        neutralButtonCallback: DialogInterface.OnClickListener?
    ): AlertDialog =
        AlertDialog.Builder(context).apply {
            setTitle(title)
            message?.let { setMessage(it) }
            positiveButton?.let { setPositiveButton(it, neutralButtonCallback) }
            negativeButton?.let { setNegativeButton(it, neutralButtonCallback) }
            neutralButton?.let { setNeutralButton(it, neutralButtonCallback) }
        }.show()

    /** Like showAlertDialog, with a list of items; the listener gets the item index or the button. */
    fun showChoiceDialog(
        context: Context,
        title: Int,
        message: Int?,
        positiveButton: Int?,
        negativeButton: Int?,
        neutralButton: Int?,
        items: Array<String>,
        listener: DialogInterface.OnClickListener
    ): AlertDialog =
        AlertDialog.Builder(context).apply {
            setTitle(title)
            message?.let { setMessage(it) }
            setItems(items, listener)
            positiveButton?.let { setPositiveButton(it, listener) }
            negativeButton?.let { setNegativeButton(it, listener) }
            neutralButton?.let { setNeutralButton(it, listener) }
        }.show()

    /** Draws the view onto a bitmap of its size over the given background colour; it must exist. */
    fun captureView(view: View?, backgroundColor: Int): Bitmap {
        requireNotNull(view) { "no view to capture" }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return bitmap
    }

    /** Saves the bitmap as a JPEG in the app's pictures folder and returns the file. */
    fun saveBitmap(activity: Activity, bitmap: Bitmap): File {
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        folder.mkdirs()
        val file = File(folder, "zennenix_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** Opens the dialer with the number; the context must be an Activity. */
    fun dialPhone(context: Context, phoneNumber: String, requestCode: Int) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phoneNumber.trim()}"))
        ActivityCompat.startActivityForResult(context as Activity, intent, requestCode, null)
    }

    object GeofenceErrors {
        fun getErrorMessage(context: Context, exception: Exception): String {
            val resources = context.resources
            return when ((exception as? ApiException)?.statusCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> resources.getString(R.string.geofence_not_available)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> resources.getString(R.string.geofence_too_many_geofences)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> resources.getString(R.string.geofence_too_many_pending_intents)
                else -> resources.getString(R.string.unknown_geofence_error)
            }
        }
    }

    object ErrorReporter {
        fun report(context: Context, exception: Exception) {
            Log.e(safeTag(DeviceInfo::class.java), GeofenceErrors.getErrorMessage(context, exception), exception)
        }
    }
}

/** The same class under the name most SDK files use. */
typealias ZennenixUtils = DeviceInfo
