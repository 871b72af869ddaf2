package dev.chrisbanes.haze.glass

/**
 * Lighting key made of the glass coordinates, the edge softness in pixels and the corner radii.
 */
internal data class GlassInteractionLightingKey(
    val coordinates: GlassCoordinates,
    val edgeSoftnessPx: Float,
    val cornerRadii: CornerRadii,
)
