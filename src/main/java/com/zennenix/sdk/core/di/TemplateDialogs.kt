package com.zennenix.sdk.core.di

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import com.zennenix.sdk.core.service.models.Component
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.service.models.Template
import com.zennenix.sdk.core.service.models.isDemo

/** Closes the dialog if it is still showing. */
class DelayedDismissRunnable(private val dialog: Dialog) : Runnable {
    override fun run() {
        if (dialog.isShowing) dialog.dismiss()
    }
}

/** Drops the pending delayed dismiss once the dialog is closed another way. */
class DialogDismissListener(private val handler: Handler, private val runnable: Runnable) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        handler.removeCallbacks(runnable)
    }
}

/**
 * The info dialog's buttons: positive sends "infoLike" and thanks, negative sends "infoClose",
 * neutral opens the list of reasons to hide the ad.
 */
class InfoDialogListener(
    private val controller: TemplateController,
    private val context: Context,
    private val notification: Notification,
    private val component: Component?,
    private val template: Template?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                sendFeedback(controller, notification, template, component, TemplateController.FeedbackLabel.FEEDBACK_INFO_POSITIVE)
                controller.showThanksDialog(context)
            }
            DialogInterface.BUTTON_NEGATIVE ->
                sendFeedback(controller, notification, template, component, TemplateController.FeedbackLabel.FEEDBACK_INFO_CLOSE)
            DialogInterface.BUTTON_NEUTRAL ->
                controller.buildFeedbackDialog(context, notification, template, component)
        }
    }
}

/** The reasons list: items 0-2 are always / irrelevant / disturbing, the button cancels. */
class FeedbackOptionListener(
    private val controller: TemplateController,
    private val context: Context,
    private val notification: Notification,
    private val component: Component?,
    private val template: Template?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val label = when (which) {
            0 -> TemplateController.FeedbackLabel.FEEDBACK_INFO_NEGATIVE_ALWAYS
            1 -> TemplateController.FeedbackLabel.FEEDBACK_INFO_NEGATIVE_IRRELEVANT
            2 -> TemplateController.FeedbackLabel.FEEDBACK_INFO_NEGATIVE_DISTURBING
            else -> TemplateController.FeedbackLabel.FEEDBACK_INFO_CANCEL
        }
        sendFeedback(controller, notification, template, component, label)
        dialog?.dismiss()
        if (label != TemplateController.FeedbackLabel.FEEDBACK_INFO_CANCEL) controller.showThanksDialog(context)
    }
}

/** A feedback goes out as a CLICK of the "info" action carrying the label; demos send nothing. */
private fun sendFeedback(
    controller: TemplateController,
    notification: Notification,
    template: Template?,
    component: Component?,
    label: TemplateController.FeedbackLabel
) {
    if (notification.isDemo()) return
    controller.zennenixApiManager.sendInteraction(
        transactionId = notification.transactionId,
        eventType = DeviceInfo.AdEventType.CLICK.type,
        eventActionType = TemplateController.ActionType.INFO.type,
        eventActionValue = null,
        eventPushId = notification.pushOnlyContent?.id,
        eventTemplateId = template?.id,
        eventComponentId = component?.id,
        eventFeedback = label.label
    )
}
