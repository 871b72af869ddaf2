/*
 * Bundles two Skia image filters, the main effect and its coverage counterpart, with their key.
 */
package dev.chrisbanes.haze.glass

import org.jetbrains.skia.ImageFilter

internal data class GlassRefractionDetailRenderEffect(
  val key: GlassRefractionDetailEffectKey,
  val effect: ImageFilter,
  val coverageEffect: ImageFilter,
)
