/*
 * Data class whose generated equality and hashing cover the blur plan, optional progressive
 * setting, mask geometry and scale, and an opacity flag that defaults to false.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import dev.chrisbanes.haze.HazeProgressive

internal data class GlassBlurEffectKey(
    val plan: SemanticBlurPlan,
    val progressive: HazeProgressive?,
    val maskOrigin: Offset,
    val maskSize: Size,
    val maskCoordinateScale: Float,
    val sourceIsOpaque: Boolean = false,
)
