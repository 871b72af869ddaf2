package dev.chrisbanes.haze.glass

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A reusable appearance description for glass surfaces.
 *
 * The companion object doubles as the empty style, which applies nothing.
 */
@Immutable
public sealed interface GlassStyle {
  /**
   * Returns a style that applies [other] after this style, using `other`'s
   * fields where they override this style.
   */
  public infix fun then(other: GlassStyle): GlassStyle = combineGlassStyles(this, other)

  /**
   * Returns a style that applies [block] after this style.
   */
  public infix fun then(block: GlassStyleScope.() -> Unit): GlassStyle = then(GlassStyle(block))

  /**
   * Built-in Liquid Glass styles.
   */
  public companion object : GlassStyle {
    internal val regularLight: GlassStyle = GlassStyle {
      optics(GlassOptics.regular)
      specularIntensity(0.48f)
      edgeShadow(GlassDefaults.edgeShadow)
      ambientResponse(0.15f)
      edgeSoftness(GlassDefaults.edgeSoftness)
      chromaticAberrationStrength(0f)
      surfaceProfile(GlassDefaults.surfaceProfile)
      chromaticAberrationMode(GlassDefaults.chromaticAberrationMode)
      contrast(0f)
      whitePoint(0.55f)
      chromaMultiplier(1.5f)
      contentNormalBlend(0.15f)
      specularExponent(24f)
      fresnelExponent(3f)
    }

    // Only these six fields differ from the light variant. Optics, edge softness, surface profile,
    // aberration settings, blend and exponents carry over from regularLight, because then applies
    // it first.
    internal val regularDark: GlassStyle = regularLight
      .then {
        specularIntensity(0.38f)
        edgeShadow(Color.Black.copy(alpha = 0.32f))
        ambientResponse(0.08f)
        contrast(0.08f)
        whitePoint(-0.22f)
        chromaMultiplier(1.1f)
      }

    /**
     * Standard Liquid Glass for ordinary interface surfaces.
     */
    public val regular: GlassStyle = BuiltInGlassStyle.Regular

    internal val clearLight: GlassStyle = GlassStyle {
      optics(GlassOptics.clear)
      specularIntensity(0.55f)
      edgeShadow(Color.Black.copy(alpha = 0.10f))
      ambientResponse(0.42f)
      edgeSoftness(1.dp)
      chromaticAberrationStrength(0.04f)
      surfaceProfile(SurfaceProfile.Circle)
      chromaticAberrationMode(ChromaticAberrationMode.Simple)
      contrast(0.08f)
      whitePoint(0.17f)
      chromaMultiplier(1.05f)
      contentNormalBlend(0.10f)
      specularExponent(16f)
      fresnelExponent(2.5f)
    }

    internal val clearDark: GlassStyle = clearLight
      .then {
        specularIntensity(0.42f)
        edgeShadow(Color.Black.copy(alpha = 0.25f))
        ambientResponse(0.22f)
        contrast(0.12f)
        whitePoint(-0.18f)
        chromaMultiplier(1f)
      }

    /**
     * A higher-transparency Liquid Glass preset.
     */
    public val clear: GlassStyle = BuiltInGlassStyle.Clear
  }
}

/**
 * Creates an immutable style by evaluating [block] into a [GlassStyleValues].
 */
public fun GlassStyle(block: GlassStyleScope.() -> Unit): GlassStyle = EvaluatedGlassStyle(block)

internal fun combineGlassStyles(
  first: GlassStyle,
  second: GlassStyle,
): GlassStyle {
  // The companion is the empty style, so combining with it returns the other side unchanged
  // instead of wrapping it in a CombinedGlassStyle.
  if (first === GlassStyle) return second
  if (second === GlassStyle) return first

  // Nested combinations are flattened so the style list stays one level deep, whatever way then
  // calls are grouped.
  val firstStyles = when (first) {
    is CombinedGlassStyle -> first.styles
    else -> listOf(first)
  }
  val secondStyles = when (second) {
    is CombinedGlassStyle -> second.styles
    else -> listOf(second)
  }
  // Order matters: second's entries come after first's, so when replayed its fields overwrite
  // first's.
  return CombinedGlassStyle(firstStyles + secondStyles)
}

/**
 * Composition-local style applied beneath explicit styles; defaults to the
 * empty [GlassStyle] companion.
 */
public val LocalGlassStyle: ProvidableCompositionLocal<GlassStyle> = compositionLocalOf { GlassStyle }

/**
 * Validates that the recorded light-position biases are finite.
 */
internal fun validateLightPositionBiases(
  horizontalBias: Float,
  verticalBias: Float,
) {
  // Only finiteness is checked here. Biases outside -1..1 are accepted.
  requireFinite("lightPosition.horizontalBias", horizontalBias)
  requireFinite("lightPosition.verticalBias", verticalBias)
}

/**
 * Resolves style values by replaying [GlassStyle.regular], then [localStyle],
 * then [explicitStyle].
 */
public fun resolveGlassStyleValues(
  localStyle: GlassStyle,
  explicitStyle: GlassStyle,
  appearance: GlassSystemAppearance = GlassSystemAppearance.Light,
): GlassStyleValues {
  // A fresh values object is made per call. The regular preset is replayed first so fields the
  // later styles leave alone keep its values. Each later replay overwrites only the fields it
  // sets.
  val values = GlassStyleValues()
  replay(GlassStyle.regular, values, appearance)
  replay(localStyle, values, appearance)
  replay(explicitStyle, values, appearance)
  return values
}

internal fun replay(
  style: GlassStyle,
  values: GlassStyleValues,
  appearance: GlassSystemAppearance,
) {
  when (style) {
    // The empty style writes nothing, so values keep what earlier replays set.
    GlassStyle.Companion -> Unit
    is EvaluatedGlassStyle -> style.replay(values)
    is BuiltInGlassStyle -> style.replay(values, appearance)
    is CombinedGlassStyle -> style.replay(values, appearance)
  }
}
