package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

internal fun DrawScope.drawGlassRimWithBrush(brush: Brush): Boolean {
  // Returns false without drawing so the caller can fall back.
  if (!supportsGlassRimBrush()) return false
  // Only RuntimeExceptions from drawing become false; other throwables propagate.
  return runCatchingGlassRim { drawRect(brush) }.isSuccess
}

/**
 * Records the rim into [layer]. Draws with the provided brush when possible, otherwise falls
 * back to a black fill. Returns whether the brush was drawn directly.
 */
internal fun DrawScope.recordGlassRimLayer(
  layer: GraphicsLayer,
  size: IntSize,
  provider: GlassRimBrushProvider?,
  key: GlassRimEffectKey,
  supportsDirectDrawing: Boolean,
): Boolean {
  // Set inside the record block, which must run before the return reads it.
  var drawnDirectly = false
  layer.record(size) {
    // The provider is never called when direct drawing is unsupported.
    val brush = if (supportsDirectDrawing) provider?.invoke(key) else null
    drawnDirectly = brush != null && drawGlassRimWithBrush(brush)
    // A black fill keeps the layer content defined when no brush drew.
    if (!drawnDirectly) {
      drawRect(Color.Black)
    }
  }
  // The outline covers the full recorded size.
  layer.setRectOutline(size = size.toSize())
  return drawnDirectly
}

/**
 * Runs [block], capturing only [RuntimeException]s as failures; any other throwable is rethrown.
 */
internal inline fun <T> runCatchingGlassRim(block: () -> T): Result<T> =
  runCatching { block() }.onFailure { e ->
    if (e !is RuntimeException) throw e
  }

/**
 * Lazily compiles a program, yielding null if compilation fails with a [RuntimeException].
 */
internal fun <T> lazyGlassProgram(compile: () -> T): Lazy<T?> =
  lazy(LazyThreadSafetyMode.NONE) { runCatchingGlassRim(compile).getOrNull() }
