package dev.chrisbanes.haze.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeProgressive

/**
 * Optical appearance for a glass material.
 *
 * @property refractionStrength Strength of the refraction-like displacement, in `0f..1f`.
 * @property refractionHeightFraction Fraction of the source image height affected by the
 *   refraction-like displacement, in `0f..1f`.
 * @property refractionDisplacement Displacement used by refraction effects.
 * @property depth Amount of depth, in `0f..1f`.
 * @property blurRadius Radius used when blurred content is generated.
 * @property progressive Progressive blur configuration used by blur stages.
 * @property refractionFoldStrength Strength of the refraction fold, in `0f..1f`.
 * @property refractionDetailIntensity Strength of the refraction detail, in `0f..1f`.
 * @property refractionProfile Profile used by refraction effects.
 */
@ExperimentalHazeApi
@Immutable
public data class GlassOptics(
  val refractionStrength: Float = 0.7f,
  val refractionHeightFraction: Float = 0.25f,
  val refractionDisplacement: Dp = 15.dp,
  val depth: OpticalSizeValue<Float> = OpticalSizeValue.Fixed(1f),
  val blurRadius: OpticalSizeValue<Dp> = OpticalSizeValue.Fixed(14.dp),
  val progressive: HazeProgressive? = null,
  val refractionFoldStrength: Float = 0f,
  val refractionDetailIntensity: Float = 0.76f,
  val refractionProfile: RefractionProfile = RefractionProfile.Surface,
) {
  /**
   * These checks run on every construction, copy() included, so any changed value is validated
   * again.
   */
  init {
    requireFiniteInRange("refractionStrength", refractionStrength, 0f..1f, "finite and in 0f..1f")
    requireFiniteInRange("refractionFoldStrength", refractionFoldStrength, 0f..1f, "finite and in 0f..1f")
    requireFiniteInRange("refractionHeightFraction", refractionHeightFraction, 0f..1f, "finite and in 0f..1f")
    // Dp values get no upper bound here, only the non-negative check.
    requireSpecifiedFiniteNonNegative("refractionDisplacement", refractionDisplacement)
    requireFiniteInRange("refractionDetailIntensity", refractionDetailIntensity, 0f..1f, "finite and in 0f..1f")
    // A responsive depth checks every point's value; a responsive value with no points passes
    // without any check.
    requireSizeValue(depth) { requireFiniteInRange("depth", it, 0f..1f, "finite and in 0f..1f") }
    requireSizeValue(blurRadius) { requireSpecifiedFiniteNonNegative("blurRadius", it) }
  }

  public companion object {
    /** The optics of [GlassStyle.regular]. */
    public val regular: GlassOptics = GlassOptics()

    /** The optics of [GlassStyle.clear]: little blur, so the content stays readable. */
    public val clear: GlassOptics = GlassOptics(
      refractionStrength = 0.8f,
      blurRadius = OpticalSizeValue.Fixed(2.dp),
      refractionDetailIntensity = 0.6f,
    )
  }
}

// Runs the validation on the fixed value or on every responsive point.
private inline fun <T> requireSizeValue(value: OpticalSizeValue<T>, validate: (T) -> Unit) {
  // Fixed checks its single value; Responsive checks each point in order, so the first failing
  // point is the one reported.
  when (value) {
    is OpticalSizeValue.Fixed -> validate(value.value)
    is OpticalSizeValue.Responsive -> value.points.forEach { validate(it.value) }
  }
}
