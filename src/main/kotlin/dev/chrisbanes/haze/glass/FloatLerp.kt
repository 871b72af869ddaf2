/*
 * Wraps the Compose float lerp as a function object; for example, 0 to 10 at fraction 0.5 gives 5.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.util.lerp

internal object FloatLerp : (Float, Float, Float) -> Float {
  override operator fun invoke(
    start: Float,
    stop: Float,
    fraction: Float,
  ): Float = lerp(start, stop, fraction)
}
