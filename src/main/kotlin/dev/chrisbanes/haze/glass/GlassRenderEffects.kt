/*
 * Groups the blur, optical, refraction-detail and rim filters; only optical is required.
 */
package dev.chrisbanes.haze.glass

import org.jetbrains.skia.ImageFilter

internal data class GlassRenderEffects(
    val blur: GlassBlurRenderEffects?,
    val optical: ImageFilter,
    val refractionDetail: GlassRefractionDetailRenderEffect?,
    val rim: ImageFilter?,
)
