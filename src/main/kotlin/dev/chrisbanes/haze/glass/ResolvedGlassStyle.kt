package dev.chrisbanes.haze.glass

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Immutable
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import dev.chrisbanes.haze.HazeEffectInputSnapshot
import dev.chrisbanes.haze.HazeEffectLifecycleScope
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazePerformanceMode
import kotlin.math.roundToInt

/** What a glass effect node draws: its style, quality, interactions and, when batched, its cluster. */
@Immutable
public data class GlassNodeConfiguration internal constructor(
  val style: GlassStyle,
  val performanceMode: HazePerformanceMode,
  val interactionSource: InteractionSource?,
  internal val surfaceSnapshot: GlassSurfaceSnapshot?,
) {
  public constructor(
    style: GlassStyle,
    performanceMode: HazePerformanceMode = HazePerformanceMode.Fixed(1f),
    interactionSource: InteractionSource? = null,
  ) : this(style, performanceMode, interactionSource, null)
}

/** What two members must share to draw as one glass field. */
internal data class GlassMergeKey(
  val input: HazeInput,
  val expandLayerBounds: Boolean,
  val resolvedOptics: ResolvedGlassOptics,
  val qualityFraction: Float,
  val layoutDirection: LayoutDirection,
)

/** A style resolved at one size, density and layout direction, in pixels. */
internal data class ResolvedGlassStyle(
  val resolvedOptics: ResolvedGlassOptics,
  val specularIntensity: Float,
  val edgeShadow: Color,
  val ambientResponse: Float,
  val backgroundColor: Color,
  val tint: Color,
  val edgeSoftnessPx: Float,
  val lightPosition: Offset,
  val chromaticAberrationStrength: Float,
  val surfaceProfile: SurfaceProfile,
  val chromaticAberrationMode: ChromaticAberrationMode,
  val contrast: Float,
  val whitePoint: Float,
  val chromaMultiplier: Float,
  val contentNormalBlend: Float,
  val specularExponent: Float,
  val fresnelExponent: Float,
  val cornerRadii: CornerRadii,
  val alpha: Float,
  /** A solid colour drawn in place of the input, for a member that has none to draw. */
  val fallbackBaseColor: Color? = null,
)

/** Resolves [optics] with responsive values taken at [opticalSize]'s shortest dimension. */
internal fun resolveGlassOptics(optics: GlassOptics, density: Density, opticalSize: Size): ResolvedGlassOptics =
  with(density) {
    val shortest = opticalSize.minDimension.finiteOrZero().coerceAtLeast(0f).toDp()
    ResolvedGlassOptics(
      refractionStrength = optics.refractionStrength,
      refractionFoldStrength = optics.refractionFoldStrength,
      refractionHeightPx = optics.refractionHeightFraction * opticalSize.minDimension.finiteOrZero(),
      refractionScalePx = optics.refractionDisplacement.toPx(),
      depth = optics.depth.resolve(shortest, FloatLerp),
      blurRadiusPx = optics.blurRadius.resolve(shortest, DpLerp).toPx(),
      progressive = optics.progressive,
      refractionDetailIntensity = optics.refractionDetailIntensity,
      edgeRefractionWidthPx = when (val profile = optics.refractionProfile) {
        is RefractionProfile.Edge -> profile.width.toPx()
        RefractionProfile.Surface -> -1f
      },
    )
  }

/** The value at [shortestDimension]: linear between neighbouring points, held at the ends. */
internal fun <T> OpticalSizeValue<T>.resolve(shortestDimension: Dp, lerp: (T, T, Float) -> T): T = when (this) {
  is OpticalSizeValue.Fixed -> value
  is OpticalSizeValue.Responsive -> {
    val next = points.indexOfFirst { it.shortestDimension >= shortestDimension }
    when (next) {
      -1 -> points.last().value
      0 -> points.first().value
      else -> {
        val from = points[next - 1]
        val to = points[next]
        lerp(from.value, to.value, (shortestDimension - from.shortestDimension) / (to.shortestDimension - from.shortestDimension))
      }
    }
  }
}

/** Resolves these values for a surface of [size], with optics taken at [opticalSize]. */
internal fun GlassStyleValues.resolve(
  density: Density,
  layoutDirection: LayoutDirection,
  size: Size,
  opticalSize: Size = size,
): ResolvedGlassStyle = ResolvedGlassStyle(
  resolvedOptics = resolveGlassOptics(optics, density, opticalSize),
  specularIntensity = specularIntensity,
  edgeShadow = edgeShadow,
  ambientResponse = ambientResponse,
  backgroundColor = backgroundColor,
  tint = tint,
  edgeSoftnessPx = with(density) { edgeSoftness.toPx() },
  lightPosition = lightPosition.align(
    IntSize.Zero,
    IntSize(size.width.finiteOrZero().roundToInt(), size.height.finiteOrZero().roundToInt()),
    layoutDirection,
  ).let { Offset(it.x.toFloat(), it.y.toFloat()) },
  chromaticAberrationStrength = chromaticAberrationStrength,
  surfaceProfile = surfaceProfile,
  chromaticAberrationMode = chromaticAberrationMode,
  contrast = contrast,
  whitePoint = whitePoint,
  chromaMultiplier = chromaMultiplier,
  contentNormalBlend = contentNormalBlend,
  specularExponent = specularExponent,
  fresnelExponent = fresnelExponent,
  cornerRadii = shape.resolveCornerRadiiPx(size, density, layoutDirection),
  alpha = alpha,
)

/** The source a runtime stage drew from; a matching one lets the stage be reused. */
internal class GlassRuntimeSourceSnapshot(
  public val captureScale: Float,
  public val layerSize: Size,
  public val layerOffset: Offset,
  public val snapshot: HazeEffectInputSnapshot,
  public val backgroundColor: Color,
  public val mergedBackground: GlassMergedField?,
) {
  public val state: GlassRuntimeSourceState = GlassRuntimeSourceState(true, this)

  /** Whether the inputs are the same, the snapshot by identity. */
  public fun matches(
    captureScale: Float,
    layerSize: Size,
    layerOffset: Offset,
    snapshot: HazeEffectInputSnapshot,
    backgroundColor: Color,
    mergedBackground: GlassMergedField?,
  ): Boolean = this.snapshot === snapshot &&
    this.captureScale == captureScale &&
    this.layerSize == layerSize &&
    this.layerOffset == layerOffset &&
    this.backgroundColor == backgroundColor &&
    this.mergedBackground == mergedBackground
}

/** The system's light or dark theme, as Compose for Desktop reports it. */
@Suppress("DEPRECATION")
@OptIn(InternalComposeUiApi::class)
internal fun HazeEffectLifecycleScope.readPlatformGlassSystemAppearance(): GlassSystemAppearance =
  if (currentValueOf(androidx.compose.ui.LocalSystemTheme) == SystemTheme.Dark) {
    GlassSystemAppearance.Dark
  } else {
    GlassSystemAppearance.Light
  }
