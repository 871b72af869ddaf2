/*
 * Describes one rectangle in a merged glass composite (its shape, colours and light and optical
 * parameters) and checks at construction that every number is finite and within range.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

/**
 * One glass rectangle participating in a merged glass composite.
 */
internal data class GlassMergedMember(
    val rect: Rect,
    val cornerRadii: CornerRadii,
    val tint: Color,
    val backgroundColor: Color,
    val lightPosition: Offset = Offset.Zero,
    val lightRadius: Float = 0f,
    val lightIntensity: Float = 0f,
    val opticalPosition: Offset = Offset.Zero,
    val opticalRadius: Float = 0f,
    val refractionMultiplier: Float = 1f,
    val whitePointDelta: Float = 0f,
    /** Per-member fallback base color. */
    val fallbackBaseColor: Color? = null,
    /** The member's layout rect; defaults to [rect]. */
    val layoutRect: Rect = rect,
) {
    /**
     * Runs on every construction, copy() included, so no instance can break these checks; a
     * failing check throws IllegalArgumentException naming the bad value.
     */
    init {
        // Size is derived as right minus left and bottom minus top, so a zero-size rect or one
        // with right below left fails here.
        require(rect.left.isFinite() && rect.top.isFinite() && rect.width.isFinite() && rect.height.isFinite() && rect.width > 0f && rect.height > 0f) { "rect must be finite with a positive size: $rect" }
        require(layoutRect.left.isFinite() && layoutRect.top.isFinite() && layoutRect.width.isFinite() && layoutRect.height.isFinite() && layoutRect.width > 0f && layoutRect.height > 0f) { "layoutRect must be finite with a positive size: $layoutRect" }
        require(cornerRadii.isFiniteAndNonNegative()) { "cornerRadii must be finite and non-negative" }
        require(lightPosition.x.isFinite() && lightPosition.y.isFinite()) { "lightPosition must be finite" }
        require(lightRadius.isFinite() && lightRadius >= 0f) { "lightRadius must be finite and non-negative" }
        require(lightIntensity.isFinite() && lightIntensity >= 0f) { "lightIntensity must be finite and non-negative" }
        require(opticalPosition.x.isFinite() && opticalPosition.y.isFinite()) { "opticalPosition must be finite" }
        require(opticalRadius.isFinite() && opticalRadius >= 0f) { "opticalRadius must be finite and non-negative" }
        // Both bounds are inclusive: 0 and 2 pass, 2.01 throws.
        require(refractionMultiplier.isFinite() && refractionMultiplier in 0f..2f) { "refractionMultiplier must be finite and in [0, 2]" }
        require(whitePointDelta.isFinite() && whitePointDelta in -1f..1f) { "whitePointDelta must be finite and in [-1, 1]" }
    }

    /**
     * True only when intensity and radius are both positive; with intensity 0.5 and the default
     * radius 0 it is false. Because init forbids negatives, this means both are non-zero.
     */
    val hasLighting: Boolean
        get() = lightIntensity > 0f && lightRadius > 0f
}
