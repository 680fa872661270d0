// Stand-in for the class Glide's annotation processor generates for a @GlideModule (this build runs
// no annotation processing): Glide looks it up by this name and it hands on to GlideAppModule.
package com.bumptech.glide

import android.content.Context
import com.bumptech.glide.module.AppGlideModule
import com.talvelio.zapp.GlideAppModule

internal class GeneratedAppGlideModuleImpl(@Suppress("UNUSED_PARAMETER") context: Context) : GeneratedAppGlideModule() {
    /**
     * Every call goes straight on to the one GlideAppModule made here, so its options, components
     * and manifest choice apply unchanged.
     */
    private val module: AppGlideModule = GlideAppModule()

    override fun applyOptions(context: Context, builder: GlideBuilder) = module.applyOptions(context, builder)

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) = module.registerComponents(context, glide, registry)

    override fun isManifestParsingEnabled() = module.isManifestParsingEnabled
}
