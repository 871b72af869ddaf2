/*
 * Unit-tests the glass model functions without a scene. It covers optics and corner radii resolved
 * for a density and size, interaction responses, merged fields of several members and their
 * fallback paths, stage invalidation, source-state reuse and reduced motion. Every test runs at
 * density 2, so each dp becomes two pixels. Inputs are built by hand, and the assertions check
 * either the returned values or whether the same instance comes back.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectInputSnapshot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GlassModelTest {
  private val density = Density(2f)

  @Test
  fun opticsResolveAtTheOpticalSize() {
    val optics = GlassOptics(
      refractionHeightFraction = 0.5f,
      depth = OpticalSizeValue.Responsive(OpticalSizePoint(10.dp, 0.2f), OpticalSizePoint(30.dp, 0.6f)),
      blurRadius = OpticalSizeValue.Fixed(4.dp),
      refractionProfile = RefractionProfile.Edge(3.dp),
    )
    // Shortest side 40px is 20dp at density 2: halfway between the points.
    val resolved = resolveGlassOptics(optics, density, Size(100f, 40f))
    // The depth is 0.2 + (0.6 − 0.2) × 0.5 = 0.4.
    assertEquals(0.4f, resolved.depth, 1e-5f)
    // The fixed 4dp blur becomes 8px. The refraction height is half the 40px shortest side, so
    // 20px. The 3dp edge band becomes 6px.
    assertEquals(8f, resolved.blurRadiusPx)
    assertEquals(20f, resolved.refractionHeightPx)
    assertEquals(6f, resolved.edgeRefractionWidthPx)
    // Held at both ends; Surface has no edge band.
    assertEquals(0.2f, resolveGlassOptics(optics, density, Size(4f, 4f)).depth)
    assertEquals(0.6f, resolveGlassOptics(optics, density, Size(400f, 400f)).depth)
    assertEquals(-1f, resolveGlassOptics(GlassOptics.regular, density, Size(10f, 10f)).edgeRefractionWidthPx)
    // Two points at the same 2dp size are rejected, and so is a fixed depth of 2.
    assertThrows<IllegalArgumentException> { OpticalSizeValue.Responsive(OpticalSizePoint(2.dp, 1f), OpticalSizePoint(2.dp, 1f)) }
    assertThrows<IllegalArgumentException> { GlassOptics(depth = OpticalSizeValue.Fixed(2f)) }

    // The 10dp corners become 20px. With only a shape set, the light sits at the centre of the 100
    // by 50 size.
    val style = GlassStyleValues(shape = RoundedCornerShape(10.dp)).resolve(density, LayoutDirection.Ltr, Size(100f, 50f))
    assertEquals(CornerRadii(20f, 20f, 20f, 20f), style.cornerRadii)
    assertEquals(Offset(50f, 25f), style.lightPosition)
  }

  @Test
  fun interactionResponsesCarryOnlyDeclaredAxes() {
    val spec = tween<Float>(100)
    val response = buildGlassInteractionResponse { scale(1.2f, toSpec = spec) }
    // scale fills both scale axes with the toSpec and a null fromSpec. Axes that are not declared
    // stay null.
    assertEquals(GlassResponseValue(1.2f, spec, null), response.scaleX)
    assertEquals(1.2f, response.scaleY?.value)
    assertNull(response.lightingIntensity)
    assertNull(response.refractionMultiplier)
    // Resolving the empty style with a pressed block yields a pressed response and no hovered one.
    val values = resolveGlassStyleValues(GlassStyle, GlassStyle { pressed { lightingIntensity(0.5f) } })
    assertEquals(0.5f, values.pressedInteraction?.lightingIntensity?.value)
    assertNull(values.hoveredInteraction)
    assertThrows<IllegalArgumentException> { buildGlassInteractionResponse { refractionMultiplier(3f) } }
  }

  @Test
  fun cornerRadiiSwapInRtlAndScaleDownOverfilledEdges() {
    // Only topStart is rounded. In RTL its radius moves from the first slot to the second.
    val shape = RoundedCornerShape(topStart = 10f, topEnd = 0f, bottomEnd = 0f, bottomStart = 0f)
    assertEquals(CornerRadii(10f, 0f, 0f, 0f), shape.toCornerRadiiPx(Size(100f, 40f), density, LayoutDirection.Ltr))
    assertEquals(CornerRadii(0f, 10f, 0f, 0f), shape.toCornerRadiiPx(Size(100f, 40f), density, LayoutDirection.Rtl))
    // 30 + 30 on a 40px side: the pair is scaled to 20 each.
    val full = RoundedCornerShape(30f).toCornerRadiiPx(Size(100f, 40f), density, LayoutDirection.Ltr)
    assertEquals(CornerRadii(20f, 20f, 20f, 20f), full)
    assertEquals(CornerRadii(10f, 10f, 10f, 10f), full * 0.5f)
    assertEquals(Rect(0f, 0f, 100f, 40f), full.toRoundRect(Size(100f, 40f)).let { Rect(it.left, it.top, it.right, it.bottom) })
    // A null shape falls back to the default capsule.
    assertEquals(CornerRadii(20f, 20f, 20f, 20f), null.resolveCornerRadiiPx(Size(100f, 40f), density, LayoutDirection.Ltr))
    // A NaN radius yields null instead of radii.
    assertNull(RoundedCornerShape(Float.NaN).toValidCornerRadiiPxOrNull(Size(10f, 10f), density, LayoutDirection.Ltr))
    assertTrue(RoundedCornerShape(0.dp).hasZeroCornerRadii())
    // The Int overload of RoundedCornerShape takes a percentage, so 1 percent counts as non-zero.
    assertFalse(RoundedCornerShape(1).hasZeroCornerRadii())
  }

  /**
   * Builds a member with square corners, a transparent first colour and the given background.
   */
  private fun member(rect: Rect, background: Color = Color.Transparent) =
    GlassMergedMember(rect, CornerRadii.zero, Color.Transparent, background)

  @Test
  fun mergedFieldsSmoothAndWeighTheirMembers() {
    // A field of five identical members is refused, and so is a member of zero width.
    assertThrows<IllegalArgumentException> { GlassMergedField(List(5) { member(Rect(0f, 0f, 1f, 1f)) }, 1f, Size.Zero) }
    assertThrows<IllegalArgumentException> { member(Rect(0f, 0f, 0f, 10f)) }
    // The second member lies 25px into a 100px-wide first one: smoothing eases to 84.4%.
    val overlapped = GlassMergedField(listOf(member(Rect(0f, 0f, 100f, 100f)), member(Rect(75f, 0f, 175f, 100f))), 20f, Size(100f, 100f))
    val smoothing = overlapped.memberSmoothingPx()
    // The first member keeps the full 20px merge distance as its smoothing. The second gets 20 ×
    // 0.84375 = 16.875px.
    assertEquals(20f, smoothing[0])
    assertEquals(20f * (1f - 0.15625f), smoothing[1], 1e-4f)
    // Weights are 0 within half a merge distance and 1 from one merge distance on.
    fun weight(gap: Float) = GlassMergedField(
      listOf(member(Rect(0f, 0f, 10f, 10f)), member(Rect(10f + gap, 0f, 20f + gap, 10f))),
      20f,
      Size(10f, 10f),
    ).memberStandaloneWeights()[0]
    // With members 10px wide and a 20px merge distance, a 10px gap weighs 0, a 15px gap weighs 0.5
    // and a 20px gap weighs 1.
    assertEquals(0f, weight(10f))
    assertEquals(0.5f, weight(15f), 1e-5f)
    assertEquals(1f, weight(20f))
    // With no lit member, withoutLights returns the field itself. With a lit member, it returns a
    // copy whose lightIntensity is 0.
    assertSame(overlapped, overlapped.withoutLights)
    val lit = GlassMergedField(listOf(member(Rect(0f, 0f, 10f, 10f)).copy(lightRadius = 2f, lightIntensity = 1f)), 4f, Size(10f, 10f))
    assertEquals(0f, lit.withoutLights.members[0].lightIntensity)
    // Scaling by 2 doubles each member rect and the merge distance, taking 4px to 8px.
    assertEquals(Rect(0f, 0f, 20f, 20f), lit.scaled(2f).members[0].rect)
    assertEquals(8f, lit.scaled(2f).mergeDistancePx)
  }

  @Test
  fun fallbackPathsMaskTheMembersThatDrawInput() {
    val field = GlassMergedField(
      listOf(member(Rect(0.4f, 0f, 10.2f, 10f), Color.Red), member(Rect(5f, 0f, 20f, 10f)).copy(fallbackBaseColor = Color.Black)),
      2f,
      Size(10f, 10f),
    )
    val paths = FallbackMergedPaths(field)
    // The expected union starts at 0, although the leftmost member edge is at 0.4.
    assertEquals(Rect(0f, 0f, 20f, 10f), paths.unionBounds)
    // The member with a base colour draws no input; the earlier member wins where they overlap.
    assertEquals(Rect(0.4f, 0f, 10.2f, 10f), paths.inputMask!!.getBounds())
    // Member 1's exclusive path is its rect minus member 0, which runs from 10.2 to 20.
    assertEquals(Rect(10.2f, 0f, 20f, 10f), paths.exclusive[1].getBounds())
    assertEquals(Rect(5f, 0f, 10f, 10f), paths.layerBounds(Rect(5f, 0f, 10f, 10f)))
    // A 5000px member over a zero size: with null bounds, layerBounds returns null.
    val huge = FallbackMergedPaths(GlassMergedField(listOf(member(Rect(0f, 0f, 5000f, 5000f))), 0f, Size.Zero))
    assertNull(huge.layerBounds(null))
  }

  @Test
  fun stagesCascadeAndReuseTheirInputs() {
    val first = resolveGlassStageInputs(null, "blur", 1f, "optical", null, "detail", "rim")
    // Identical arguments return the previous inputs instance itself.
    assertSame(first, resolveGlassStageInputs(first, "blur", 1f, "optical", null, "detail", "rim"))
    val all = GlassStageInvalidation(true, true, true, true, true)
    // With no previous inputs, every stage is invalidated.
    assertEquals(all, calculateStageInvalidation(null, first, sourceChanged = false))
    // A source change reaches blur, depth, optical and detail, never the rim.
    assertEquals(GlassStageInvalidation(true, true, true, true, false), calculateStageInvalidation(first, first, true))
    val newRim = first.copy(rim = "rim2")
    // Changing only the rim invalidates the rim stage alone.
    assertEquals(GlassStageInvalidation(false, false, false, false, true), calculateStageInvalidation(first, newRim, false))
    // A blur change cascades into depth and optical; a missing layer forces its stage.
    assertEquals(GlassStageInvalidation(true, true, true, false, false), calculateStageInvalidation(first, first.copy(blur = "b2"), false))
    val unavailable = GlassStageAvailability(blur = false, depth = true, optical = true, detail = true, rim = true)
    // Nothing changed, but the blur layer is unavailable. Blur is forced, and its cascade into
    // depth and optical follows.
    assertEquals(GlassStageInvalidation(true, true, true, false, false), calculateRequiredStageInvalidation(first, first, false, unavailable))
    // With no change, the shared None value is returned.
    assertSame(GlassStageInvalidation.None, calculateStageInvalidation(first, first, false))
  }

  @Test
  fun sourceStateIsReusedWhileTheSnapshotMatches() {
    val snapshot = object : HazeEffectInputSnapshot {}
    fun resolve(drawable: Boolean, input: HazeEffectInputSnapshot?, previous: GlassRuntimeSourceSnapshot?) =
      resolveGlassRuntimeSourceState(1f, Size(10f, 10f), Offset.Zero, drawable, input, Color.Red, previous)
    // A source that cannot be drawn gives NoDrawableSource. A drawable source without a snapshot
    // gives UnknownSnapshot.
    assertSame(GlassRuntimeSourceState.NoDrawableSource, resolve(false, snapshot, null))
    assertSame(GlassRuntimeSourceState.UnknownSnapshot, resolve(true, null, null))
    val state = resolve(true, snapshot, null)
    assertSame(state, resolve(true, snapshot, state.snapshot))
    // An anonymous snapshot object equals only itself, so a fresh one counts as changed and yields
    // a new state.
    assertNotSame(state, resolve(true, object : HazeEffectInputSnapshot {}, state.snapshot))

    val coordinates = GlassCoordinates(Size(10f, 10f), Offset.Zero, Size(10f, 10f), 1f)
    val field = GlassMergedField(listOf(member(Rect(0f, 0f, 10f, 10f))), 2f, Size(10f, 10f))
    val key = resolveGlassInteractionLightingKey(null, coordinates, 1f, CornerRadii.zero, field)
    // A change to the optics alone keeps the key.
    val optical = GlassMergedField(listOf(field.members[0].copy(opticalRadius = 3f, refractionMultiplier = 1.5f)), 2f, Size(10f, 10f))
    assertSame(key, resolveGlassInteractionLightingKey(key, coordinates, 1f, CornerRadii.zero, optical))
  }

  @Test
  fun reducedMotionFollowsThePolicy() {
    // System reduces motion only when the scale factor is 0. Reduced always gives true to false
    // and Full always gives false to true, whatever the scale.
    assertEquals(true to false, reducedMotion(GlassReducedMotionPolicy.System, 0f))
    assertEquals(false to false, reducedMotion(GlassReducedMotionPolicy.System, 0.5f))
    assertEquals(true to false, reducedMotion(GlassReducedMotionPolicy.Reduced, 1f))
    assertEquals(false to true, reducedMotion(GlassReducedMotionPolicy.Full, 0f))
    val spec = spring<Float>(dampingRatio = 0.4f, stiffness = 300f)
    // Without reduction the spec comes back unchanged. With reduction, a spring keeps its
    // stiffness but gets damping 1, and a tween becomes a spring of stiffness 1500.
    assertSame(spec, glassTransitionSpec(spec, reduced = false))
    val reduced = glassTransitionSpec(spec, reduced = true) as SpringSpec<Float>
    assertEquals(1f, reduced.dampingRatio)
    assertEquals(300f, reduced.stiffness)
    assertEquals(1500f, (glassTransitionSpec(tween(10), reduced = true) as SpringSpec<Float>).stiffness)
  }
}
