package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.IntRect

/** Bounds, composite bounds and coordinates together with the lighting uniforms. */
internal data class GlassInteractionPatch(
    val bounds: IntRect,
    val compositeBounds: IntRect,
    val coordinates: GlassCoordinates,
    val uniforms: GlassInteractionUniforms,
)
