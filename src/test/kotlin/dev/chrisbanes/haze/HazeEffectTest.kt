/*
 * Checks a HazeEffect node against a logging renderer that draws its input inverted. Each test
 * builds a TestScene, renders frames and then reads pixels and the log. A single renderer, and the
 * log it writes to, belongs to each test instance, because the factory hands back that same object
 * for every request. Red inverted is cyan, so a cyan pixel shows that the renderer drew a red
 * source.
 */
package dev.chrisbanes.haze

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.ImageFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each colour channel c becomes 255 - c on the 0..255 offset scale, and alpha is kept: red (255,
 * 0, 0) becomes cyan (0, 255, 255).
 */
private val Invert = ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))

/** Draws its input inverted, and logs what the surface asks of it. */
private class InvertingRenderer(private val log: MutableList<String>) :
  HazeEffectRenderer<Int>,
  HazeEffectRendererLifecycle<Int>,
  HazeEffectRendererRetainedOutput,
  HazeEffectRendererBackdrop {
  // While this is null, backdropEffect returns null. Tests set it to supply a backdrop or to throw
  // from inside one.
  var backdrop: (() -> HazeEffectBackdrop?)? = null

  override fun attach(context: HazeEffectLifecycleScope) { log += "attach" }
  override fun update(context: HazeEffectLifecycleScope, style: Int, sampling: HazeSampling) { log += "update $style" }
  override fun detach() { log += "detach" }
  override fun dispose() { log += "dispose" }
  override fun clearRetainedOutput() { log += "clear" }
  override fun invalidateRetainedOutput() {}
  // Always true, so drawing retained output is never refused by this renderer.
  override fun shouldDrawRetainedOutput(): Boolean = true
  override fun backdropEffect(scope: HazeEffectRuntimeDrawScope, style: Any?): HazeEffectBackdrop? = backdrop?.invoke()

  // Records the input into a layer of layerSize, then draws that layer through the invert filter.
  // The layer is released once it has been drawn.
  override fun draw(scope: HazeEffectRuntimeDrawScope, style: Int) {
    log += "draw"
    val layer = scope.requireGraphicsContext().createGraphicsLayer()
    // The float layer size is truncated to whole pixels by toInt.
    layer.record(scope, scope.layoutDirection, androidx.compose.ui.unit.IntSize(scope.layerSize.width.toInt(), scope.layerSize.height.toInt())) {
      scope.drawInput(this)
    }
    layer.colorFilter = ColorFilter.colorMatrix(Invert)
    // The translate by minus layerOffset puts the layer's content back where the node sits.
    scope.translate(-scope.layerOffset.x, -scope.layerOffset.y) { drawLayer(layer) }
    scope.requireGraphicsContext().releaseGraphicsLayer(layer)
  }
}

/**
 * Always returns the same renderer, so lifecycle calls from every effect land in one log.
 */
private class InvertingFactory(val renderer: InvertingRenderer) : HazeEffectFactory<Int> {
  override fun createRenderer(): HazeEffectRenderer<Int> = renderer
}

class HazeEffectTest {
  /**
   * Shared by every test in the instance, which is why the retention test clears it before each
   * case.
   */
  private val log = mutableListOf<String>()
  private val renderer = InvertingRenderer(log)
  private val factory = InvertingFactory(renderer)

  @Test
  fun effectRunsItsRendererOverSelectedSourcesInZOrder() {
    val state = HazeState()
    var style by mutableStateOf(1)
    var shown by mutableStateOf(true)
    TestScene(100, 60) {
      Box {
        // Red has the highest z-index of the selected sources, so it draws over blue. Green is
        // higher still but is dropped by select.
        Box(Modifier.size(40.dp).hazeSource(state, zIndex = 1f, key = "red").background(Color.Red))
        Box(Modifier.size(40.dp).hazeSource(state, zIndex = 0f, key = "blue").background(Color.Blue))
        Box(Modifier.size(40.dp).hazeSource(state, zIndex = 2f, key = "green").background(Color.Green))
        if (shown) {
          Box(Modifier.size(40.dp).hazeEffect(HazeInput.Sources(state, select = { it.key != "green" }), factory, style))
        }
      }
    }.use { scene ->
      scene.frame()
      // Green is left out, and red is above blue by its z-index: inverted red.
      assertColor(Color.Cyan, scene.pixel(20, 20))
      // The first frame attaches the renderer and then passes it the initial style, 1.
      assertEquals(listOf("attach", "update 1"), log.take(2))
      style = 2
      scene.frame()
      assertTrue("update 2" in log)
      shown = false
      scene.frame()
      // Removing the effect from composition detaches the renderer and then disposes it, and these
      // are the last calls.
      assertEquals(listOf("detach", "dispose"), log.takeLast(2))
    }
  }

  @Test
  fun contentInputDrawsTheNodesOwnContentThroughTheRenderer() {
    TestScene(60, 60) {
      Box(Modifier.size(40.dp).hazeEffect(HazeInput.Content, factory, 1)) {
        Box(Modifier.size(40.dp).background(Color.Red))
      }
    }.use { scene ->
      scene.frame()
      assertColor(Color.Cyan, scene.pixel(20, 20))
      assertTrue("draw" in log)
    }
  }

  @Test
  fun sourcesInputDrawsTheSourceUnderTheEffect() {
    val state = HazeState()
    TestScene(60, 60) {
      Box {
        Box(Modifier.size(40.dp).hazeSource(state).background(Color.Red))
        Box(Modifier.size(40.dp).hazeEffect(HazeInput.Sources(state), factory, 1))
      }
    }.use { scene ->
      scene.frame(3)
      // The effect sits over the red source, so it draws inverted red.
      assertColor(Color.Cyan, scene.pixel(20, 20))
      assertColor(Color.Red.copy(alpha = 0f), scene.pixel(50, 50), 1f)
    }
  }

  @Test
  fun retentionDecidesWhetherTheLastFrameOutlivesItsSource() {
    for (retention in HazeSourceRetention.entries) {
      val state = HazeState()
      var source by mutableStateOf(true)
      // Cleared before each entry so that one case's log does not leak into the next.
      log.clear()
      TestScene(60, 60) {
        Box {
          if (source) Box(Modifier.size(40.dp).hazeSource(state).background(Color.Red))
          Box(Modifier.size(40.dp).hazeEffect(HazeInput.Sources(state, retention = retention), factory, 1))
        }
      }.use { scene ->
        scene.frame()
        source = false
        // Cleared after the first frame, so only what the frame without a source asked for is
        // left.
        log.clear()
        scene.frame()
        if (retention == HazeSourceRetention.KeepLastFrame) {
          // KeepLastFrame draws again without its source, while every other retention clears the
          // retained output.
          assertEquals(listOf("draw"), log)
        } else {
          assertEquals(listOf("clear"), log)
        }
      }
    }
  }

  @Test
  fun backdropDrawsNativelyAndFallsBackToItsSourcesWhenThatFails() {
    val state = HazeState()
    // The offsets here are 1f, not 255f as in Invert, for the same inversion.
    val invert = org.jetbrains.skia.ColorFilter.makeMatrix(org.jetbrains.skia.ColorMatrix(-1f, 0f, 0f, 0f, 1f, 0f, -1f, 0f, 0f, 1f, 0f, 0f, -1f, 0f, 1f, 0f, 0f, 0f, 1f, 0f))
    renderer.backdrop = { HazeEffectBackdrop(HazeEffectContentTransform.identity, ImageFilter.makeColorFilter(invert, null, null)) }
    var fail by mutableStateOf(false)
    TestScene(60, 60) {
      Box {
        Box(Modifier.size(40.dp).hazeSource(state).background(Color.Red))
        // The style value changes when fail flips, which gives the effect a new style.
        Box(Modifier.size(40.dp).hazeEffect(HazeInput.Backdrop(HazeInput.Sources(state)), factory, if (fail) 2 else 1))
      }
    }.use { scene ->
      scene.frame()
      // The native path inverts what is drawn behind without the renderer drawing.
      assertColor(Color.Cyan, scene.pixel(20, 20))
      // No draw call is logged while the native backdrop succeeds.
      assertTrue("draw" !in log)
      // From here on, asking for the backdrop throws.
      renderer.backdrop = { error("no backdrop here") }
      fail = true
      scene.frame(2)
      // A failure moves to the fallback sources for good, drawn by the renderer.
      assertColor(Color.Cyan, scene.pixel(20, 20))
      assertTrue("draw" in log)
    }
  }
}
