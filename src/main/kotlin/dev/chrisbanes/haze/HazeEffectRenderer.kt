package dev.chrisbanes.haze

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.ImageFilter

/** Creates the renderer of an effect whose configuration is [T]. */
public interface HazeEffectFactory<T> {
  public fun createRenderer(): HazeEffectRenderer<T>
}

/** Draws an effect over its input. */
public interface HazeEffectRenderer<Style> {
  /** The area the effect draws into, relative to the effect's own bounds. */
  public fun calculateLayerBounds(scope: HazeEffectLayoutScope, style: Style): Rect = scope.modifierBounds

  public fun draw(scope: HazeEffectRuntimeDrawScope, style: Style)

  public fun dispose() {}

  public fun onTrimMemory(level: TrimMemoryLevel) {}
}

/** A renderer that follows the lifecycle of the surface it draws for. */
public interface HazeEffectRendererLifecycle<Style> {
  public fun attach(context: HazeEffectLifecycleScope)
  public fun update(context: HazeEffectLifecycleScope, style: Style, sampling: HazeSampling)
  public fun detach()
}

/** A renderer that prepares each frame before it draws, and draws over its output. */
public interface HazeEffectRendererDrawHooks<Style> {
  public fun shouldPrepareDraw(style: Style): Boolean
  public fun prepareDraw(scope: HazeEffectRuntimeDrawScope, style: Style)
  public fun drawForeground(scope: HazeEffectRuntimeDrawScope, style: Style)
}

/** A renderer that keeps its last output to draw while its sources are briefly absent. */
public interface HazeEffectRendererRetainedOutput {
  public fun clearRetainedOutput()
  public fun invalidateRetainedOutput()
  public fun shouldDrawRetainedOutput(): Boolean
}

/** A renderer that can draw over the native backdrop through an image filter. */
public interface HazeEffectRendererBackdrop {
  public fun backdropEffect(scope: HazeEffectRuntimeDrawScope, style: Any?): HazeEffectBackdrop?
}

/** A filter applied to the native backdrop, scaled by [materialTransform]. */
public class HazeEffectBackdrop(
  public val materialTransform: HazeEffectContentTransform,
  public val platformEffect: ImageFilter,
  public val alpha: Float = 1f,
)

/** What a renderer can reach outside a draw. */
public interface HazeEffectLifecycleScope {
  public val surface: HazeEffectSurface
  public val modifierSize: Size
  public val coroutineScope: CoroutineScope
  public fun requireDensity(): Density
  public fun currentValueOf(local: CompositionLocal<*>): Any?
  public fun requirePlatformContext(): WindowInfo
  public fun requireGraphicsContext(): GraphicsContext
  public fun invalidateDraw()
}

/** What a renderer reads while it sizes its layer. */
public interface HazeEffectLayoutScope : Density {
  public val modifierBounds: Rect
  public fun <T> currentValueOf(local: CompositionLocal<T>): T
}

/** The draw scope handed to a renderer: its layer geometry and its input. */
public interface HazeEffectRuntimeDrawScope : DrawScope {
  public val modifierSize: Size
  public val modifierBounds: Rect
  public val sampling: HazeSampling
  public val layerSize: Size
  public val layerOffset: Offset
  public val hasDrawableInput: Boolean
  public val inputSnapshot: HazeEffectInputSnapshot?
  public val coroutineScope: CoroutineScope
  public fun requirePlatformContext(): WindowInfo
  public fun requireGraphicsContext(): GraphicsContext
  public fun requireDensity(): Density
  public fun invalidateDraw()
  public fun currentValueOf(local: CompositionLocal<*>): Any?

  /** Draws the input into this scope, with the layer's origin at the scope's origin. */
  public fun drawInput()

  /** Draws the input into [scope], with the layer's origin at the scope's origin. */
  public fun drawInput(scope: DrawScope)
}
