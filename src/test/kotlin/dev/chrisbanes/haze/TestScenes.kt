package dev.chrisbanes.haze

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * A headless scene rendered frame by frame, 16ms apart. Its coroutines are queued and run between
 * frames, as a window's UI dispatcher runs them, rather than at once.
 */
class TestScene(
  width: Int,
  height: Int,
  context: CoroutineContext = EmptyCoroutineContext,
  content: @Composable () -> Unit,
) : AutoCloseable {
  private val tasks = ArrayDeque<Runnable>()
  private val dispatcher = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
      tasks += block
    }
  }
  val scene = ImageComposeScene(width, height, Density(1f), dispatcher + context, content)
  private var time = 0L
  lateinit var image: Image
    private set

  fun frame(count: Int = 1): TestScene {
    repeat(count) {
      while (tasks.isNotEmpty()) tasks.removeFirst().run()
      image = scene.render(time)
      time += 16_000_000L
    }
    return this
  }

  fun pixel(x: Int, y: Int): Color = Color(Bitmap.makeFromImage(image).getColor(x, y))

  /** Saves the last frame, for looking at while a test is written. */
  fun save(name: String) = File("target/$name.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)

  override fun close() = scene.close()
}

fun assertColor(expected: Color, actual: Color, tolerance: Float = 0.08f) {
  val close = kotlin.math.abs(expected.red - actual.red) <= tolerance &&
    kotlin.math.abs(expected.green - actual.green) <= tolerance &&
    kotlin.math.abs(expected.blue - actual.blue) <= tolerance &&
    kotlin.math.abs(expected.alpha - actual.alpha) <= tolerance
  if (!close) throw AssertionError("expected $expected but was $actual")
}
