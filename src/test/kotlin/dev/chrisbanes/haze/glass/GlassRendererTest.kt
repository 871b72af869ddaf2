/*
 * Renders glass over striped sources in a 200 by 120 test scene and checks both pixels and the
 * renderer's internal state. Stripes records a canvas as a source for a HazeState. Each test
 * places a glass box over it, advances frames and reads the renderer captured by the factory: its
 * delegate, stage record counts, fallback flag and resolved material. The cases are clipping to
 * the shape, per-stage re-recording, fallback when runtime shaders fail, retained output, backdrop
 * input, the composition-local style and progressive blur.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.TestScene
import dev.chrisbanes.haze.assertColor
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Red and blue stripes 10px wide, recorded as a source. */
@androidx.compose.runtime.Composable
internal fun Stripes(state: HazeState, shift: Float = 0f) {
  // The canvas fills its parent and registers itself as a source for state.
  Canvas(Modifier.fillMaxSize().hazeSource(state)) {
    // Stripe i covers x from −20 + shift + 10i to −10 + shift + 10i, and even stripes are red.
    // With no shift, x in 0–10, 20–30 and 40–50 is red. Starting 20px to the left keeps x = 0
    // covered for shifts up to 20.
    var x = -20f + shift
    var i = 0
    // Stops once a stripe would start at or past the width, so the last stripe may overhang the
    // edge.
    while (x < size.width) {
      drawRect(if (i % 2 == 0) Color.Red else Color.Blue, Offset(x, 0f), Size(10f, size.height))
      x += 10f
      i++
    }
  }
}

class GlassRendererTest {
  /**
   * Set by the factory whenever a renderer is created. Tests read it only after a frame.
   */
  private var runtime: GlassRuntimeEffect? = null
  private val factory = object : HazeEffectFactory<GlassNodeConfiguration> {
    override fun createRenderer(): HazeEffectRenderer<GlassNodeConfiguration> = GlassRuntimeEffect().also { runtime = it }
  }

  /**
   * input chooses the glass input from the state. shift is read during composition, so a
   * state-backed lambda recomposes the stripes when its value changes.
   */
  private fun scene(input: (HazeState) -> HazeInput, shift: () -> Float = { 0f }, style: GlassStyle = GlassStyle.regular) = HazeState().let { state ->
    TestScene(200, 120) {
      Box {
        Stripes(state, shift())
        Box(Modifier.offset(40.dp, 30.dp).size(120.dp, 60.dp).hazeEffect(input(state), factory, GlassNodeConfiguration(style)))
      }
    }
  }

  @Test
  fun glassRefractsItsInputInsideItsShapeOnly() {
    scene({ HazeInput.Sources(it) }).use { scene ->
      scene.frame(2)
      assertTrue(runtime!!.delegate is RuntimeShaderGlassDelegate)
      // Outside the capsule the stripes are untouched; inside they are blurred together.
      assertColor(Color.Red, scene.pixel(5, 5))
      assertColor(Color.Red, scene.pixel(41, 31), 0.02f)
      val inside = scene.pixel(100, 60)
      // Unblurred stripes would be all red or all blue, so both channels above 0.2 show that they
      // were mixed.
      assertTrue(inside.red > 0.2f && inside.blue > 0.2f, "blurred stripes, was $inside")
    }
  }

  @Test
  fun stagesAreRecordedAgainOnlyWhenTheirInputsChange() {
    var shift by mutableStateOf(0f)
    scene({ HazeInput.Sources(it) }, { shift }).use { scene ->
      scene.frame(2)
      val delegate = runtime!!.delegate as RuntimeShaderGlassDelegate
      val settled = delegate.recordCounts
      scene.frame(2)
      // Equal counts after further frames show that no stage records again while nothing changes.
      assertEquals(settled, delegate.recordCounts)
      // Moving the stripes 5px changes the source content, which must reach the optical stage but
      // not the rim.
      shift = 5f
      // The source's layer records first; its new version reaches the glass on the next frame.
      scene.frame(2)
      val moved = delegate.recordCounts
      assertEquals(settled.source + 1, moved.source)
      assertEquals(settled.optical + 1, moved.optical)
      // The rim depends on the shape and light only.
      assertEquals(settled.rim, moved.rim)
    }
  }

  @Test
  fun anIncompatibleShaderFallsBackToClippedBlur() {
    scene({ HazeInput.Sources(it) }).use { scene ->
      scene.frame(2)
      val runtimeShader = scene.pixel(100, 60)
      // The replacement factory throws on every call, so creating the runtime shader fails.
      runtime!!.runtimeEffectFactory = GlassRuntimeEffectFactory { error("no runtime shaders here") }
      scene.frame(3)
      assertTrue(runtime!!.runtimeShaderIncompatible)
      assertTrue(runtime!!.delegate is FallbackGlassDelegate)
      val fallback = scene.pixel(100, 60)
      assertTrue(fallback.red > 0.2f && fallback.blue > 0.2f, "blurred stripes, was $fallback")
      // The fallback still blurs, draws differently from the runtime shader, and leaves the area
      // outside the shape untouched.
      assertNotEquals(runtimeShader, fallback)
      assertColor(Color.Red, scene.pixel(41, 31), 0.02f)
    }
  }

  @Test
  fun retainedOutputOutlivesItsSourceWhileTheBoundsStay() {
    val state = HazeState()
    var source by mutableStateOf(true)
    TestScene(200, 120) {
      Box {
        // Taking the stripes out of composition removes the only source while the glass keeps its
        // bounds.
        if (source) Stripes(state)
        Box(Modifier.offset(40.dp, 30.dp).size(120.dp, 60.dp).hazeEffect(HazeInput.Sources(state), factory, GlassNodeConfiguration(GlassStyle.regular)))
      }
    }.use { scene ->
      scene.frame(2)
      val glass = scene.pixel(100, 60)
      source = false
      scene.frame(2)
      // The glass keeps showing its last output. Outside it, where the stripes were, the scene is
      // now transparent.
      assertColor(glass, scene.pixel(100, 60), 0.02f)
      assertColor(Color.Transparent, scene.pixel(5, 5))
    }
  }

  @Test
  fun backdropGlassFiltersWhatIsDrawnBehind() {
    // Backdrop reads whatever is drawn behind the glass rather than registered sources.
    scene({ HazeInput.Backdrop() }).use { scene ->
      scene.frame(2)
      assertColor(Color.Red, scene.pixel(5, 5))
      val inside = scene.pixel(100, 60)
      assertTrue(inside.red > 0.2f && inside.blue > 0.2f, "blurred stripes, was $inside")
    }
  }

  @Test
  fun theLocalStyleAppliesAndFollowsItsChanges() {
    val state = HazeState()
    var local by mutableStateOf<GlassStyle>(GlassStyle { tint(Color.Green) })
    TestScene(200, 120) {
      CompositionLocalProvider(LocalGlassStyle provides local) {
        // The local style sets only the tint and the explicit style only the alpha, so both must
        // show up in the resolved values.
        Box(Modifier.size(120.dp, 60.dp).hazeEffect(HazeInput.Sources(state), factory, GlassNodeConfiguration(GlassStyle { alpha(0.5f) })))
      }
    }.use { scene ->
      scene.frame()
      assertEquals(Color.Green, runtime!!.memberMaterial!!.tint)
      assertEquals(0.5f, runtime!!.styleAlpha)
      // Changing the local style updates the tint after one more frame.
      local = GlassStyle { tint(Color.Blue) }
      scene.frame()
      assertEquals(Color.Blue, runtime!!.memberMaterial!!.tint)
    }
  }

  @Test
  fun progressiveBlurKeepsTheSharpEnd() {
    // Starts from the clear preset, with a fixed 20dp blur, no refraction and a progressive
    // gradient from 0 to 1.
    val sharpTop = GlassStyle.clear then {
      optics { copy(blurRadius = OpticalSizeValue.Fixed(20.dp), refractionStrength = 0f, progressive = dev.chrisbanes.haze.HazeProgressive.LinearGradient(0f, 1f)) }
    }
    scene({ HazeInput.Sources(it) }, style = sharpTop).use { scene ->
      scene.frame(2)
      // Both samples lie in the single stripe at x = 101, at y = 40 and y = 84. The sharper top
      // must keep red and blue more than 0.2 further apart.
      val top = scene.pixel(101, 40)
      val bottom = scene.pixel(101, 84)
      assertTrue(kotlin.math.abs(top.red - top.blue) > kotlin.math.abs(bottom.red - bottom.blue) + 0.2f, "top $top, bottom $bottom")
    }
  }
}
