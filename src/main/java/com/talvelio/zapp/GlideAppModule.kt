/*
 * Configures Glide's disk cache: when external storage is mounted it installs an
 * external-preferred cache, otherwise it leaves the builder's default cache and only logs.
 */
package com.talvelio.zapp

import android.content.Context
import android.os.Environment

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory
import com.bumptech.glide.module.AppGlideModule
import com.exception.ELog

class GlideAppModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            // 400 * 1024 * 1024 is 419,430,400 bytes, which still fits in an Int before the
            // conversion to Long.
            builder.setDiskCache(ExternalPreferredCacheDiskCacheFactory(context, (400 * 1024 * 1024).toLong()))
            ELog.Log("glide using external cache")
        } else {
            ELog.Log("glide using internal cache")
        }
    }
}
