package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint

/** Reused paints for nested layers, handed out by nesting depth. */
internal object LayerPaints {
  private val paints = ArrayList<Paint>()
  private var depth = 0

  fun acquire(alpha: Float, blendMode: BlendMode): Paint {
    // Each acquire must be paired with a release. Paints are reused per depth, so the list only
    // grows.
    if (depth == paints.size) paints += Paint()
    return paints[depth++].apply {
      this.alpha = alpha
      this.blendMode = blendMode
    }
  }

  fun release() {
    depth -= 1
  }
}
