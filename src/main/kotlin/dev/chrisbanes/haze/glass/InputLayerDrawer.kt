package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

/**
 * A pre-bound drawer that invokes [DrawScope.drawLayer] with the captured [input] layer.
 */
@PublishedApi
internal class InputLayerDrawer(
  private val input: GraphicsLayer,
) : (DrawScope) -> Unit {
  /**
   * Draws the layer with whatever blend mode it already carries; nothing on it is changed.
   */
  override fun invoke(scope: DrawScope) {
    scope.drawLayer(input)
  }
}
