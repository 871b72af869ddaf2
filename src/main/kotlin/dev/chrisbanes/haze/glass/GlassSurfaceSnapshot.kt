/*
 * Bundles a glass surface's merge key, resolved style, merged field and optical size as one
 * immutable value.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Size

/**
 * Equality covers all five properties; maxRefractionMultiplier defaults to 1f when not given.
 */
internal data class GlassSurfaceSnapshot(
  val key: GlassMergeKey,
  val material: ResolvedGlassStyle,
  val field: GlassMergedField,
  val opticalSize: Size,
  val maxRefractionMultiplier: Float = 1f,
)
