/*
 * Pairs bounds and composite bounds with the coordinates and uniforms of one interaction.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.IntRect

internal data class GlassInteractionPatch(
  val bounds: IntRect,
  val compositeBounds: IntRect,
  val coordinates: GlassCoordinates,
  val uniforms: GlassInteractionUniforms,
)
