/*
 * Turns a user's tap on a template component or push-only notification into server reports, an
 * app-internal broadcast and a local effect: closing the template activity, dialing, showing the
 * info and feedback dialogs, building a screenshot notification, or opening a custom tab. The init
 * block fills the injected fields through DependencyInjector from the SDK's DaggerSdkComponent, so
 * Zennenix.component must be set before construction. handleAction is the entry point; it picks
 * the ids and action, reports interactions, broadcasts, then dispatches on the action type string.
 * Several methods cast their Context to Activity, so callers must pass an Activity.
 */
package com.zennenix.sdk.core.di

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.R
import com.zennenix.sdk.core.service.models.Action
import com.zennenix.sdk.core.service.models.Component
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.service.models.Template
import com.zennenix.sdk.core.service.models.hasPushOnlyContent
import com.zennenix.sdk.core.service.models.hasTemplate
import com.zennenix.sdk.core.service.models.isDemo

import dagger.internal.Preconditions

import javax.inject.Inject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Template Controller
 *
 * Controla el flujo de la aplicación cuando se requieren realizar acciones dentro de un Template.
 *
 * @property TAG String que se utiliza para identificar la clase
 * @property zennenixNotificationManager NotificationPresenter encargado de crear y mostrar notificaciones
 * @property zennenixUtils DeviceInfo
 * @property zennenixApiManager ZennenixDataSender encargado de envíar interacciones al servidor de Zennenix
 * @property zennenixDataManager ZennenixDataManager
 * @property preferences PermissionRequester3
 */
class TemplateController {
    /**
     * Computed on first access through the TagProvider delegate and used as the log tag.
     */
    private val TAG by lazy(TagProvider)

    /**
     * These lateinit fields are expected to be filled by the DependencyInjector.inject calls in
     * init; reading one that was never set throws UninitializedPropertyAccessException.
     */
    @Inject internal lateinit var zennenixNotificationManager: NotificationPresenter
    @Inject internal lateinit var zennenixUtils: DeviceInfo
    @Inject internal lateinit var zennenixApiManager: ZennenixDataSender
    @Inject internal lateinit var zennenixDataManager: ZennenixDataManager
    @Inject internal lateinit var preferences: PermissionRequester3

    /**
     * Template Controller Enum
     *
     * Lista de todas las acciones que se pueden controlar
     */
    enum class ActionType(val type: String) {
        /**
         * handleAction compares Action.type with these strings exactly; a type not listed here, or
         * a null action, runs no local effect.
         */
        CALL("call"),
        CLOSE("close"),
        INFO("info"),
        SCREENSHOT("screenshot"),
        URL("url")
    }

    enum class ContentType(val type: String) {
        IMAGE("image"),
        WEB("web")
    }

    /**
     * Template Controller Feedback enum
     *
     * Lista todas las acciones que se pueden realizar luego de haberse mostrado el cartel de los 3 puntitos.
     */
    enum class FeedbackLabel(val label: String) {
        FEEDBACK_INFO_POSITIVE("infoLike"),
        FEEDBACK_INFO_CLOSE("infoClose"),
        FEEDBACK_INFO_NEGATIVE_ALWAYS("infoHideAlways"),
        FEEDBACK_INFO_NEGATIVE_IRRELEVANT("infoHideIrrelevant"),
        FEEDBACK_INFO_NEGATIVE_DISTURBING("infoHideDisturbing"),
        FEEDBACK_INFO_CANCEL("infoHideCancel")
    }

    /**
     * The cast throws ClassCastException unless Zennenix.component is a DaggerSdkComponent, and
     * each checkNotNull throws NullPointerException with the given message if a provider returns
     * null.
     */
    init {
        val sdkComponent = Zennenix.component as DaggerSdkComponent
        DependencyInjector.inject(this, Preconditions.checkNotNull(
                sdkComponent.applicationComponent.deviceInfo(),
                "Cannot return null from a non-@Nullable component method"))
        DependencyInjector.inject(this, Preconditions.checkNotNull(
                sdkComponent.applicationComponent.zennenixDataSender(),
                "Cannot return null from a non-@Nullable component method"))
        DependencyInjector.inject(this, Preconditions.checkNotNull(
                sdkComponent.applicationComponent.permissionRequester(),
                "Cannot return null from a non-@Nullable component method"))
        DependencyInjector.inject(this, Preconditions.checkNotNull(
                sdkComponent.applicationComponent.zennenixDataManager(),
                "Cannot return null from a non-@Nullable component method"))
        DependencyInjector.inject(this, Preconditions.checkNotNull(
                sdkComponent.applicationComponent.notificationPresenter(),
                "Cannot return null from a non-@Nullable component method"))
    }

    /**
     * Cierra el Template
     *
     * @param context Context
     */
    fun closeTemplate(context: Context?) {
        (context as Activity).finish()
        if (!Zennenix.isAppAlive) {
            val tag = TAG
            val message = "closeTemplate - isAppAlive: ${Zennenix.isAppAlive}"
        }
    }

    /**
     * Muestra el dialogo de un feedback recibido.
     *
     * @param context Context
     */
    fun showThanksDialog(context: Context) {
        // Only the title is set; the other five arguments are null, so the dialog has no buttons
        // or callbacks and closes by timer or by the user dismissing it.
        val infoThanksDialog = zennenixUtils.showAlertDialog(
            context,
            R.string.feedback_info_thanks,
            null,
            null,
            null,
            null,
            null
        )
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread; the runnable fires after 1000 ms.
        val dismissHandler = Handler()
        val dismissRunnable = DelayedDismissRunnable(infoThanksDialog)
        dismissHandler.postDelayed(dismissRunnable, 1000)
        // The listener gets the same handler and runnable, tying the pending timed dismissal to
        // the dialog's own dismissal.
        infoThanksDialog
                .setOnDismissListener(DialogDismissListener(dismissHandler, dismissRunnable))
    }

    /**
     * Opciones de motivos para enviar cuando se clickea el boton de los tres puntitos
     *
     * @param context Context
     * @param notification Notification
     */
    fun buildFeedbackDialog(
        context: Context,
        notification: Notification,
        template: Template?,
        component: Component?
    ) {
        // Options appear in this order: hide always, irrelevant, disturbing.
        val choiceItems = arrayOf(
            context.getString(R.string.feedback_info_negativeAlways),
                context.getString(R.string.feedback_info_negativeIrrelevant),
                context.getString(R.string.feedback_info_negativeDisturbing)
        )
        // The cancel label fills one button slot; FeedbackOptionListener carries the controller,
        // context, notification, component and template so a choice can be acted on later.
        zennenixUtils.showChoiceDialog(
                context,
                R.string.feedback_info_negative,
                null,
                null,
                null,
                R.string.feedback_info_cancel,
                choiceItems,
                FeedbackOptionListener(this, context, notification, component, template)
        )
    }

    /**
     * Abre una URL en el navegador genérico
     *
     * @param context Context
     * @param uri Uri
     * @param requestCode Int
     */
    fun openUriInternal(context: Context?, uri: Uri, requestCode: Int) {
        // Round-trips through toString to trim surrounding whitespace, so a value of " x " is
        // parsed as "x".
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString().trim()))
        // NEW_TASK with CLEAR_TOP starts the viewer in its own task and clears activities above an
        // existing instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The cast throws ClassCastException unless context is an Activity; the result returns to
        // that activity's onActivityResult with requestCode.
        ActivityCompat.startActivityForResult(context as Activity, intent, requestCode, null)
    }

    /**
     * Captura el template como un screenshot y muestra una notificación con la imagen capturada.
     *
     * @param activity Activity
     */
    fun buildScreenshotNotification(activity: Activity) {
        // Any failure in capture, saving, URI lookup or notifying is caught and only printed, so
        // the coroutines in sendScreenshot and handleAction never see it.
        try {
            // Only the view with id templateConstraintLayout is captured, so the activity must be
            // showing the template layout.
            val targetView = activity.findViewById<View>(R.id.templateConstraintLayout)
            val bitmap = zennenixUtils.captureView(targetView, Color.parseColor("#fff5f5f5"))
            val uri = zennenixUtils.saveBitmap(activity, bitmap)
            // The saved file is exposed through a FileProvider whose authority is the package name
            // plus ".camera", which must match a provider the app declares; the read grant lets
            // the viewer open it as a JPEG.
            val templateIntent = Intent().setDataAndType(FileProvider.getUriForFile(activity, activity.packageName + ".camera", uri), "image/jpeg")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val colourName = zennenixDataManager.getNotificationColorName().toString()
            val smallIcon = zennenixDataManager.getNotificationSmallIcon()
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val title = activity.resources.getString(R.string.screenshot_notification_title)
            val contentText = activity.resources.getString(R.string.screenshot_notification_text)

            // The same bitmap that was saved to the file is also passed to the notification.
            zennenixNotificationManager
                    .createAndNotify(
                            activity,
                            5589,
                            templateIntent,
                            smallIcon,
                            bitmap,
                            title,
                            contentText,
                            colourName,
                            alarmSound,
                            null
                    )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Captura el template en una corrutina fuera del hilo que llama, una vez concedido el permiso de
     * almacenamiento (requestWriteStoragePermission).
     *
     * @param activity Activity
     */
    fun sendScreenshot(activity: Activity) {
        // GlobalScope ties the work to no lifecycle and runs it on Dispatchers.Default, so the
        // capture can outlive the activity.
        GlobalScope.launch { buildScreenshotNotification(activity) }
    }

    /**
     * Sin permiso de almacenamiento no se captura nada.
     */
    fun onStoragePermissionDenied() {
        // Only logs; no capture is attempted.
        Log.d(TAG, "Screenshot not taken: storage permission denied")
    }

    /**
     *
     * Maneja todos los tipos de acción seleccionados por el usuario y envía los datos al servidor de Zennenix.
     *
     * @param context Context
     * @param notification Notification
     * @param template Template
     * @param component Component
     */
    fun handleAction(context: Context, notification: Notification, template: Template?, component: Component?) {
        // Each of these four values is assigned in every branch of the when below, so all are
        // definitely set before reporting.
        val action: Action?
        val templateId: String?
        val componentId: Int?
        val pushId: String?
        when {
            // A template notification requires non-null template and component; the component
            // supplies the action.
            notification.hasTemplate() -> {
                templateId = template!!.id
                action = component?.action
                componentId = component!!.id
                pushId = null
            }
            // A non-demo push-only tap therefore yields two interactions, VIEW here and then CLICK
            // below; a demo notification yields none.
            notification.hasPushOnlyContent() -> {
                templateId = null
                componentId = null
                pushId = notification.pushOnlyContent!!.id
                action = notification.pushOnlyContent.action
                if (!notification.isDemo())
                    zennenixApiManager.sendInteraction(
                        transactionId = notification.transactionId,
                        eventType = DeviceInfo.AdEventType.VIEW.type,
                        eventActionType = null,
                        eventActionValue = null,
                        eventPushId = pushId,
                        eventTemplateId = null,
                        eventComponentId = null,
                        eventFeedback = null
                    )
            }
            else -> {
                // Neither template nor push-only content: the CLICK is still reported with every
                // id and action field null, and no broadcast or local effect follows.
                pushId = null
                templateId = null
                componentId = null
                action = null
            }
        }

        if (!notification.isDemo())
            zennenixApiManager.sendInteraction(
                transactionId = notification.transactionId,
                eventType = DeviceInfo.AdEventType.CLICK.type,
                eventActionType = action?.type,
                eventActionValue = action?.value,
                eventPushId = pushId,
                eventTemplateId = templateId,
                eventComponentId = componentId,
                eventFeedback = action?.feedbackValue
            )

        // setPackage limits delivery to receivers in the host app; the extras mirror the action
        // fields sent with the CLICK interaction.
        if (action != null) {
            Intent().apply {
                setAction("com.zennenix.sdk.action.USER_INTERACTION")
                putExtra("com.zennenix.sdk.USER_INTERACTION_ACTION_TYPE", action.type)
                putExtra("com.zennenix.sdk.USER_INTERACTION_ACTION_VALUE", action.value)
                putExtra("com.zennenix.sdk.USER_INTERACTION_ACTION_FEEDBACK_VALUE", action.feedbackValue)
                setPackage(context.packageName)
            }.also(context::sendBroadcast)
        }
        val actionType = action?.type
        when {
            // CALL and URL finish the template before handing off to the dialer or browser,
            // whereas INFO and SCREENSHOT keep it open because they work on it.
            actionType == ActionType.CALL.type -> {
                closeTemplate(context)
                zennenixUtils.dialPhone(context, action!!.value, 2)
            }
            actionType == ActionType.CLOSE.type -> closeTemplate(context)
            // Only the neutral button, labelled with the negative-feedback string, gets a callback
            // (InfoDialogListener); the positive and close buttons get none here.
            actionType == ActionType.INFO.type -> {
                zennenixUtils.showAlertDialog(
                    context,
                    title = R.string.feedback_info_title,
                    message = R.string.feedback_info_message,
                    positiveButton = R.string.feedback_info_positive,
                    negativeButton = R.string.feedback_info_close,
                    neutralButton = R.string.feedback_info_negative,
                    neutralButtonCallback = InfoDialogListener(this, context, notification, component, template)
                )
            }
            actionType == ActionType.SCREENSHOT.type -> {
                // Same work as sendScreenshot; the cast to Activity happens inside the coroutine.
                GlobalScope.launch { buildScreenshotNotification(context as Activity) }
            }
            actionType == ActionType.URL.type -> {
                closeTemplate(context)
                // action is non-null here because its type matched.
                val uri = Uri.parse(action!!.value)
                val builder = CustomTabsIntent.Builder()
                builder.setShowTitle(true)
                builder.enableUrlBarHiding()
                builder.setStartAnimations(context, R.anim.enter_anim, R.anim.exit_anim)
                builder.setExitAnimations(context, R.anim.exit_anim, R.anim.enter_anim)
                // The toolbar takes the notification colour only when its name is non-empty;
                // otherwise the custom tab keeps its default colour.
                if (zennenixDataManager.getNotificationColorName().toString().isNotEmpty())
                    builder.setToolbarColor(Color.parseColor(zennenixDataManager.getNotificationColorName().toString()))
                val intent = builder.build()
                // The keep-alive extra names KeepAliveService in this package so the browser can
                // bind to it while the tab is open.
                intent.intent.putExtra(
                    "android.support.customtabs.extra.KEEP_ALIVE",
                    Intent().setClassName(context.packageName, KeepAliveService::class.java.canonicalName!!)
                )
                // CustomTabsLauncher receives a FallbackAction built with this controller, the
                // context and 1.
                CustomTabsLauncher.launchCustomTab(
                    context as Activity,
                    intent,
                    uri,
                    FallbackAction(this, context, 1)
                )
            }
        }
    }
}
