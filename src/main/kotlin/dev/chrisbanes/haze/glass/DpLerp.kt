/*
 * Wraps lerpDpValue as a reusable function object for interpolating between two Dp values.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.Dp

internal object DpLerp : (Dp, Dp, Float) -> Dp {
  override operator fun invoke(
    start: Dp,
    stop: Dp,
    fraction: Float,
  ): Dp = lerpDpValue(start, stop, fraction)
}
