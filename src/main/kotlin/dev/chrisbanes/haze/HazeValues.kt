package dev.chrisbanes.haze

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect as skiaRenderEffect
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/** Marks API that may change without notice. */
@RequiresOptIn(message = "This Haze API is experimental and may change.")
@Retention(AnnotationRetention.BINARY)
public annotation class ExperimentalHazeApi

/** Debug logging, off unless [enabled] is set. */
public object HazeLogger {
  public var enabled: Boolean = false

  public inline fun logEnabled(tag: String, error: Throwable? = null, message: () -> String) {
    println("$tag: ${message()}" + (error?.let { ": $it" } ?: ""))
  }

  public inline fun d(tag: String, message: () -> String) {
    if (enabled) logEnabled(tag, null, message)
  }
}

/** A blur whose strength changes across the effect's area. */
public sealed interface HazeProgressive {
  /**
   * Blur strength moving linearly from [startIntensity] at [start] to [endIntensity] at [end].
   * Both points are fractions of the effect's size, so (0, 0) is its top-left and (0, 1) its
   * bottom-left.
   */
  public data class LinearGradient(
    val startIntensity: Float = 1f,
    val endIntensity: Float = 0f,
    val start: Offset = Offset.Zero,
    val end: Offset = Offset(0f, 1f),
  ) : HazeProgressive {
    init {
      require(startIntensity in 0f..1f && endIntensity in 0f..1f) { "intensities must be in 0f..1f" }
    }
  }
}

/** How much quality an effect trades for speed. */
public sealed interface HazePerformanceMode {
  /** Renders at [qualityFraction] of full resolution, in `0f..1f` exclusive of 0. */
  public data class Fixed(val qualityFraction: Float) : HazePerformanceMode {
    init {
      require(qualityFraction > 0f && qualityFraction <= 1f) { "qualityFraction must be in (0, 1]" }
    }
  }
}

/** The resolution an effect samples its input at. */
public enum class HazeSampling { FullResolution }

/** How urgently a renderer should drop what it caches. */
public enum class TrimMemoryLevel { Moderate, Complete }

/** A scale about [pivot] that an effect applies to its content. */
public data class HazeEffectContentTransform(
  val scaleX: Float,
  val scaleY: Float,
  val pivot: Offset,
) {
  public companion object {
    public val identity: HazeEffectContentTransform = HazeEffectContentTransform(1f, 1f, Offset.Zero)
  }
}

/**
 * The area a surface draws into this frame, in its owner's space, and the part of it captured from
 * the native backdrop.
 */
public data class HazeSurfaceFootprint(
  val output: Rect,
  val nativeCapture: Rect? = null,
  val usesMaterialNativeCapture: Boolean = false,
)

/** The smallest rectangle holding both rectangles. */
public fun Rect.unionSurfaceBounds(other: Rect): Rect = Rect(
  minOf(left, other.left),
  minOf(top, other.top),
  maxOf(right, other.right),
  maxOf(bottom, other.bottom),
)

/** Sets the uniforms of a runtime shader. */
public interface RuntimeShaderUniformProvider {
  public fun setFloatUniform(name: String, value: Float)
  public fun setFloatUniform(name: String, x: Float, y: Float)
  public fun setFloatUniform(name: String, x: Float, y: Float, z: Float, w: Float)
  public fun setFloatUniform(name: String, values: FloatArray)
  public fun setIntUniform(name: String, value: Int)
}

/**
 * A Skia runtime shader applied as an image filter, whose uniforms can be changed. The filtered
 * content is handed to the shader as the child [inputs] names; [inputFilters] feed them, null for
 * the content the filter is applied to.
 */
public class MutableRuntimeShaderRenderEffect(
  effect: RuntimeEffect,
  private val inputs: Array<String> = arrayOf("content"),
  private val inputFilters: Array<ImageFilter?> = arrayOfNulls(inputs.size),
) {
  private val builder = RuntimeShaderBuilder(effect)
  private val provider = builder.uniformProvider()

  /** Sets uniforms through [block] and returns the filter that draws with them. */
  public fun updateUniforms(block: (RuntimeShaderUniformProvider) -> Unit): ImageFilter {
    block(provider)
    return ImageFilter.makeRuntimeShader(builder, inputs, inputFilters)
  }
}

/** This Skia filter as a Compose [RenderEffect]. */
public fun ImageFilter.asComposeRenderEffect(): RenderEffect = skiaRenderEffect()

/** Sets this builder's uniforms. */
internal fun RuntimeShaderBuilder.uniformProvider(): RuntimeShaderUniformProvider = object : RuntimeShaderUniformProvider {
  override fun setFloatUniform(name: String, value: Float) = uniform(name, value)
  override fun setFloatUniform(name: String, x: Float, y: Float) = uniform(name, x, y)
  override fun setFloatUniform(name: String, x: Float, y: Float, z: Float, w: Float) = uniform(name, x, y, z, w)
  override fun setFloatUniform(name: String, values: FloatArray) = uniform(name, values)
  override fun setIntUniform(name: String, value: Int) = uniform(name, value)
}
