/*
 * Gives exactly two outcomes, render at runtime with a scale factor and layer plan, or fall back
 * with a reason, so a `when` over them can be exhaustive.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.runtime.Immutable

internal sealed interface GlassRenderBudgetDecision {
  data class Runtime(
    val scaleFactor: Float,
    val plan: GlassRetainedLayerPlan,
  ) : GlassRenderBudgetDecision

  @Immutable
  data class Fallback(
    val reason: GlassRenderBudgetFallbackReason,
  ) : GlassRenderBudgetDecision
}
