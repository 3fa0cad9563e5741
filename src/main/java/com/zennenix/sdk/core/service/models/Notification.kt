package com.zennenix.sdk.core.service.models

import java.io.Serializable

/**
 * A notification sent by the Zennenix server, either inside a push ("content") or in an event
 * response. Serializable, because it travels in the "notification" Intent extra.
 */
data class Notification(
    val id: Int,
    val threadId: String?,
    val image: Image?,
    val text: String,
    val title: String?,
    val sound: String?,
    val templates: List<Template>?,
    val transactionId: String?,
    val pushOnlyContent: PushOnlyContent?,
    val demo: Boolean?
) : Serializable

data class Image(val url: String?) : Serializable

/** Content of a notification that has no template: the tap runs [action] directly. */
data class PushOnlyContent(val id: String?, val action: Action?) : Serializable

data class Template(val id: String, val components: List<Component>) : Serializable

/**
 * One image or web view of a template page. Width and height are fractions of the page, the biases
 * its position, and delay the seconds before it shows.
 */
data class Component(
    val id: Int,
    val type: String?,
    val url: String,
    val width: Double,
    val height: Double,
    val delay: Int,
    val horizontalBias: Double,
    val verticalBias: Double,
    val action: Action?
) : Serializable

/** What a tap on a component does: type is one of TemplateController.ActionType. */
data class Action(val type: String?, val value: String, val feedbackValue: String?) : Serializable

fun Notification.hasTemplate(): Boolean = templates?.isNotEmpty() == true

fun Notification.hasPushOnlyContent(): Boolean = pushOnlyContent != null

/** Demo notifications are shown but never reported to the server. */
fun Notification.isDemo(): Boolean = demo == true
