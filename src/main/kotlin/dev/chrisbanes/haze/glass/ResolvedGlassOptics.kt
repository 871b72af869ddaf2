package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.HazeProgressive

/**
 * Resolved copy of the glass material's optical controls — refraction (strength, fold strength,
 * height and scale), depth, blur radius and the optional progressive-blur ramp.
 */
internal data class ResolvedGlassOptics(
    val refractionStrength: Float,
    val refractionFoldStrength: Float,
    val refractionHeightPx: Float,
    val refractionScalePx: Float,
    val depth: Float,
    val blurRadiusPx: Float,
    val progressive: HazeProgressive?,
    val refractionDetailIntensity: Float,
    // Absolute-pixel edge refraction width; -1f when not given.
    val edgeRefractionWidthPx: Float = -1f,
)
