/*
 * Holds a resolved interaction whose radius is a fraction of the material's smaller side; uniforms
 * converts it to pixel values, and the flags tell whether lighting or optics have any effect.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.geometry.isFinite

internal data class ResolvedGlassInteraction(
    val position: Offset,
    val radiusFraction: Float,
    val lightingIntensity: Float,
    val refractionMultiplier: Float,
    val whitePointDelta: Float,
) {
    val hasLighting: Boolean
        get() = lightingIntensity > 0f && radiusFraction > 0f

    /**
     * A zero radius disables optics, and multiplier 1 with delta 0 are the neutral values.
     */
    val hasOptics: Boolean
        get() = radiusFraction > 0f && (refractionMultiplier != 1f || whitePointDelta != 0f)

    fun uniforms(coordinates: GlassCoordinates): GlassInteractionUniforms {
        val center = coordinates.materialOrigin + coordinates.materialSize.center
        // Falls back to the material centre when the scaled position is not finite
        val position = (this.position * coordinates.scaleFactor + coordinates.materialOrigin)
            .takeIf { it.isFinite } ?: center
        // Example: a 200x100 material with radiusFraction 0.5 gives radiusPx 50, and negative
        // results clamp to 0.
        return GlassInteractionUniforms(
            position = position,
            radiusPx = (coordinates.materialSize.minDimension * radiusFraction)
                .finiteOrZero()
                .coerceAtLeast(0f),
            lightingIntensity = lightingIntensity,
            refractionMultiplier = refractionMultiplier,
            whitePointDelta = whitePointDelta,
        )
    }
}
