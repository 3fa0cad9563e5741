package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.service.models.Template

/** Posted on the default EventBus each time a template's content has been shown. */
data class ImpressionEvent(val template: Template?)
