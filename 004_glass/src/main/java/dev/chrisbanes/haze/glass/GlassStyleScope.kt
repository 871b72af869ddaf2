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
 * Scope used to describe a Glass surface.
 *
 * Each call validates its value and records a write that is later applied to [GlassStyleValues].
 */
@ExperimentalHazeApi
@GlassStyleDsl
public class GlassStyleScope internal constructor(
  private val writes: MutableList<(GlassStyleValues) -> Unit>,
) {
  /**
   * The response block runs once, here, and its recorded result is stored. Any later change made
   * by the block has no effect on the stored write.
   */
  public fun hovered(response: GlassInteractionScope.() -> Unit) {
    val recorded = buildGlassInteractionResponse(response)
    writes += { it.hoveredInteraction = recorded }
  }

  public fun focused(response: GlassInteractionScope.() -> Unit) {
    val recorded = buildGlassInteractionResponse(response)
    writes += { it.focusedInteraction = recorded }
  }

  public fun pressed(response: GlassInteractionScope.() -> Unit) {
    val recorded = buildGlassInteractionResponse(response)
    writes += { it.pressedInteraction = recorded }
  }

  /**
   * The value is checked when this is called, so bad input throws at the call site rather than
   * when the writes are applied. 2f is accepted, so the radius may exceed the base size.
   */
  public fun interactionLightRadiusFraction(radiusFraction: Float) {
    val validated = requireFiniteInRange("interactionLightRadiusFraction", radiusFraction, 0f..2f, "finite and in 0f..2f")
    writes += { it.interactionLightRadiusFraction = validated }
  }

  public fun interactionPositionAnimationSpec(animationSpec: FiniteAnimationSpec<Offset>) {
    writes += { it.interactionPositionAnimationSpec = animationSpec }
  }

  public fun shape(shape: RoundedCornerShape) {
    writes += { it.shape = shape }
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
   * The value is recorded as given, with no range checks here.
   */
  public fun optics(optics: GlassOptics) {
    writes += { it.optics = optics }
  }

  public fun specularIntensity(intensity: Float) {
    val validated = requireFiniteInRange("specularIntensity", intensity, 0f..1f, "finite and in 0f..1f")
    writes += { it.specularIntensity = validated }
  }

  public fun edgeShadow(color: Color) {
    // Color.Unspecified is rejected so that the applied value is always a concrete color.
    require(color.isSpecified) { "edgeShadow must be specified" }
    writes += { it.edgeShadow = color }
  }

  public fun ambientResponse(response: Float) {
    val validated = requireFiniteInRange("ambientResponse", response, 0f..1f, "finite and in 0f..1f")
    writes += { it.ambientResponse = validated }
  }

  public fun backgroundColor(color: Color) {
    require(color.isSpecified) { "backgroundColor must be specified" }
    writes += { it.backgroundColor = color }
  }

  public fun tint(color: Color) {
    require(color.isSpecified) { "tint must be specified" }
    writes += { it.tint = color }
  }

  public fun edgeSoftness(softness: Dp) {
    val validated = requireSpecifiedFiniteNonNegative("edgeSoftness", softness)
    writes += { it.edgeSoftness = validated }
  }

  /**
   * Only BiasAlignment and BiasAbsoluteAlignment have their biases checked. Any other Alignment is
   * recorded unchecked.
   */
  public fun lightPosition(alignment: Alignment) {
    when (alignment) {
      is BiasAlignment -> {
        validateLightPositionBiases(alignment.horizontalBias, alignment.verticalBias)
      }
      is BiasAbsoluteAlignment -> {
        validateLightPositionBiases(alignment.horizontalBias, alignment.verticalBias)
      }
    }
    // Each setter only appends a write, so calling one twice records two writes for the same
    // field.
    writes += { it.lightPosition = alignment }
  }

  public fun chromaticAberrationStrength(strength: Float) {
    val validated = requireFiniteInRange("chromaticAberrationStrength", strength, 0f..1f, "finite and in 0f..1f")
    writes += { it.chromaticAberrationStrength = validated }
  }

  public fun surfaceProfile(profile: SurfaceProfile) {
    writes += { it.surfaceProfile = profile }
  }

  public fun chromaticAberrationMode(mode: ChromaticAberrationMode) {
    writes += { it.chromaticAberrationMode = mode }
  }

  public fun alpha(alpha: Float) {
    val validated = requireFiniteInRange("alpha", alpha, 0f..1f, "finite and in 0f..1f")
    writes += { it.alpha = validated }
  }

  /**
   * Unlike most factors here, this range is signed, so -1f..1f works in both directions around 0f.
   */
  public fun contrast(contrast: Float) {
    val validated = requireFiniteInRange("contrast", contrast, -1f..1f, "finite and in -1f..1f")
    writes += { it.contrast = validated }
  }

  public fun whitePoint(whitePoint: Float) {
    val validated = requireFiniteInRange("whitePoint", whitePoint, -1f..1f, "finite and in -1f..1f")
    writes += { it.whitePoint = validated }
  }

  public fun chromaMultiplier(multiplier: Float) {
    val validated = requireFiniteInRange("chromaMultiplier", multiplier, 0f..2f, "finite and in 0f..2f")
    writes += { it.chromaMultiplier = validated }
  }

  public fun contentNormalBlend(blend: Float) {
    val validated = requireFiniteInRange("contentNormalBlend", blend, 0f..1f, "finite and in 0f..1f")
    writes += { it.contentNormalBlend = validated }
  }

  /**
   * 0f is allowed and there is no upper bound. Only negative and non-finite values throw.
   */
  public fun specularExponent(exponent: Float) {
    val validated = requireFiniteNonNegative("specularExponent", exponent)
    writes += { it.specularExponent = validated }
  }

  public fun fresnelExponent(exponent: Float) {
    val validated = requireFiniteNonNegative("fresnelExponent", exponent)
    writes += { it.fresnelExponent = validated }
  }
}
