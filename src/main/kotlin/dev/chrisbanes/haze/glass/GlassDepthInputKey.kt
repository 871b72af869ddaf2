/*
 * File-private data class holding a blur key, depth and three optional settings, with generated
 * equals comparing all five fields.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.Color

private data class GlassDepthInputKey(
  val blur: GlassBlurEffectKey?,
  val depth: Float,
  val interactionOptics: Boolean = false,
  val sharpDetail: Boolean = false,
  val backdropBackground: Color? = null,
)
