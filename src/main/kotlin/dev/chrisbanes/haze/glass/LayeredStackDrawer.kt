package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

/**
 * Draws the optical, coverage, and detail layers in order, leaving their blend modes untouched.
 */
@PublishedApi
internal class LayeredStackDrawer(
  private val optical: GraphicsLayer,
  private val coverage: GraphicsLayer,
  private val detail: GraphicsLayer,
) : (DrawScope) -> Unit {
  /**
   * No blend modes are set here. Each layer draws with the mode it already holds, in this order.
   */
  override fun invoke(scope: DrawScope) {
    scope.drawLayer(optical)
    scope.drawLayer(coverage)
    scope.drawLayer(detail)
  }
}
