/*
 * Bundles a float value with two finite float animation specs, either of which may be null.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec

data class GlassResponseValue(
  val value: Float,
  val toSpec: FiniteAnimationSpec<Float>?,
  val fromSpec: FiniteAnimationSpec<Float>?,
)
