package com.bumptech.glide

import android.content.Context
import com.bumptech.glide.module.AppGlideModule
import com.talvelio.zapp.GlideAppModule

/**
 * The class Glide looks up by this name to find the app's AppGlideModule (Glide's annotation
 * processor would write it for a @GlideModule; this build has no annotation processing), handing
 * on to GlideAppModule.
 */
internal class GeneratedAppGlideModuleImpl(@Suppress("UNUSED_PARAMETER") context: Context) : GeneratedAppGlideModule() {
    private val module: AppGlideModule = GlideAppModule()

    override fun applyOptions(context: Context, builder: GlideBuilder) = module.applyOptions(context, builder)

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) = module.registerComponents(context, glide, registry)

    override fun isManifestParsingEnabled() = module.isManifestParsingEnabled
}
