/*
 * Key of coordinates, edge softness, corner radii and an optional merged field.
 */
package dev.chrisbanes.haze.glass

internal data class GlassInteractionLightingKey(
  val coordinates: GlassCoordinates,
  val edgeSoftnessPx: Float,
  val cornerRadii: CornerRadii,
  val mergedField: GlassMergedField? = null,
)
