/*
 * Holds a GlassBlurEffectKey together with three nullable Skia image filters: native, horizontal
 * and vertical.
 */
package dev.chrisbanes.haze.glass

import org.jetbrains.skia.ImageFilter

internal data class GlassBlurRenderEffects(
    val key: GlassBlurEffectKey,
    val native: ImageFilter?,
    val horizontal: ImageFilter?,
    val vertical: ImageFilter?,
)
