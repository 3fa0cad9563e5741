/*
 * Clears Glide's disk cache through the fragment's context, so the fragment must be attached.
 */
package com.zennenix.sdk.core.di

import com.bumptech.glide.Glide

class GlideCacheClearer(private val templateFragment: TemplateFragment) {
    fun clearDiskCache() = templateFragment.context!!.let(Glide::get).clearDiskCache()
}
