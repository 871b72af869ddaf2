package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.lerp

/** The values glass uses where a style sets none. */
public object GlassDefaults {
  public val shape: RoundedCornerShape = RoundedCornerShape(percent = 50)
  public val edgeShadow: Color = Color.Black.copy(alpha = 0.18f)
  public val backgroundColor: Color = Color.Transparent
  public val tint: Color = Color.White.copy(alpha = 0.08f)
  public val edgeSoftness: Dp = 1.5.dp
  public val surfaceProfile: SurfaceProfile = SurfaceProfile.Squircle
  public val chromaticAberrationMode: ChromaticAberrationMode = ChromaticAberrationMode.Spectral
  public val interactionPositionAnimationSpec: FiniteAnimationSpec<Offset> =
    spring(stiffness = Spring.StiffnessMediumLow)
}

/** The height profile of the glass surface towards its edge. */
public enum class SurfaceProfile { Squircle, Circle }

/** How colours separate where the glass refracts. */
public enum class ChromaticAberrationMode {
  /** Red and blue shift in opposite directions. */
  Simple,

  /** Each channel shifts by its own amount. */
  Spectral,
}

/** The light or dark appearance the built-in styles replay. */
public enum class GlassSystemAppearance { Light, Dark }

@DslMarker
public annotation class GlassStyleDsl

/** The built-in presets, replayed as their light or dark variant. */
@Immutable
internal enum class BuiltInGlassStyle : GlassStyle {
  Regular,
  Clear;

  fun replay(values: GlassStyleValues, appearance: GlassSystemAppearance) {
    val dark = appearance == GlassSystemAppearance.Dark
    val preset = when (this) {
      Regular -> if (dark) GlassStyle.regularDark else GlassStyle.regularLight
      Clear -> if (dark) GlassStyle.clearDark else GlassStyle.clearLight
    }
    replay(preset, values, appearance)
  }
}

/** Styles replayed in order, so later fields win. */
@Immutable
internal data class CombinedGlassStyle(val styles: List<GlassStyle>) : GlassStyle {
  fun replay(values: GlassStyleValues, appearance: GlassSystemAppearance) {
    styles.forEach { replay(it, values, appearance) }
  }
}

/** A value at one optical size, for [OpticalSizeValue.Responsive]. */
@Immutable
public data class OpticalSizePoint<T>(val shortestDimension: Dp, val value: T)

/** Corner radii in pixels, clockwise from the top-left. */
@Immutable
public data class CornerRadii(
  val topLeft: Float,
  val topRight: Float,
  val bottomRight: Float,
  val bottomLeft: Float,
) {
  public companion object {
    public val zero: CornerRadii = CornerRadii(0f, 0f, 0f, 0f)
  }
}

internal fun requireFinite(name: String, value: Float): Float {
  require(value.isFinite()) { "$name must be finite, was $value" }
  return value
}

internal fun requireFiniteInRange(
  name: String,
  value: Float,
  range: ClosedFloatingPointRange<Float>,
  description: String,
): Float {
  require(value.isFinite() && value in range) { "$name must be $description, was $value" }
  return value
}

internal fun requireFiniteNonNegative(name: String, value: Float): Float {
  require(value.isFinite() && value >= 0f) { "$name must be finite and non-negative, was $value" }
  return value
}

internal fun requireSpecifiedFiniteNonNegative(name: String, value: Dp): Dp {
  require(value.isSpecified && value.value.isFinite() && value.value >= 0f) {
    "$name must be specified, finite and non-negative, was $value"
  }
  return value
}

internal fun lerpDpValue(start: Dp, stop: Dp, fraction: Float): Dp = lerp(start, stop, fraction)

internal fun lerpCornerRadii(start: CornerRadii, stop: CornerRadii, fraction: Float): CornerRadii {
  fun lerp(a: Float, b: Float) = a + (b - a) * fraction
  return CornerRadii(
    lerp(start.topLeft, stop.topLeft),
    lerp(start.topRight, stop.topRight),
    lerp(start.bottomRight, stop.bottomRight),
    lerp(start.bottomLeft, stop.bottomLeft),
  )
}

internal fun Float.finiteOrZero(): Float = if (isFinite()) this else 0f

/** Whether [alpha] needs the glass drawn into its own layer to fade as a whole. */
internal fun requiresGlassGroupAlpha(alpha: Float): Boolean = alpha < 1f
