package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAbsoluteAlignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeProgressive

/**
 * Builder used to describe a [GlassStyle].
 */
@ExperimentalHazeApi
@GlassStyleDsl
public class GlassStyleScope internal constructor(private val values: GlassStyleValues) {
  /** Configures the hover microinteraction using [GlassInteractionScope]. */
  public fun hovered(response: GlassInteractionScope.() -> Unit) {
    // Each call replaces the whole hovered response. A later call does not merge with an earlier
    // one.
    values.hoveredInteraction = buildGlassInteractionResponse(response)
  }

  /** Configures the keyboard-focus microinteraction using [GlassInteractionScope]. */
  public fun focused(response: GlassInteractionScope.() -> Unit) {
    values.focusedInteraction = buildGlassInteractionResponse(response)
  }

  /** Configures the pressed microinteraction using [GlassInteractionScope]. */
  public fun pressed(response: GlassInteractionScope.() -> Unit) {
    values.pressedInteraction = buildGlassInteractionResponse(response)
  }

  /**
   * Sets the interaction light radius as a fraction, in `0f..2f`.
   */
  public fun interactionLightRadiusFraction(radiusFraction: Float) {
    // Values from 0 to 2 pass, so a radius of up to twice the base size is allowed. NaN or
    // infinity throws before the field changes.
    values.interactionLightRadiusFraction = requireFiniteInRange(
      name = "interactionLightRadiusFraction",
      value = radiusFraction,
      range = 0f..2f,
      description = "finite and in 0f..2f",
    )
  }

  /** Sets the pointer-position animation spec used by interactive glass. */
  public fun interactionPositionAnimationSpec(
    animationSpec: FiniteAnimationSpec<Offset>,
  ) {
    values.interactionPositionAnimationSpec = animationSpec
  }

  /**
   * Sets the glass shape.
   */
  public fun shape(shape: RoundedCornerShape) {
    // Only RoundedCornerShape is accepted, so other Shape types cannot be set here.
    values.shape = shape
  }

  /**
   * This builds a whole new GlassOptics and replaces any earlier optics. Parameters left out take
   * these defaults, not values set by an earlier call.
   */
  public fun optics(
    refractionStrength: Float = 0.7f,
    refractionHeightFraction: Float = 0.25f,
    refractionDisplacement: Dp = 15.dp,
    depth: Float = 1.0f,
    blurRadius: Dp = 14.dp,
    progressive: HazeProgressive? = null,
    refractionFoldStrength: Float = 0f,
    refractionDetailIntensity: Float = 0.76f,
    refractionProfile: RefractionProfile = RefractionProfile.Surface,
  ) {
    // depth and blurRadius are wrapped as OpticalSizeValue.Fixed. Use the GlassOptics overload for
    // any other OpticalSizeValue.
    optics(
      GlassOptics(
        refractionStrength = refractionStrength,
        refractionHeightFraction = refractionHeightFraction,
        refractionDisplacement = refractionDisplacement,
        depth = OpticalSizeValue.Fixed(depth),
        blurRadius = OpticalSizeValue.Fixed(blurRadius),
        progressive = progressive,
        refractionFoldStrength = refractionFoldStrength,
        refractionDetailIntensity = refractionDetailIntensity,
        refractionProfile = refractionProfile,
      )
    )
  }

  /**
   * Sets the shared optics bundle.
   */
  public fun optics(optics: GlassOptics) {
    values.optics = optics
  }

  /** Transforms the current shared optics bundle. */
  public fun optics(transform: GlassOptics.() -> GlassOptics) {
    // The transform sees whatever optics are current at this point in replay: the regular
    // preset's, or an earlier style's. The same block can therefore give different results
    // depending on what came before it.
    values.optics = values.optics.transform()
  }

  /**
   * Sets the specular highlight intensity, in `0f..1f`.
   */
  public fun specularIntensity(intensity: Float) {
    values.specularIntensity = requireFiniteInRange(
      name = "specularIntensity",
      value = intensity,
      range = 0f..1f,
      description = "finite and in 0f..1f",
    )
  }

  /** Sets the edge shadow color, which must be specified. */
  public fun edgeShadow(color: Color) {
    // Color.Unspecified throws before the write, so a rejected color leaves the previous edge
    // shadow in place.
    require(color.isSpecified) { "edgeShadow must be specified" }
    values.edgeShadow = color
  }

  /**
   * Sets the ambient response, in `0f..1f`.
   */
  public fun ambientResponse(response: Float) {
    values.ambientResponse = requireFiniteInRange(
      name = "ambientResponse",
      value = response,
      range = 0f..1f,
      description = "finite and in 0f..1f",
    )
  }

  /** Sets the background color, which must be specified. */
  public fun backgroundColor(color: Color) {
    require(color.isSpecified) { "backgroundColor must be specified" }
    values.backgroundColor = color
  }

  /**
   * Sets the tint color, which must be specified.
   */
  public fun tint(color: Color) {
    require(color.isSpecified) { "tint must be specified" }
    values.tint = color
  }

  /** Sets the edge softness width; must be specified, finite and non-negative. */
  public fun edgeSoftness(softness: Dp) {
    // Dp.Unspecified, NaN or a negative width throws, and the previous softness is kept.
    values.edgeSoftness = requireSpecifiedFiniteNonNegative(
      name = "edgeSoftness",
      value = softness,
    )
  }

  /** Sets the light position; bias alignments must have finite biases. */
  public fun lightPosition(alignment: Alignment) {
    // Only bias-based alignments are checked. Any other Alignment is stored without validation.
    when (alignment) {
      is BiasAlignment -> validateLightPositionBiases(
        alignment.horizontalBias,
        alignment.verticalBias,
      )

      is BiasAbsoluteAlignment -> validateLightPositionBiases(
        alignment.horizontalBias,
        alignment.verticalBias,
      )
    }
    values.lightPosition = alignment
  }

  /** Sets the chromatic aberration strength, in `0f..1f`. */
  public fun chromaticAberrationStrength(strength: Float) {
    values.chromaticAberrationStrength = requireFiniteInRange(
      name = "chromaticAberrationStrength",
      value = strength,
      range = 0f..1f,
      description = "finite and in 0f..1f",
    )
  }

  /** Sets the surface profile. */
  public fun surfaceProfile(profile: SurfaceProfile) {
    values.surfaceProfile = profile
  }

  /** Sets the chromatic aberration mode. */
  public fun chromaticAberrationMode(mode: ChromaticAberrationMode) {
    values.chromaticAberrationMode = mode
  }

  /** Sets the opacity, clamped to `0f..1f`. */
  public fun alpha(alpha: Float) {
    // Unlike the other setters, an out-of-range alpha is clamped rather than rejected: 1.5f
    // becomes 1f and -0.2f becomes 0f. NaN or infinity still throws.
    values.alpha = requireFinite("alpha", alpha).coerceIn(0f, 1f)
  }

  /** Sets the contrast, in `-1f..1f`. */
  public fun contrast(contrast: Float) {
    // The range is signed, so negative contrast is valid. For example, -0.5f passes while -1.5f
    // throws.
    values.contrast = requireFiniteInRange(
      name = "contrast",
      value = contrast,
      range = -1f..1f,
      description = "finite and in -1f..1f",
    )
  }

  /** Sets the white-point shift, in `-1f..1f`. */
  public fun whitePoint(whitePoint: Float) {
    values.whitePoint = requireFiniteInRange(
      name = "whitePoint",
      value = whitePoint,
      range = -1f..1f,
      description = "finite and in -1f..1f",
    )
  }

  /** Sets the chroma multiplier, in `0f..2f`. */
  public fun chromaMultiplier(multiplier: Float) {
    values.chromaMultiplier = requireFiniteInRange(
      name = "chromaMultiplier",
      value = multiplier,
      range = 0f..2f,
      description = "finite and in 0f..2f",
    )
  }

  /** Sets the content normal blend, in `0f..1f`. */
  public fun contentNormalBlend(blend: Float) {
    values.contentNormalBlend = requireFiniteInRange(
      name = "contentNormalBlend",
      value = blend,
      range = 0f..1f,
      description = "finite and in 0f..1f",
    )
  }

  /** Sets the specular exponent; must be finite and non-negative. */
  public fun specularExponent(exponent: Float) {
    // There is no upper bound, so exponents such as 24f or 100f are accepted. Only negative, NaN
    // or infinite values throw.
    values.specularExponent = requireFiniteNonNegative(
      name = "specularExponent",
      value = exponent,
    )
  }

  /** Sets the fresnel exponent; must be finite and non-negative. */
  public fun fresnelExponent(exponent: Float) {
    values.fresnelExponent = requireFiniteNonNegative(
      name = "fresnelExponent",
      value = exponent,
    )
  }
}
