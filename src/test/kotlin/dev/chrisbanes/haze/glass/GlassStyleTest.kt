/*
 * Checks how glass styles combine and resolve: presets first, then the composition-local style,
 * then the explicit one, with later blocks overriding earlier ones. It also covers how then
 * flattens nested combinations and drops the empty GlassStyle. Finally it checks that scope
 * setters validate their arguments and throw before writing to the values they wrap.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GlassStyleTest {
  @Test
  fun resolvesPresetsThenLocalThenExplicitStyles() {
    val local = GlassStyle { tint(Color.Red) }
    // The alpha of 1.5 is accepted here.
    val explicit = GlassStyle.clear then { tint(Color.Blue) } then GlassStyle { alpha(1.5f) }
    val values = resolveGlassStyleValues(local, explicit, GlassSystemAppearance.Dark)
    // The clear preset's dark variant, then the later blocks.
    assertEquals(GlassOptics.clear, values.optics)
    assertEquals(0.42f, values.specularIntensity)
    assertEquals(Color.Blue, values.tint)
    // The alpha of 1.5 resolves to 1.
    assertEquals(1f, values.alpha)
    // A field nothing sets keeps the regular preset's value.
    assertEquals(GlassDefaults.shape, values.shape)
    // The white point depends on appearance: 0.55 for the regular preset by default, and −0.22 for
    // the empty style in dark.
    assertEquals(0.55f, resolveGlassStyleValues(GlassStyle, GlassStyle.regular).whitePoint)
    assertEquals(-0.22f, resolveGlassStyleValues(GlassStyle, GlassStyle, GlassSystemAppearance.Dark).whitePoint)
  }

  @Test
  fun combinationsFlattenAndTheEmptyStyleDisappears() {
    val a = GlassStyle { tint(Color.Red) }
    val b = GlassStyle { tint(Color.Green) }
    val c = GlassStyle { tint(Color.Blue) }
    // On its own, GlassStyle is the empty style, and then drops it on either side.
    assertSame(a, GlassStyle then a then GlassStyle)
    assertEquals((a then (b then c)), ((a then b) then c))
    // Nested combinations are stored as one flat list in order, so both groupings compare equal.
    assertEquals(listOf(a, b, c), (((a then b) then c) as CombinedGlassStyle).styles)
  }

  @Test
  fun rejectedSettersThrowAndKeepTheField() {
    val values = GlassStyleValues()
    // The scope writes straight into the values object it is given.
    val scope = GlassStyleScope(values)
    assertThrows<IllegalArgumentException> { scope.specularIntensity(1.5f) }
    assertThrows<IllegalArgumentException> { scope.contrast(Float.NaN) }
    assertThrows<IllegalArgumentException> { scope.edgeShadow(Color.Unspecified) }
    assertThrows<IllegalArgumentException> { scope.edgeSoftness((-1).dp) }
    assertThrows<IllegalArgumentException> { scope.specularExponent(-1f) }
    assertThrows<IllegalArgumentException> { scope.optics { copy(refractionStrength = 2f) } }
    assertThrows<IllegalArgumentException> { RefractionProfile.Edge(Float.NaN.dp) }
    // After every rejected call, the values still equal a fresh GlassStyleValues.
    assertEquals(GlassStyleValues(), values)
    scope.shape(RoundedCornerShape(4.dp))
    // A valid setter writes through to that same values object.
    assertEquals(RoundedCornerShape(4.dp), values.shape)
  }
}
