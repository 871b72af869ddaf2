/*
 * Holds the sizing and budget checks, outline helpers and per-pass keys for a runtime glass
 * render, and writes those keys into Skia runtime shader uniforms. A GlassMergedField is first
 * moved into layer pixels by inLayer. setFieldUniforms then writes its member rects, corner radii,
 * smoothing and count, and every pass reuses it: optical, refraction detail, interaction lighting,
 * rim and merged background. The optical and detail setters multiply pixel lengths by the
 * coordinates' scaleFactor, while the interaction setters pass their uniforms through as given.
 * The two Skia providers build a fresh shader brush on every call and keep only their scratch
 * between calls.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.unit.IntSize
import dev.chrisbanes.haze.HazeProgressive
import dev.chrisbanes.haze.RuntimeShaderUniformProvider
import dev.chrisbanes.haze.uniformProvider
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder
import kotlin.math.roundToInt

/** The most pixels the retained layers of one glass render may hold. */
internal const val GlassLayerPixelBudget: Long = 16_777_216L

/** Whether a layer of this size is drawable and within the glass layer budget. */
internal fun IntSize.fitsGlassLayerBudget(): Boolean =
  width > 0 && height > 0 && width.toLong() * height <= GlassLayerPixelBudget

/** The part of [bounds] inside [visible], or all of it when nothing limits it. */
internal fun visiblePart(bounds: Rect, visible: Rect?): Rect = visible?.let { bounds.intersect(it) } ?: bounds

/** The outline of one merged member. */
internal fun fallbackPath(member: GlassMergedMember): Path = Path().apply {
  // Each corner takes one float, so CornerRadius gives a circular corner with equal x and y radii;
  // the order follows RoundRect: top-left, top-right, bottom-right, bottom-left.
  val r = member.cornerRadii
  addRoundRect(
    RoundRect(
      member.rect,
      CornerRadius(r.topLeft),
      CornerRadius(r.topRight),
      CornerRadius(r.bottomRight),
      CornerRadius(r.bottomLeft),
    ),
  )
}

/**
 * The fold starts from an empty Path, so an empty list yields an empty path, and each step builds
 * a new Path holding the union of the running result and the next path.
 */
internal fun unionOf(paths: List<Path>): Path =
  paths.fold(Path()) { union, path -> Path().apply { op(union, path, PathOperation.Union) } }

/**
 * A value counts as exact when it is finite and equals its rounded integer, so 3f passes, 3.5f
 * fails, and NaN or infinity fail at the finiteness check before roundToInt runs.
 */
internal fun isExactPixel(value: Float): Boolean = value.isFinite() && value == value.roundToInt().toFloat()

internal fun isExactPixels(rect: Rect): Boolean =
  isExactPixel(rect.left) && isExactPixel(rect.top) && isExactPixel(rect.right) && isExactPixel(rect.bottom)

/** The kinds of layer a runtime glass render keeps between frames. */
internal enum class GlassRetainedLayerKind { Source, Blur, Depth, Optical, Detail, Rim, Lighting }

/** The layers a runtime glass render keeps. */
internal data class GlassRetainedLayerPlan(val layers: List<GlassRetainedLayer>) {
  /** The pixels of all layers, or null when the count overflows. */
  fun retainedPixelCountOrNull(): Long? = layers.fold(0L as Long?) { total, layer ->
    val pixels = layer.size.width.toLong() * layer.size.height
    // Once the total becomes null it stays null for the rest of the fold. The overflow test
    // compares before adding, so with a running total of Long.MAX_VALUE - 10, a layer of 11 pixels
    // yields null rather than wrapping negative.
    total?.let { if (pixels > Long.MAX_VALUE - it) null else it + pixels }
  }
}

internal enum class GlassRenderBudgetFallbackReason { EmptyLayer, LayerBudgetExceeded, RuntimeShaderUnavailable }

/** A blur of [radiusPx] at the render's scale. */
internal data class SemanticBlurPlan(val radiusPx: Float) {
  /**
   * The sigma is half the radius, so a radiusPx of 8 gives a sigma of 4.
   */
  val sigma: Float get() = radiusPx / 2f
}

/** What the optical pass draws: the style's optics and tone over the field, in layer pixels. */
internal data class GlassOpticalEffectKey(
  val coordinates: GlassCoordinates,
  val style: ResolvedGlassStyle,
  val field: GlassMergedField,
)

/**
 * Keys the refraction detail pass, which setRefractionDetailUniforms scales from these pixel
 * values by the coordinates' scaleFactor.
 */
internal data class GlassRefractionDetailEffectKey(
  val coordinates: GlassCoordinates,
  val intensity: Float,
  val refractionHeightPx: Float,
  val edgeSoftnessPx: Float,
  val field: GlassMergedField,
)

/**
 * Keys the rim pass; its position and softness are written as given, with no scaling applied in
 * SkiaGlassRimBrushProvider.
 */
internal data class GlassRimEffectKey(
  val field: GlassMergedField,
  val lightPosition: Offset,
  val specularIntensity: Float,
  val edgeShadow: Color,
  val edgeSoftnessPx: Float,
)

/** A prepared frame's parameters: resolved style, coordinates, field and interaction. */
internal data class GlassRenderParams(
  val style: ResolvedGlassStyle,
  val coordinates: GlassCoordinates?,
  val field: GlassMergedField,
  val interaction: GlassInteractionUniforms,
)

/**
 * Params may be null, so a prepared render can exist without a full set of parameters.
 */
internal class GlassPreparedRender(val params: GlassRenderParams?)

/** Sets the field's member rects, radii, smoothing and count. */
private fun setFieldUniforms(provider: RuntimeShaderUniformProvider, field: GlassMergedField, scratch: MergedFieldUniformScratch) {
  /**
   * Each member fills four consecutive floats, indices i*4 to i*4+3, so a 16-entry array has room
   * for four members; rects go in left, top, right, bottom order.
   */
  val rects = scratch.floats(MergedFieldUniformScratch.RECTS, 16)
  val radii = scratch.floats(MergedFieldUniformScratch.RADII, 16)
  field.members.forEachIndexed { i, member ->
    member.rect.let { rects[i * 4] = it.left; rects[i * 4 + 1] = it.top; rects[i * 4 + 2] = it.right; rects[i * 4 + 3] = it.bottom }
    // Radii follow the same corner order as fallbackPath: top-left, top-right, bottom-right,
    // bottom-left.
    member.cornerRadii.let { radii[i * 4] = it.topLeft; radii[i * 4 + 1] = it.topRight; radii[i * 4 + 2] = it.bottomRight; radii[i * 4 + 3] = it.bottomLeft }
  }
  provider.setFloatUniform("rects", rects)
  provider.setFloatUniform("radii", radii)
  provider.setFloatUniform("smoothing", scratch.padded(MergedFieldUniformScratch.SMOOTHING, field.memberSmoothingPx(), 4))
  /**
   * The member count goes out as a float because the uniform setter takes floats.
   */
  provider.setFloatUniform("count", field.members.size.toFloat())
}

private fun colors(scratch: MergedFieldUniformScratch, slot: Int, field: GlassMergedField, color: (GlassMergedMember) -> Color): FloatArray =
  scratch.floats(slot, 16).also { out ->
    field.members.forEachIndexed { i, member ->
      color(member).let { out[i * 4] = it.red; out[i * 4 + 1] = it.green; out[i * 4 + 2] = it.blue; out[i * 4 + 3] = it.alpha }
    }
  }

internal fun setOpticalUniforms(provider: RuntimeShaderUniformProvider, key: GlassOpticalEffectKey, scratch: MergedFieldUniformScratch) {
  val style = key.style
  val optics = style.resolvedOptics
  // Only pixel lengths are multiplied by this scale; strengths, exponents and tone values are
  // written unchanged. For example, a refractionHeightPx of 12 at scale 0.5 is sent as 6.
  val scale = key.coordinates.scaleFactor
  setFieldUniforms(provider, key.field, scratch)
  provider.setFloatUniform("refractionStrength", optics.refractionStrength)
  provider.setFloatUniform("refractionHeight", optics.refractionHeightPx * scale)
  provider.setFloatUniform("refractionScale", optics.refractionScalePx * scale)
  provider.setFloatUniform("foldStrength", optics.refractionFoldStrength)
  // A negative width is sent as -1 whatever the scale, so its sign survives instead of being
  // multiplied; -3 at scale 2 sends -1, not -6.
  provider.setFloatUniform("edgeWidth", if (optics.edgeRefractionWidthPx < 0f) -1f else optics.edgeRefractionWidthPx * scale)
  // Enum choices reach the shader as 1f or 0f flags.
  provider.setFloatUniform("circleProfile", if (style.surfaceProfile == SurfaceProfile.Circle) 1f else 0f)
  provider.setFloatUniform("chromatic", style.chromaticAberrationStrength)
  provider.setFloatUniform("simpleChromatic", if (style.chromaticAberrationMode == ChromaticAberrationMode.Simple) 1f else 0f)
  provider.setFloatUniform("tints", colors(scratch, MergedFieldUniformScratch.LIGHT_POSITIONS, key.field) { it.tint })
  provider.setFloatUniform("contrast", style.contrast)
  provider.setFloatUniform("whitePoint", style.whitePoint)
  provider.setFloatUniform("chroma", style.chromaMultiplier)
  provider.setFloatUniform("ambient", style.ambientResponse)
  // The light sits at the material origin plus the style's light offset in scaled pixels. With an
  // origin of (10, 20), a light of (40, 0) and a scale of 2, it lands at (90, 20).
  val light = key.coordinates.materialOrigin + style.lightPosition * scale
  provider.setFloatUniform("lightPosition", light.x, light.y)
  provider.setFloatUniform("specular", style.specularIntensity)
  provider.setFloatUniform("specularExponent", style.specularExponent)
  provider.setFloatUniform("fresnelExponent", style.fresnelExponent)
  style.edgeShadow.let { provider.setFloatUniform("edgeShadow", it.red, it.green, it.blue, it.alpha) }
  provider.setFloatUniform("edgeSoftness", style.edgeSoftnessPx * scale)
  provider.setFloatUniform("normalBlend", style.contentNormalBlend)
}

/**
 * These uniforms are shared by the optical and detail passes. Lighting intensity is not written
 * here; only setInteractionLightingUniforms sends it.
 */
private fun setInteractionUniforms(provider: RuntimeShaderUniformProvider, uniforms: GlassInteractionUniforms) {
  provider.setFloatUniform("interactionPosition", uniforms.position.x, uniforms.position.y)
  provider.setFloatUniform("interactionRadius", uniforms.radiusPx)
  provider.setFloatUniform("interactionRefraction", uniforms.refractionMultiplier)
  provider.setFloatUniform("interactionWhitePoint", uniforms.whitePointDelta)
}

/**
 * The optical pass takes exactly the shared interaction uniforms.
 */
internal fun setInteractionOpticalUniforms(provider: RuntimeShaderUniformProvider, uniforms: GlassInteractionUniforms) =
  setInteractionUniforms(provider, uniforms)

internal fun setRefractionDetailUniforms(
  provider: RuntimeShaderUniformProvider,
  key: GlassRefractionDetailEffectKey,
  scratch: MergedFieldUniformScratch,
) {
  setFieldUniforms(provider, key.field, scratch)
  provider.setFloatUniform("intensity", key.intensity)
  provider.setFloatUniform("refractionHeight", key.refractionHeightPx * key.coordinates.scaleFactor)
  provider.setFloatUniform("edgeSoftness", key.edgeSoftnessPx * key.coordinates.scaleFactor)
}

/**
 * The detail pass takes the same interaction uniforms as the optical pass.
 */
internal fun setInteractionDetailUniforms(provider: RuntimeShaderUniformProvider, uniforms: GlassInteractionUniforms) =
  setInteractionUniforms(provider, uniforms)

internal fun setInteractionLightingUniforms(
  provider: RuntimeShaderUniformProvider,
  key: GlassInteractionLightingKey,
  uniforms: GlassInteractionUniforms,
  scratch: MergedFieldUniformScratch,
) {
  // Without a merged field, a single-member field covering the material rect with the key's corner
  // radii is built instead. Its merge distance is 0 and its colours are transparent, so
  // setFieldUniforms can run the same way in both cases.
  val field = key.mergedField ?: GlassMergedField(
    listOf(
      GlassMergedMember(
        Rect(key.coordinates.materialOrigin, key.coordinates.materialSize),
        key.cornerRadii,
        Color.Transparent,
        Color.Transparent,
      ),
    ),
    0f,
    key.coordinates.materialSize,
  )
  setFieldUniforms(provider, field, scratch)
  provider.setFloatUniform("lightCenter", uniforms.position.x, uniforms.position.y)
  provider.setFloatUniform("lightRadius", uniforms.radiusPx)
  provider.setFloatUniform("lightIntensity", uniforms.lightingIntensity)
  // Unlike the optical pass, this softness goes out without multiplying by the coordinates'
  // scaleFactor.
  provider.setFloatUniform("edgeSoftness", key.edgeSoftnessPx)
}

/** Makes the brush that draws a rim. */
internal interface GlassRimBrushProvider : (GlassRimEffectKey) -> Brush?

internal class SkiaGlassRimBrushProvider(private val effect: RuntimeEffect) : GlassRimBrushProvider {
  /**
   * The scratch belongs to this provider and is reused on every invoke.
   */
  private val scratch = MergedFieldUniformScratch()

  override fun invoke(key: GlassRimEffectKey): Brush {
    // A new builder is made on each call, so each returned brush carries its own shader with this
    // key's uniforms.
    val builder = RuntimeShaderBuilder(effect)
    val provider = builder.uniformProvider()
    setFieldUniforms(provider, key.field, scratch)
    provider.setFloatUniform("lightPosition", key.lightPosition.x, key.lightPosition.y)
    provider.setFloatUniform("specular", key.specularIntensity)
    key.edgeShadow.let { provider.setFloatUniform("edgeShadow", it.red, it.green, it.blue, it.alpha) }
    provider.setFloatUniform("edgeSoftness", key.edgeSoftnessPx)
    return ShaderBrush(builder.makeShader().asComposeShader())
  }
}

/** Makes the brush that paints each member's background over a merged field. */
internal interface GlassMergedBackgroundShaderProvider : (GlassMergedField, Float) -> Brush?

internal class SkiaGlassMergedBackgroundShaderProvider(private val effect: RuntimeEffect) :
  GlassMergedBackgroundShaderProvider {
  private val scratch = MergedFieldUniformScratch()

  override fun invoke(field: GlassMergedField, edgeSoftnessPx: Float): Brush {
    val builder = RuntimeShaderBuilder(effect)
    val provider = builder.uniformProvider()
    setFieldUniforms(provider, field, scratch)
    // Backgrounds are packed as red, green, blue, alpha, four floats per member, by the same
    // indexing as the rects.
    provider.setFloatUniform("backgrounds", colors(scratch, MergedFieldUniformScratch.LIGHT_RADII, field) { it.backgroundColor })
    provider.setFloatUniform("edgeSoftness", edgeSoftnessPx)
    return ShaderBrush(builder.makeShader().asComposeShader())
  }
}

/** This field moved by [offset] and scaled by [scale], into a render's layer pixels. */
internal fun GlassMergedField.inLayer(offset: Offset, scale: Float): GlassMergedField =
  GlassMergedField(
    members.map {
      // Rects move by the offset. Light and optical positions move only when their radius is above
      // 0, so a member with no light keeps its position untouched. The whole field is then scaled
      // unless the scale is exactly 1.
      it.copy(
        rect = it.rect.translate(offset),
        layoutRect = it.layoutRect.translate(offset),
        lightPosition = if (it.lightRadius > 0f) it.lightPosition + offset else it.lightPosition,
        opticalPosition = if (it.opticalRadius > 0f) it.opticalPosition + offset else it.opticalPosition,
      )
    },
    mergeDistancePx,
    opticalSize,
  ).let { if (scale == 1f) it else it.scaled(scale) }

/** The progressive gradient's end points in layer pixels for a mask at [origin] of [size]. */
internal fun HazeProgressive.LinearGradient.pointsIn(origin: Offset, size: androidx.compose.ui.geometry.Size): Pair<Offset, Offset> =
  (origin + Offset(start.x * size.width, start.y * size.height)) to (origin + Offset(end.x * size.width, end.y * size.height))
