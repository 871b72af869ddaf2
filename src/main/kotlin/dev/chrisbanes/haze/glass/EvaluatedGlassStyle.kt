package dev.chrisbanes.haze.glass

import androidx.compose.runtime.Immutable

/**
 * A [GlassStyle] that replays a captured [GlassStyleScope] block onto [GlassStyleValues].
 */
@Immutable
internal class EvaluatedGlassStyle(private val block: GlassStyleScope.() -> Unit) : GlassStyle {
  /**
   * Each replay builds a new scope over values, so the block writes into values.
   */
  fun replay(values: GlassStyleValues) {
    GlassStyleScope(values).block()
  }
}
