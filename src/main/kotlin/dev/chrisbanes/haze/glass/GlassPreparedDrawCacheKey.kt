/*
 * Bundles the inputs a prepared glass draw depends on (tracker version, sizes, offset, scale,
 * density, direction, style, interaction) into one key object.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * All fields are read-only and set at construction; style may be null.
 */
internal class GlassPreparedDrawCacheKey(
  val dirtyTrackerVersion: Int,
  val size: Size,
  val layerSize: Size,
  val layerOffset: Offset,
  val inputScale: Float,
  val density: Density,
  val layoutDirection: LayoutDirection,
  val style: ResolvedGlassStyle?,
  val interactionState: GlassInteractionRenderState,
  val interactionTopology: GlassInteractionTopology,
)
