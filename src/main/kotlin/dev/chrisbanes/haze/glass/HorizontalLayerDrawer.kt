package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

/**
 * A pre-bound drawer that invokes [DrawScope.drawLayer] with the captured [horizontal] layer.
 */
@PublishedApi
internal class HorizontalLayerDrawer(
  private val horizontal: GraphicsLayer,
) : (DrawScope) -> Unit {
  /**
   * Draws the captured layer as is; its blend mode and properties are not modified here.
   */
  override fun invoke(scope: DrawScope) {
    scope.drawLayer(horizontal)
  }
}
