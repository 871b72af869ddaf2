package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

/**
 * Draws the optical, coverage, and detail layers one after the other.
 *
 * The optical layer blends with [BlendMode.SrcOver], the coverage layer with [BlendMode.DstOut]
 * and the detail layer with [BlendMode.Plus].
 */
@PublishedApi
internal class BlendedLayersDrawer(
  private val optical: GraphicsLayer,
  private val coverage: GraphicsLayer,
  private val detail: GraphicsLayer,
) : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) {
    // Each mode is written just before its draw, replacing any mode the layer held before.
    optical.blendMode = BlendMode.SrcOver
    scope.drawLayer(optical)
    // DstOut erases the optical result where coverage is opaque, so it must come second.
    coverage.blendMode = BlendMode.DstOut
    scope.drawLayer(coverage)
    detail.blendMode = BlendMode.Plus
    scope.drawLayer(detail)
  }
}
