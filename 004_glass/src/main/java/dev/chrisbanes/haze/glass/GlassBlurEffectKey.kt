package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import dev.chrisbanes.haze.HazeProgressive

/**
 * Data class equality means any change to plan, progressive settings, mask geometry, scale or
 * opacity yields an unequal key.
 */
internal data class GlassBlurEffectKey(
  val plan: SemanticBlurPlan,
  val progressive: HazeProgressive?,
  val maskOrigin: Offset,
  val maskSize: Size,
  val maskCoordinateScale: Float,
  val sourceIsOpaque: Boolean = false,
)
