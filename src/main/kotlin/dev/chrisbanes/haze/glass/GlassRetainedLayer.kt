/*
 * Pairs a retained layer kind with its integer size; equality compares both fields.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.IntSize

internal data class GlassRetainedLayer(
  val kind: GlassRetainedLayerKind,
  val size: IntSize,
)
