package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

/** Declares how the glass responds while in an interaction state. */
@GlassStyleDsl
public interface GlassInteractionScope {
  /** Adds a light at the interaction position, `0f..1f`. */
  public fun lightingIntensity(
    value: Float,
    toSpec: FiniteAnimationSpec<Float>? = null,
    fromSpec: FiniteAnimationSpec<Float>? = null,
  )

  /** Multiplies the refraction near the interaction position, `0f..2f`. */
  public fun refractionMultiplier(
    value: Float,
    toSpec: FiniteAnimationSpec<Float>? = null,
    fromSpec: FiniteAnimationSpec<Float>? = null,
  )

  /** Shifts the white point near the interaction position, `-1f..1f`. */
  public fun whitePointDelta(
    value: Float,
    toSpec: FiniteAnimationSpec<Float>? = null,
    fromSpec: FiniteAnimationSpec<Float>? = null,
  )

  /** Scales the glass by [x] and [y] about its centre; both positive. */
  public fun scale(
    x: Float,
    y: Float = x,
    toSpec: FiniteAnimationSpec<Float>? = null,
    fromSpec: FiniteAnimationSpec<Float>? = null,
  )
}

internal class GlassInteractionScopeImpl : GlassInteractionScope {
  private var lightingIntensity: GlassResponseValue? = null
  private var refractionMultiplier: GlassResponseValue? = null
  private var whitePointDelta: GlassResponseValue? = null
  private var scaleX: GlassResponseValue? = null
  private var scaleY: GlassResponseValue? = null

  override fun lightingIntensity(value: Float, toSpec: FiniteAnimationSpec<Float>?, fromSpec: FiniteAnimationSpec<Float>?) {
    lightingIntensity = GlassResponseValue(requireFiniteInRange("lightingIntensity", value, 0f..1f, "finite and in 0f..1f"), toSpec, fromSpec)
  }

  override fun refractionMultiplier(value: Float, toSpec: FiniteAnimationSpec<Float>?, fromSpec: FiniteAnimationSpec<Float>?) {
    refractionMultiplier = GlassResponseValue(requireFiniteInRange("refractionMultiplier", value, 0f..2f, "finite and in 0f..2f"), toSpec, fromSpec)
  }

  override fun whitePointDelta(value: Float, toSpec: FiniteAnimationSpec<Float>?, fromSpec: FiniteAnimationSpec<Float>?) {
    whitePointDelta = GlassResponseValue(requireFiniteInRange("whitePointDelta", value, -1f..1f, "finite and in -1f..1f"), toSpec, fromSpec)
  }

  override fun scale(x: Float, y: Float, toSpec: FiniteAnimationSpec<Float>?, fromSpec: FiniteAnimationSpec<Float>?) {
    require(x.isFinite() && x > 0f && y.isFinite() && y > 0f) { "scale must be finite and positive, was $x, $y" }
    scaleX = GlassResponseValue(x, toSpec, fromSpec)
    scaleY = GlassResponseValue(y, toSpec, fromSpec)
  }

  fun build(): GlassInteractionResponse =
    GlassInteractionResponse(lightingIntensity, refractionMultiplier, whitePointDelta, scaleX, scaleY)
}

/** The declared axes of one interaction state; an undeclared axis is null. */
@Immutable
public data class GlassInteractionResponse(
  val lightingIntensity: GlassResponseValue?,
  val refractionMultiplier: GlassResponseValue?,
  val whitePointDelta: GlassResponseValue?,
  val scaleX: GlassResponseValue?,
  val scaleY: GlassResponseValue?,
)

public enum class GlassInteractionState { Focused, Hovered, Pressed }

/** A style's response to one state; [revision] changes whenever the response does. */
public data class GlassInteractionSlot(val response: GlassInteractionResponse, val revision: Int)

public data class GlassInteractionSlots(
  val focused: GlassInteractionSlot? = null,
  val hovered: GlassInteractionSlot? = null,
  val pressed: GlassInteractionSlot? = null,
)

/** Which interaction states a member is in. */
internal data class GlassInteractionSignals(
  val focused: Boolean = false,
  val hovered: Boolean = false,
  val pressed: Boolean = false,
) {
  fun isActive(state: GlassInteractionState): Boolean = when (state) {
    GlassInteractionState.Focused -> focused
    GlassInteractionState.Hovered -> hovered
    GlassInteractionState.Pressed -> pressed
  }
}

/** The value each axis animates towards, with the state and slot that own it. */
internal data class GlassInteractionTargets(
  val lightingIntensity: OwnedGlassResponseValue,
  val refractionMultiplier: OwnedGlassResponseValue,
  val whitePointDelta: OwnedGlassResponseValue,
  val scaleX: OwnedGlassResponseValue,
  val scaleY: OwnedGlassResponseValue,
)

/** The animated interaction values, [position] in the member's local pixels. */
internal data class GlassInteractionRenderState(
  val position: Offset,
  val lightingIntensity: Float = 0f,
  val refractionMultiplier: Float = 1f,
  val whitePointDelta: Float = 0f,
  val scaleX: Float = 1f,
  val scaleY: Float = 1f,
) {
  fun resolveGlassInteraction(radiusFraction: Float): ResolvedGlassInteraction = ResolvedGlassInteraction(
    position = position,
    radiusFraction = radiusFraction,
    lightingIntensity = lightingIntensity,
    refractionMultiplier = refractionMultiplier,
    whitePointDelta = whitePointDelta,
  )
}

/** The interaction light and optics as shader uniforms, in layer pixels. */
internal data class GlassInteractionUniforms(
  val position: Offset,
  val radiusPx: Float,
  val lightingIntensity: Float,
  val refractionMultiplier: Float,
  val whitePointDelta: Float,
) {
  companion object {
    val None = GlassInteractionUniforms(Offset.Zero, 0f, 0f, 1f, 0f)
  }
}

/** Where an interaction scale is applied from. */
internal enum class GlassTransformPivot { Center, Position }

/** Which interaction passes a render needs. */
internal enum class GlassInteractionTopology { None, Lighting, Optics, LightingAndOptics }
