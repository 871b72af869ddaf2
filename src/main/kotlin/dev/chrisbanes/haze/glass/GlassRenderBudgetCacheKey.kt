/*
 * Holds a resolved glass style, input scale, layer and material sizes, interaction settings and a
 * backdrop flag; as a plain class, two instances are equal only when they are the same object.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Size

internal class GlassRenderBudgetCacheKey(
  val style: ResolvedGlassStyle,
  val inputScale: Float,
  val layerSize: Size,
  val materialSize: Size,
  val interactionTopology: GlassInteractionTopology,
  val interactionRadiusFraction: Float,
  val backdrop: Boolean,
)
