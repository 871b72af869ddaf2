package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A drawer that fills the DrawScope with a black rect.
 */
@PublishedApi
internal class BlackRectDrawer : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) {
    // Covers the whole DrawScope size in opaque black with the default blend mode.
    scope.drawRect(Color.Black)
  }
}
