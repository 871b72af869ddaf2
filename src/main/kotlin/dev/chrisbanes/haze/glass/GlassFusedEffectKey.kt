/*
 * Bundles the glass effect's blur, depth, optical, refraction-detail, interaction and
 * backdrop-colour inputs into one private data class, whose generated equality compares every
 * field, nulls included.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.Color

private data class GlassFusedEffectKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val optical: GlassOpticalEffectKey,
    val detail: GlassRefractionDetailEffectKey?,
    val interaction: GlassInteractionUniforms?,
    val backdropBackground: Color?,
)
