/*
 * Drives a glass effect through hover and press interactions and checks the animated interaction
 * state it exposes. Each scene test builds a glass box that reads the shared interaction source,
 * emits interactions into it, advances frames and then reads the renderer that the factory last
 * created. The final test calls the target and transition-spec resolution functions directly, with
 * no scene.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.TestScene
import dev.chrisbanes.haze.hazeEffect
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GlassInteractionTest {
  private val source = MutableInteractionSource()
  private var runtime: GlassRuntimeEffect? = null
  /**
   * The factory stores each renderer it creates in runtime, so a test can reach the live effect
   * after the scene has composed. runtime stays null until the scene creates a renderer.
   */
  private val factory = object : HazeEffectFactory<GlassNodeConfiguration> {
    override fun createRenderer(): HazeEffectRenderer<GlassNodeConfiguration> = GlassRuntimeEffect().also { runtime = it }
  }
  /**
   * Hover only scales, to 1.1. Press scales to 1.3 and adds lighting of 0.8, so scaleX alone tells
   * the two states apart.
   */
  private val style = GlassStyle {
    hovered { scale(1.1f) }
    pressed {
      scale(1.3f)
      lightingIntensity(0.8f)
    }
  }
  /**
   * Throws until a renderer exists, which is why every test runs a frame before reading it.
   */
  private val state get() = runtime!!.currentInteractionState

  /**
   * The context is passed to the scene so a test can supply a MotionDurationScale. The glass is
   * offset 40 by 30, sized 120 by 60 over the stripes, and shares the test's source and style.
   */
  private fun scene(context: CoroutineContext = EmptyCoroutineContext) = HazeState().let { haze ->
    TestScene(200, 120, context) {
      Box {
        Stripes(haze)
        Box(
          Modifier.offset(40.dp, 30.dp).size(120.dp, 60.dp)
            .hazeEffect(HazeInput.Sources(haze), factory, GlassNodeConfiguration(style, interactionSource = source)),
        )
      }
    }
  }

  @Test
  fun aPressAnimatesToThePressedResponseAndAReleaseBackToIdentity() {
    scene().use { scene ->
      scene.frame(2)
      // Sampled before the press: one point inside the glass and one just right of it, for
      // comparison once the response has animated.
      val idle = scene.pixel(55, 45)
      val beside = scene.pixel(165, 60)
      val press = PressInteraction.Press(Offset(10f, 10f))
      // tryEmit lets the test emit without launching a coroutine.
      source.tryEmit(press)
      scene.frame(60)
      assertEquals(1.3f, state.scaleX, 0.01f)
      assertEquals(0.8f, state.lightingIntensity, 0.01f)
      // The press offset reaches the interaction position unchanged.
      assertEquals(Offset(10f, 10f), state.position)
      // The transform for a 120 by 60 size scales the Y axis too, so scaleY matches the pressed
      // scaleX.
      assertEquals(1.3f, runtime!!.currentInteractionTransform(androidx.compose.ui.geometry.Size(120f, 60f)).scaleY, 0.01f)
      // Lit around the press, the glass draws differently, still through its runtime shaders.
      assertNotEquals(idle, scene.pixel(55, 45))
      assertTrue(runtime!!.delegate is RuntimeShaderGlassDelegate)
      // Scaled up, the glass covers what lay just beside it.
      assertNotEquals(beside, scene.pixel(165, 60))
      // The Release names the same Press instance that it ends.
      source.tryEmit(PressInteraction.Release(press))
      scene.frame(60)
      // Back at identity: scale returns to 1, and lighting falls to 0.
      assertEquals(1f, state.scaleX, 0.01f)
      assertEquals(0f, state.lightingIntensity, 0.01f)
    }
  }

  @Test
  fun pressedWinsOverHovered() {
    scene().use { scene ->
      scene.frame(2)
      val hover = HoverInteraction.Enter()
      val press = PressInteraction.Press(Offset.Zero)
      source.tryEmit(hover)
      // Hover and press are live at the same time, and the pressed response must decide the
      // target.
      source.tryEmit(press)
      scene.frame(60)
      assertEquals(1.3f, state.scaleX, 0.01f)
      source.tryEmit(PressInteraction.Release(press))
      scene.frame(60)
      // Hover stays entered after the release, so scale settles at the hovered 1.1 rather than 1.
      // Lighting drops to 0 because hover declares no lighting.
      assertEquals(1.1f, state.scaleX, 0.01f)
      assertEquals(0f, state.lightingIntensity, 0.01f)
    }
  }

  @Test
  fun withoutMotionTheValuesSnap() {
    // A scale factor of 0 switches motion off, so values jump straight to their targets.
    val noMotion = object : MotionDurationScale { override val scaleFactor = 0f }
    scene(noMotion).use { scene ->
      scene.frame(2)
      source.tryEmit(PressInteraction.Press(Offset.Zero))
      // Only three frames, against the sixty the animated tests wait, and a tolerance ten times
      // tighter.
      scene.frame(3)
      assertEquals(1.3f, state.scaleX, 0.001f)
    }
  }

  @Test
  fun aNewResponseOfALiveSlotAnimatesWithItsOwnToSpec() {
    val before = tween<Float>(100)
    val after = tween<Float>(300)
    // Both slots occupy the pressed position but hold different responses, with ids 1 and 2. The
    // old response uses the 100ms spec in both directions. The new one sets only a 300ms toSpec.
    val old = GlassInteractionSlot(buildGlassInteractionResponse { scale(1.2f, toSpec = before, fromSpec = before) }, 1)
    val new = GlassInteractionSlot(buildGlassInteractionResponse { scale(1.4f, toSpec = after) }, 2)
    val pressed = GlassInteractionSignals(pressed = true)
    val from = resolveGlassInteractionTargets(GlassInteractionSlots(pressed = old), pressed)
    val to = resolveGlassInteractionTargets(GlassInteractionSlots(pressed = new), pressed)
    // Switching responses while pressed stays pressed, so the new response's toSpec is chosen, not
    // the old one's fromSpec.
    assertSame(after, selectTransitionSpec(from.scaleX, to.scaleX, GlassInteractionSlots(pressed = old), GlassInteractionSlots(pressed = new), pressed, pressed))
    // Leaving the state uses the outgoing fromSpec.
    val idle = resolveGlassInteractionTargets(GlassInteractionSlots(pressed = old), GlassInteractionSignals())
    assertSame(before, selectTransitionSpec(from.scaleX, idle.scaleX, GlassInteractionSlots(pressed = old), GlassInteractionSlots(pressed = old), pressed, GlassInteractionSignals()))
    // With no signals, the targets fall back to identity: scale 1 and lighting 0.
    assertTrue(idle.scaleX.value == 1f && idle.lightingIntensity.value == 0f)
  }
}
