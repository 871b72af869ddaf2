package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Groups sample size, material bounds and scale factor into one comparable value.
 */
internal data class GlassCoordinates(
  val sampleSize: Size,
  val materialOrigin: Offset,
  val materialSize: Size,
  val scaleFactor: Float,
)
