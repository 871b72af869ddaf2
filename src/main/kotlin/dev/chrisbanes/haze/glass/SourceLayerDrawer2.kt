package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

/**
 * A pre-bound drawer that invokes [DrawScope.drawLayer] with the captured [source] layer.
 */
@PublishedApi
internal class SourceLayerDrawer2(
  private val source: GraphicsLayer,
) : (DrawScope) -> Unit {
  /**
   * Draws at the current transform, using the layer's existing blend mode and settings unchanged.
   */
  override fun invoke(scope: DrawScope) {
    scope.drawLayer(source)
  }
}
