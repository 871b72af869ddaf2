package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Mutable holder for every glass style parameter, each defaulting to a GlassDefaults value or a
 * fixed constant. Because this is a data class with var properties, equals, hashCode and toString
 * read the current values, so mutating an instance after using it as a map or set key, or after
 * comparing it, changes the outcome. copy is shallow and shares the same shape, optics and
 * animation spec objects.
 */
data class GlassStyleValues(
  var shape: RoundedCornerShape = GlassDefaults.shape,
  var optics: GlassOptics = GlassOptics.regular,
  var specularIntensity: Float = 0.48f,
  var edgeShadow: Color = GlassDefaults.edgeShadow,
  var ambientResponse: Float = 0.15f,
  var backgroundColor: Color = GlassDefaults.backgroundColor,
  var tint: Color = GlassDefaults.tint,
  var edgeSoftness: Dp = GlassDefaults.edgeSoftness,
  var lightPosition: Alignment = Alignment.Center,
  var chromaticAberrationStrength: Float = 0f,
  var surfaceProfile: SurfaceProfile = GlassDefaults.surfaceProfile,
  var chromaticAberrationMode: ChromaticAberrationMode = GlassDefaults.chromaticAberrationMode,
  /**
   * Overall alpha (opacity) applied to the glass effect. 1f is fully opaque, 0f is fully
   * transparent.
   */
  var alpha: Float = 1f,
  /**
   * Backdrop contrast threshold. 0 disables.
   */
  var contrast: Float = 0f,
  /**
   * Hot-core threshold for the highlight band baseline.
   */
  var whitePoint: Float = 0.55f,
  /**
   * Chroma boost multiplier for the highlight band baseline.
   */
  var chromaMultiplier: Float = 1.5f,
  /**
   * Blend of silhouette gradient vs. image gradient direction.
   */
  var contentNormalBlend: Float = 0.15f,
  /**
   * Sharpness of the specular highlight band baseline. Larger = sharper.
   */
  var specularExponent: Float = 24f,
  /**
   * Exponent controlling the Fresnel rim falloff curve.
   */
  var fresnelExponent: Float = 3f,
  /**
   * Interaction response axes for the hovered state. Default null (no change).
   */
  var hoveredInteraction: GlassInteractionResponse? = null,
  /**
   * Interaction response axes for the focused state. Default null (no change).
   */
  var focusedInteraction: GlassInteractionResponse? = null,
  /**
   * Interaction response axes for the pressed state. Default null (no change).
   */
  var pressedInteraction: GlassInteractionResponse? = null,
  /**
   * Fraction of the shorter material dimension used as the key light influence radius.
   */
  var interactionLightRadiusFraction: Float = 0.7f,
  /**
   * [androidx.compose.animation.core.AnimationSpec] used for interaction position animations.
   */
  var interactionPositionAnimationSpec: FiniteAnimationSpec<Offset> =
    GlassDefaults.interactionPositionAnimationSpec,
)
