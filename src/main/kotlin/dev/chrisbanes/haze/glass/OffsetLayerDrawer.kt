/*
 * Draws a captured layer shifted by the negated origin, then undoes the shift so later drawing in
 * the same scope keeps its transform.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntOffset

/**
 * A pre-bound drawer that translates the DrawScope by the negated [origin] and draws [input].
 */
@PublishedApi
internal class OffsetLayerDrawer(
  private val origin: IntOffset,
  private val input: GraphicsLayer,
) : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) {
    // Example: origin (10, 20) gives offset (-10, -20), so the layer's point (10, 20) lands at the
    // scope's (0, 0).
    val offset = Offset(-origin.x.toFloat(), -origin.y.toFloat())
    // Integer coordinates always convert to finite floats, so in practice only a zero origin skips
    // the translate pair.
    val needTransform = offset.isFinite && offset != Offset.Zero
    if (needTransform) {
      scope.drawContext.transform.translate(offset.x, offset.y)
      // The finally block reverses the translation even if drawLayer throws, leaving the caller's
      // transform as it was.
      try {
        scope.drawLayer(input)
      } finally {
        scope.drawContext.transform.translate(-offset.x, -offset.y)
      }
    } else {
      scope.drawLayer(input)
    }
  }
}
